/*
 * A dialog preference that edits one stored string in an EditText. The constructors read a default
 * value and a hint from the XML attributes. When the dialog opens, the stored string, or that
 * default, fills the field. On a positive close the typed text is stored and listeners are
 * notified.
 */
package com.norlano.ui.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norlano.ui.R;

public class DialogEditText extends DialogPreference 
{
	private EditText mEditText;
	private String mCurrentValue;
	private String mDefaultValue;

	private String mHintValue;
	private static final String DEFAULT_HINT_VALUE="aui_hint property not init";
	
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final String ATTR_DEFAULT_VALUE = "defaultValue";
	private static final String ATTR_HINT = "aui_hint";
	private static final String PREFERENCE_NS = "http://schemas.android.com/apk/res/com.norlano.ui.preferences.DialogEditText";
		
	public DialogEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		getAttributes(attrs);
	}
	
	@TargetApi(21)
	public DialogEditText(Context context)
	{
		super(context);
		getAttributes(null);
	}
	
	public DialogEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		getAttributes(attrs);
	}
	
	@TargetApi(21)
	public DialogEditText(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		getAttributes(attrs);
	}

	/**
	 * With attributes present, the default comes from the android defaultValue attribute, or an
	 * empty string, and the hint comes from the styled aui_hint attribute, or DEFAULT_HINT_VALUE.
	 * An exception while reading the styled attributes is ignored, so the hint keeps whatever
	 * value it had at that point.
	 */
	public void getAttributes(AttributeSet attrs) 
	{
		if(attrs == null)
		{
			mDefaultValue = ATTR_DEFAULT_VALUE;
			mHintValue = DEFAULT_HINT_VALUE;
		}
		else
		{		
			mDefaultValue = attrs.getAttributeValue(ANDROID_NS, ATTR_DEFAULT_VALUE);
			if(mDefaultValue==null)
				mDefaultValue = "";
			try
			{
				 TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.com_norlano_ui_preferences_DialogEditText);
				 mHintValue = a.getString(R.styleable.com_norlano_ui_preferences_DialogEditText_aui_hint);
				 a.recycle();
				 
				 if(mHintValue==null)
						mHintValue = DEFAULT_HINT_VALUE;
			}
			catch(Exception e){}
		}
	}


	@Override 
	protected View onCreateDialogView()
	{
		// The stored value is read again on every opening, so the field shows the last saved text
		// and not an earlier edit that was not saved.
		mCurrentValue = getPersistedString(mDefaultValue);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.aui_pref_dialog_text, null);
		((TextView)view.findViewById(R.id.dialogMessage)).setText(super.getDialogMessage());
		mEditText = ((EditText) view.findViewById(R.id.editText));
		mEditText.setText(mCurrentValue);
		mEditText.setHint(mHintValue);
		mEditText.requestFocus();
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		if (positiveResult)
		{
			// mEditText is set only in onCreateDialogView, which builds the dialog's content
			// before the dialog can close with a result.
			mCurrentValue = mEditText.getText().toString();
			if (shouldPersist())
				persistString(mCurrentValue);
			notifyChanged();
		}
	}
}
