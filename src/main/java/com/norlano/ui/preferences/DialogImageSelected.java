/*
 * A list preference that shows an image for the chosen value in the row's widget frame and uses
 * the chosen entry's label as the summary. init builds two maps keyed by the aui_imageKeys
 * strings: one to drawable ids from aui_imageResources, and one to the android entries labels,
 * matched by position. onBindView places a fresh ImageView in the widget frame and fills it, and
 * closing the dialog fills it again from the stored value.
 */
package com.norlano.ui.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norlano.ui.R;

import java.util.HashMap;

public class DialogImageSelected extends ListPreference
{
	static final boolean DEBUG = false;

	int mResource = -1;
	Context mContext;
	HashMap mResourcesMap = new HashMap(4);
	HashMap mSummaryMap = new HashMap(4);
	String mDefaultValue;
	View mView;
	ImageView mImageView2;
	
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	
	private int mImageWidth;
	private int mImageHeight;
	
	@TargetApi(21)
	public DialogImageSelected(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	public DialogImageSelected(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context, attrs);
	}

	public DialogImageSelected(Context context) 
	{
		this(context, null);
	}
    
	/**
	 * Attributes are read only when XML attributes are given; the one-argument constructor passes
	 * null, which leaves the maps empty and mDefaultValue null.
	 */
	void init(Context context, AttributeSet attrs)
	{
		mContext = context; 
		if (attrs != null)
		{
			String[] entries = null;
			try
			{
				//the default value, then the entries used as summaries
				mDefaultValue = attrs.getAttributeValue(ANDROID_NS, "defaultValue");
				// If reading fails here, entries stays null and no summaries are mapped.
				entries = getArrayResourcesStringValues(attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0));
			}
			catch(Exception e)
			{
			}
		
			TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.com_norlano_ui_Preferences);
			// Sizes are in dp, 40 by 40 when unset, and are converted to pixels in
			// setPreviewImage.
			mImageWidth = a.getInt(R.styleable.com_norlano_ui_Preferences_aui_imageWidth, 40);
			mImageHeight = a.getInt(R.styleable.com_norlano_ui_Preferences_aui_imageHeight, 40);
		
			mResource = a.getResourceId(R.styleable.com_norlano_ui_Preferences_aui_imageSrc, -1);
			
			int[] resources = getArrayResources(a.getResourceId(R.styleable.com_norlano_ui_Preferences_aui_imageResources, -1));
			String[] keys = getArrayResourcesStringValues(a.getResourceId(R.styleable.com_norlano_ui_Preferences_aui_imageKeys, -1));
			
			// Keys and drawables are paired by index up to the shorter array, so with 5 keys and 4
			// images the fifth key gets no image.
			if (keys != null && resources != null)
				{
				int count = keys.length;
				if (count > resources.length)
				{
					count = resources.length;
				}
				for (int i = 0; i < count; i++)
				{
					mResourcesMap.put(keys[i],resources[i]);
				}
			}	
			
			if (keys != null && entries != null)
			{
				int count = keys.length;
				if (count > entries.length)
				{
					count = entries.length;
				}
				for (int i = 0; i < count; i++)
				{
					mSummaryMap.put(keys[i],entries[i]);
				}
			}	
	
			a.recycle();
			
			if(mDefaultValue==null)
				mDefaultValue = "";
		}
	}
	
	/**
	 * Converts dp to pixels using the screen density; at density 2.0, 40 dp gives 80 px.
	 */
	static public float dipToPixels(Context context, float dipValue) 
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}

	/**
	 * Each bind creates a new ImageView and first clears the widget frame, so a reused row view
	 * never holds two preview images.
	 */
	private void setPreviewImage() 
	{
		if (mView != null)
		{
			mImageView2 = new ImageView(getContext());
			LinearLayout layout = (LinearLayout) mView.findViewById(android.R.id.widget_frame);
			if (layout != null)
			{
				layout.setVisibility(LinearLayout.VISIBLE);
				int height = (int) dipToPixels(getContext(), (float) mImageHeight);
				int width = (int) dipToPixels(getContext(), (float) mImageWidth);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
				mImageView2.setLayoutParams(lp);
				int count = layout.getChildCount();
				if (count > 0) layout.removeViews(0, count);
				layout.addView(mImageView2);
				layout.setMinimumWidth(0); 
			}
		}
	}

	@Override
	protected void onBindView(View view) 
	{
		mView = view;
		setPreviewImage();
		changePreferenceImage();
		super.onBindView(view);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) 
	{
		super.onDialogClosed(positiveResult);
		changePreferenceImage();
	}

	void changePreferenceImage() 
	{
		// The stored string, or the default, is the key into both maps; a value with no mapped
		// image leaves the previous image in place.
		Object value = getPersistedString(mDefaultValue);
		Integer resource = (Integer) mResourcesMap.get(value);
		if (resource != null) 
		{
			mImageView2.setImageResource(resource);

			if (!isEnabled())
			{
				int alpha = Color.parseColor("#DDFFFFFF"); 
				mImageView2.setColorFilter(alpha, PorterDuff.Mode.SRC_OVER); 
			}
		}
		// When any summaries are mapped, a value missing from the map sets a null summary.
		if (mSummaryMap.size() > 0)
		{
			setSummary((String)mSummaryMap.get(value));
		}
		notifyChanged();
	}
	
	/**
	 * Adds or replaces key-to-drawable pairs; resources must be at least as long as keys.
	 */
	public void setResources(String[] keys, int[] resources)
	{
		for (int i = 0; i < keys.length; i++) 
		{
			mResourcesMap.put(keys[i], resources[i]);
		}
	}
	
	/**
	 * These readers use the context saved in init, so mContext must be set before they are called;
	 * this one returns primitive ints instead of Integer objects.
	 */
	int[] getArrayResources(int resource) 
	{  
		if (resource != -1) 
		{
			int[] iArray = null;
			TypedArray a = mContext.getResources().obtainTypedArray(resource);
			int size = (int) a.length();  
			iArray = new int[size];

			for (int i = 0; i < size; i++) 
			{
				iArray[i] = a.getResourceId(i, 0);
			}
			a.recycle();
			return iArray;
		}
		else 
		{
			return null;  
		}
	}

	String[] getArrayResourcesStringValues(int resource) 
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

}
