/*
 * Static helpers that read an array resource into Java arrays of resource ids or strings, and pair
 * two arrays by index into a map; the preference classes use them to turn key, image and summary
 * arrays declared in XML into lookup maps.
 */
package com.norlano.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.HashMap;

public class AttributesHelper
{
	/**
	 * Returns each item's resource id, with 0 for an item that is not a resource, or null when
	 * resource is -1, the value callers pass for an absent attribute.
	 */
	public static Integer[] getArrayResources(Context mContext, int resource) 
	{  
		if (resource != -1) 
		{
			Integer[] iArray = null;
			TypedArray a = mContext.getResources().obtainTypedArray(resource);
			int size = (int) a.length();  				
			iArray = new Integer[size];

			for (int i = 0; i < size; i++) 
			{
				iArray[i] = new Integer(a.getResourceId(i, 0));
			}
			a.recycle();
			return iArray;
		}
		else 
		{
			return null;  
		}
	}

	public static String[] getArrayResourcesStringValues(Context mContext, int resource) 
	{  
		String[] values = null;
		if (resource != -1) 
		{
			TypedArray a = mContext.getResources().obtainTypedArray(resource);
			int size = (int) a.length();
			values = new String[size];

			for (int i = 0; i < size; i++) 
			{
				values[i] = a.getString(i);
			}
			a.recycle();
		}
		return values;  
	}

	/**
	 * Pairs keys[i] with values[i] only up to the shorter array, so with 3 keys and 2 values the
	 * third key is skipped; if either array is null, nothing is added.
	 */
	public static void fillMap(HashMap map, Object[] keys, Object[] values)
	{
		if (keys != null && values != null)
		{
			int count = keys.length;
			if (count > values.length)
			{
				count = values.length;
			}
			for (int i = 0; i < count; i++)
			{
				map.put(keys[i],values[i]);
			}
		}	
	}
}
