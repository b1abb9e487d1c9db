package com.norlano.ui.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.IllegalFormatException;

import com.norlano.ui.R;

/**
 * Dialog preference that lets the user pick an integer value with a slider,
 * optionally shown as a percentage or as a color from {@link #colorRange}.
 */
public class Seekbar extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	
	// Vertical offset at which the source bitmap is drawn
	private final static int SHIFT = 256;

	/**
	 * Colors shown by the slider, indexed by value.
	 */
	public static final int[] colorRange = {
		-3973348, -3972068, -3970788, -3969508, -3968228, -3966948, -3965412,
		-3964132, -3962852, -3961572, -3960292, -3958756, -3957476, -3956196, -3954916, -3953636, -3952100,
		-3950820, -3949540, -3948260, -3947748, -4340964, -4668644, -4996324, -5324004, -5651684, -6044900,
		-6372580, -6700260, -7027940, -7355620, -7748836, -8076516, -8404196, -8731876, -9059556, -9452772,
		-9780452, -10108132, -10435812, -10763492, -11156708, -11484388, -11812068, -12139748, -12467428, -12860644,
		-13188324, -13516004, -13843684, -14171364, -14564580, -14892260, -14892260, -14892255, -14892250,
		-14892245, -14892240, -14892234, -14892229, -14892224, -14892219, -14892214, -14892209, -14892203,
		-14892198, -14892193, -14892188, -14892183, -14892177, -14892172, -14892167, -14892162, -14892157,
		-14892151, -14892146, -14892141, -14892136, -14892131, -14892125, -14892120, -14892115, -14892110,
		-14892105, -14892099, -14892094, -14892093, -14893629, -14894909, -14896189, -14897469, -14898749,
		-14900285, -14901565, -14902845, -14904125, -14905405, -14906941, -14908221, -14909501, -14910781,
		-14912061, -14913597, -14914877, -14916157, -14917437, -14918717, -14920253, -14921533, -14922813,
		-14924093, -14925373, -14926909, -14928189, -14929469, -14930749, -14932029, -14933565, -14934845,
		-14934845, -14607165, -14279485, -13951805, -13624125, -13230909, -12903229, -12575549, -12247869,
		-11920189, -11592509, -11199293, -10871613, -10543933, -10216253, -9888573, -9495357, -9167677, -8839997,
		-8512317, -8184637, -7791421, -7463741, -7136061, -6808381, -6480701, -6087485, -5759805, -5432125,
		-5104445, -4776765, -4383549, -4055869, -3990333, -3990339, -3990344, -3990349, -3990354, -3990359,
		-3990365, -3990370, -3990375, -3990380, -3990385, -3990391, -3990396, -3990401, -3990406, -3990411,
		-3990417, -3990422, -3990427, -3990432, -3990437, -3990443, -3990448, -3990453, -3990458, -3990463,
		-3990469, -3990474, -3990479, -3990484, -3990489, -3990495, -3990500, -3990500, -3989220, -3987940,
		-3986660, -3985380, -3983844, -3982564, -3981284, -3980004, -3978724, -3977444, -3975908, -3974628,
		-3973348, -3972068, -3970788, -3969252
	};
	
	private static final String ANDROID_NS="http://schemas.android.com/apk/res/android";
	private static final String PREFERENCE_NS="http://schemas.android.com/apk/res/com.norlano.ui.preferences.Seekbar";
	private static final String ATTR_DEFAULT_VALUE = "defaultValue";
	private static final String ATTR_MIN_VALUE = "aui_minValue";
	private static final String ATTR_MAX_VALUE = "aui_maxValue";

	public static final boolean AMAZON_COMPILATION = false;

	public static final String SHARED_PREFS_NAME = "com.norlano.livewallpaper.halloweenworldii";

	private static final int DEFAULT_CURRENT_VALUE = 0;
	private static final int DEFAULT_MIN_VALUE = 0;
	private static final int DEFAULT_MAX_VALUE = 100;
	
	private int mDefaultValue;
	private TextView mValueText;
	private int mMaxValue, mMinValue, mCurrentValue;
	private SeekBar mSeekBar;
	private boolean mDisplayColor;
	private boolean mDisplayPercent;
	private ImageView mCurrentColorImage;

	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public Seekbar(Context context) {
		super(context);
		
		getAttributes(null);
	}
	
	public Seekbar(Context context, AttributeSet attrs) {
		super(context, attrs); 

		getAttributes(attrs);
	}

	public Seekbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		getAttributes(attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public Seekbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		getAttributes(attrs);		
	}

	/**
	 * Copies bm as a mutable ARGB_8888 bitmap and draws bm onto the copy through a color matrix.
	 * The channel with the highest value in color1 is mapped onto the highest channel of the
	 * target, the lowest onto the lowest, and the middle channel is rescaled. bm is recycled, so
	 * the caller must not use it afterwards.
	 */
	public static Bitmap updateColor(Bitmap bm, int[] color1, int color_index, int anchor_index, float saturation,
			float contrast) {

		
		int[] newColor = new int[3];
		
		// get the base color from the color range
		int value = colorRange[color_index];
		// Unpacks the ARGB int into blue, green and red. The alpha byte is dropped.
		newColor[2] = (0xFF & value);
		newColor[1] = (0xFF00 & value) >> 8;
		newColor[0] = (0xFF0000 & value) >> 16;
		
		// At the anchor index the reference color itself is used, so the matrix for that color
		// maps each channel onto itself.
		if (color_index == anchor_index) {
			newColor[0] = color1[0];
			newColor[1] = color1[1];
			newColor[2] = color1[2];
		}
		
		Bitmap newBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(newBitmap);
		Paint paint = new Paint();

		int min=0, med=0, max=2;
		int min2=0, med2=0, max2=2;
		for (int l=0; l< 3; l++) {
			if (color1[min] > color1[l])
				min = l;
			if (color1[max] < color1[l])
				max = l;
		}
		// Indices 0+1+2 sum to 3, so the remaining index is 3-max-min. min and max start apart, so
		// with all three channels equal they stay 0 and 2 and med is 1.
		med = 3-max-min;
		int color_max1 = color1[max];
		int color_min1 = color1[min];
		int color_med1 = color1[med];

		for (int l=0; l< 3; l++) {
			if (newColor[min2] > newColor[l])
				min2 = l;
			if (newColor[max2] < newColor[l])
				max2 = l;
		}
		med2 = 3-max2-min2;
		int color_max2 = newColor[max2];
		int color_min2 = newColor[min2];
		int color_med2 = newColor[med2];

		// to change the color, you match the range, and change the middle value
		// in proportion.
		float[] mat = new float[] { 
				0, 0, 0, 0, 0, 
				0, 0, 0, 0, 0,
				0, 0, 0, 0, 0,
				0, 0, 0, 1, 0
		};
		
		// Ratio of the two channel spreads. If color1 has equal max and min this divides by zero,
		// which gives Infinity or NaN in float.
		float diff = (float)(color_max2 - color_min2)/(float)(color_max1 - color_min1);

		float newValue = color_med2 / diff;
		float offset = color_min2 / diff - color_min1;
		float difference = Math.round(newValue - offset);
		

		// Row max2, column max of the 4x5 matrix: the output channel max2 takes input channel max.
		// The same pattern applies for min and med.
		mat[max+max2*5] = 1f * contrast;
		mat[min+min2*5] = 1f * contrast;
		// A color_med1 of 0 can't be scaled, so the middle value is added as an offset instead.
		if (color_med1 == 0)
			mat[4+med2*5] = difference * contrast;
		else
			mat[med+med2*5] = (float)(difference / color_med1) * contrast;
		
		ColorMatrix mat1 = new ColorMatrix();
		ColorMatrix mat2 = new ColorMatrix();

		mat1.set(mat);
		
		mat2.setSaturation(saturation);

		// Saturation is applied after the channel remap.
		mat1.postConcat(mat2);

		paint.setColorFilter(new ColorMatrixColorFilter(mat1));
		paint.setAntiAlias(AMAZON_COMPILATION?true:false);
		// The layer covers only 512..768 on both axes. The source bitmap is drawn SHIFT pixels
		// down, and the layer is composited onto the copy at restore.
		canvas.saveLayer(512f, 512f, 768f, 768f, null, Canvas.ALL_SAVE_FLAG);

		canvas.drawBitmap(bm, 0.0f, SHIFT, paint);
		canvas.restore();
		
		// Exceptions from recycle are swallowed, so the copy is returned regardless.
		try {
			bm.recycle();
		} catch (Exception e) {
		}
		
		return newBitmap;
	}


	/**
	 * Get the default slider values from the xml
	 */
	public void getAttributes(AttributeSet attrs) {

		// With no XML attributes, for example from the one-argument constructor, the fixed
		// defaults apply.
		if (attrs == null) {
			getDefaultValues();
		} else {

			// The default value is read from the android namespace. Any failure leaves
			// mDefaultValue at its field default of 0.
			try {
				mDefaultValue = attrs.getAttributeIntValue(ANDROID_NS, ATTR_DEFAULT_VALUE, DEFAULT_CURRENT_VALUE);
			} catch (Exception e) {
			}

			// If styled attribute reading throws, fields keep whatever they held. Min, max and
			// both flags then stay at their Java defaults: 0, 0, false, false.
			try {
				TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.com_norlano_ui_preferences_Seekbar);
				mMinValue = arr.getInt(R.styleable.com_norlano_ui_preferences_Seekbar_aui_minValue, DEFAULT_MIN_VALUE);
				mMaxValue = arr.getInt(R.styleable.com_norlano_ui_preferences_Seekbar_aui_maxValue, DEFAULT_MAX_VALUE);
				mDisplayPercent = arr.getBoolean(R.styleable.com_norlano_ui_preferences_Seekbar_aui_displayPercent, true);
				mDisplayColor = arr.getBoolean(R.styleable.com_norlano_ui_preferences_Seekbar_aui_displayColor, false);
				arr.recycle();
			} catch (Exception e) {
			}
		}
	}

	public void getDefaultValues() {
		mMinValue = DEFAULT_MIN_VALUE;
		mMaxValue = DEFAULT_MAX_VALUE;
		mDisplayColor = false;
		mDisplayPercent = true;
		mDefaultValue= DEFAULT_CURRENT_VALUE;
	}

	@Override
	public CharSequence getTitle() {
		CharSequence value = super.getTitle();
		// The title is used as a format string with the persisted value, for example "%d". A title
		// without a placeholder, or that is no valid format, is returned unchanged.
		if (value == null)
			return null;
		try {
			return String.format(value.toString(), 
					getPersistedInt(mDefaultValue));
		} catch (IllegalFormatException e) {
			return value;
		}
	}
	
	@Override
	protected View onCreateDialogView() {

		// The current value is re-read every time the dialog opens, so a cancelled edit is
		// discarded.
		mCurrentValue = getPersistedInt(mDefaultValue);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.aui_pref_dialog_slider, null);

		// If we're going to be displaying color, we don't need a message above
		// the control.
		if (mDisplayColor) {
			((TextView)view.findViewById(R.id.dialogMessage)).setVisibility(View.GONE);
		} else {
			((TextView)view.findViewById(R.id.dialogMessage)).setText(super.getDialogMessage());
		}

		// set up seekbar
		mSeekBar = ((SeekBar)view.findViewById(R.id.seek_bar));
		// SeekBar progress runs from 0, so the range is shifted by mMinValue. With min 10 and max
		// 60, progress runs 0..50 for values 10..60.
		mSeekBar.setMax(mMaxValue - mMinValue);
		mSeekBar.setProgress(mCurrentValue - mMinValue);
		mSeekBar.setOnSeekBarChangeListener(this);

		// set up text view to show current value
		mValueText = ((TextView)view.findViewById(R.id.current_value));
		if (mDisplayPercent)
			mValueText.setText(Integer.toString(mCurrentValue) + "%");
		else
			mValueText.setText(Integer.toString(mCurrentValue));

		//set up image view to show color
		mCurrentColorImage = (ImageView) view.findViewById(R.id.color_view);

		if (!mDisplayColor) {
			mCurrentColorImage.setVisibility(View.GONE);
		} else {
			// Indexed by progress, as in onProgressChanged.
			mCurrentColorImage.setBackgroundColor(colorRange[mCurrentValue - mMinValue]);
		}
		
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// The value is saved only on positive close. notifyChanged refreshes the formatted title.
		if (positiveResult) {
			if (shouldPersist())
				persistInt(mCurrentValue);
			notifyChanged();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Converts progress back into the preference value range.
		mCurrentValue = mMinValue+progress;
		
		// In color mode the percent sign is never shown.
		if (mDisplayColor){
			mValueText.setText(Integer.toString(mCurrentValue));
			mCurrentColorImage.setBackgroundColor(colorRange[progress]);
		} else if (mDisplayPercent)
			mValueText.setText(Integer.toString(mCurrentValue) + "%");
		else
			mValueText.setText(Integer.toString(mCurrentValue));
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// not used
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// not used
	}
	
}
