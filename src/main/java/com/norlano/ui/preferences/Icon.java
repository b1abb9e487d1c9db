/*
 * A plain preference row that, each time it is bound, shows the drawable named by its android src
 * attribute in the layout's imageViewPreferences view; a missing src attribute gives 0.
 */
package com.norlano.ui.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.norlano.ui.R;

public class Icon extends Preference 
{
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	int mSrc;
	
	public Icon(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mSrc = attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
	}

	@Override
	protected void onBindView(View view) 
	{
		super.onBindView(view);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageViewPreferences);

		imageView.setImageResource(mSrc);
	}
}
