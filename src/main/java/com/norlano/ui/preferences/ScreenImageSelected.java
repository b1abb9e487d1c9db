/*
 * A non-dialog preference that shows an image and a formatted summary for its stored string value.
 * init reads the image sizes, a summary format, and arrays of keys, drawables and primary and
 * secondary summary values, then pairs them into maps keyed by the key strings through
 * AttributesHelper. onBindView places a fresh ImageView in the widget frame. changePreferenceImage
 * looks up the stored value in each map, and it runs again through a wrapping change listener and
 * from refresh().
 */
package com.norlano.ui.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norlano.ui.R;

import java.util.HashMap;

public class ScreenImageSelected extends Preference 
{
	static final boolean DEBUG = false;
	String mSummary = null;
	HashMap mResourcesMap = new HashMap(20);
	HashMap mSummaryValuesPrimaryMap = new HashMap(20);
	HashMap mSummaryValuesSecondaryMap = new HashMap(20);
	private Context mContext;
	String mDefaultValue;
	String mSummaryFormat;
	
	View mView;
	ImageView mImageView2;
	
	private boolean mUpdateSummary;
	
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	
	private int mImageWidth;
	private int mImageHeight;
	
	public ScreenImageSelected(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context, attrs);
	}

	public ScreenImageSelected(Context context) 
	{
		this(context, null);
	}
    
	public ScreenImageSelected(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	void init(Context context, AttributeSet attrs)
	{
		mContext = context; 
		if (attrs != null)
		{
			Activity act = (Activity) context;
			try
			{
				mDefaultValue = attrs.getAttributeValue(ANDROID_NS, "defaultValue");
				mSummary = attrs.getAttributeValue(ANDROID_NS, "summary");
			}
			catch(Exception e)
			{
			}	
			TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.com_norlano_ui_Preferences);
			mImageWidth = a.getInt(R.styleable.com_norlano_ui_Preferences_aui_imageWidth, 40);
			mImageHeight = a.getInt(R.styleable.com_norlano_ui_Preferences_aui_imageHeight, 40);
			// The format receives the primary value and then the secondary one, so "%s" shows only
			// the primary; a missing or empty format falls back to "%s".
			mSummaryFormat = a.getString(R.styleable.com_norlano_ui_Preferences_aui_summaryFormat);
			
			if (mSummaryFormat == null || mSummaryFormat.length() == 0)
			{
				mSummaryFormat = "%s";
			}
			
			Integer[] resources = AttributesHelper.getArrayResources(mContext, a.getResourceId(R.styleable.com_norlano_ui_Preferences_aui_imageResources, -1));
			String[] keys = AttributesHelper.getArrayResourcesStringValues(mContext, a.getResourceId(R.styleable.com_norlano_ui_Preferences_aui_imageKeys, -1));
			
			AttributesHelper.fillMap(mResourcesMap, keys, resources);
			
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
			
			// The summary maps are filled only when aui_updateSummary is true, which is its
			// default; otherwise the summary from XML is left as it is.
			mUpdateSummary = a.getBoolean(R.styleable.com_norlano_ui_Preferences_aui_updateSummary, true);
			
			if (mUpdateSummary)
			{
				String[] summaryValuesPrimary = AttributesHelper.getArrayResourcesStringValues(mContext, a.getResourceId(R.styleable.com_norlano_ui_Preferences_aui_summaryValuesPrimary, -1));
				AttributesHelper.fillMap(mSummaryValuesPrimaryMap, keys, summaryValuesPrimary);
				
				String[] summaryValuesSecondary = AttributesHelper.getArrayResourcesStringValues(mContext, a.getResourceId(R.styleable.com_norlano_ui_Preferences_aui_summaryValuesSecondary, -1));
				AttributesHelper.fillMap(mSummaryValuesSecondaryMap, keys, summaryValuesSecondary);
			}
			a.recycle();
			
			if(mDefaultValue==null)
				mDefaultValue = "";
			
			// Any listener already set is wrapped, so the image and summary are updated first and
			// the earlier listener still decides whether the change is accepted.
			final OnPreferenceChangeListener p = getOnPreferenceChangeListener();
			setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{	
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue){
					changePreferenceImage();
					// no wrapped listener means the change is accepted
					return p == null || p.onPreferenceChange(preference,  newValue);
				}
			});
		}	
	}

	/**
	 * Converts dp to pixels using the screen density, so 40 dp is 40 px at density 1.0 and 120 px
	 * at density 3.0.
	 */
	static public float dipToPixels(Context context, float dipValue) 
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}

	/**
	 * Without a bound view nothing is created; without a widget frame the new view is created but
	 * not attached.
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
	
	/**
	 * Applies the image and summary again from the current stored value.
	 */
	public void refresh()
	{
		changePreferenceImage();
	}
	
	/**
	 * Draws src through a zero-saturation color matrix onto a new RGB_565 bitmap of the same size;
	 * RGB_565 has no alpha channel, so transparent areas do not stay transparent.
	 */
	public Bitmap toGrayscale(Bitmap src)
	{
	    int width, height;
	    height = src.getHeight();
	    width = src.getWidth();

	    Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	    Canvas c = new Canvas(bmpGrayscale);
	    Paint paint = new Paint();
	    ColorMatrix cm = new ColorMatrix();
	    cm.setSaturation(0);
	    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
	    paint.setColorFilter(f);
	    c.drawBitmap(src, 0, 0, paint);
	    return bmpGrayscale;
	}

	void changePreferenceImage() 
	{
		Object value = getPersistedString(mDefaultValue);
		try
		{
			Integer resource = (Integer) mResourcesMap.get(value);
			
			// mImageView2 is null until the first bind, so a change before then updates only the
			// summary.
			if (resource != null &&  mImageView2 != null) 
			{
				mImageView2.setImageResource(resource);
				
				if (!isEnabled())
				{
					// When the preference is disabled, a fixed color is drawn over the image with
					// SRC_OVER.
					int alpha = Color.parseColor("#DDFFFFFF"); 
					mImageView2.setColorFilter(alpha, PorterDuff.Mode.SRC_OVER); 
				}
			}
			if(mUpdateSummary)
			{
				// A missing map entry passes null, which String.format prints as "null";
				// formatting errors, such as a format that needs more arguments, are caught.
				setSummary(String.format(mSummaryFormat, mSummaryValuesPrimaryMap.get(value),mSummaryValuesSecondaryMap.get(value)));
			}
		}
		catch(Exception e){}
		// This runs even after a failed lookup, so the row is redrawn either way.
		notifyChanged();
	}

}
