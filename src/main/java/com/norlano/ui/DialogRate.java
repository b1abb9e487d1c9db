/*
 * Shows a rate prompt whose three choices are forwarded to the hosting activity, which must
 * implement ActionsInterface. Static fields hold throttling state shared by every instance for the
 * life of the process. Choosing "maybe later" pushes a deadline one minute ahead, and
 * showDialogRate reports whether that deadline has passed.
 */
package com.norlano.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class DialogRate extends DialogFragment {

	public interface ActionsInterface {
		public void doRateClick();

		public void doMaybeClick();

		public void doNeverShowClick();
	}

	/**
	 * Epoch milliseconds before which showDialogRate returns false. The starting value of 0 means
	 * the first check passes.
	 */
	static long sWaitTime = 0;
	/**
	 * Static, so the count and the cycle length below are shared by all callers; they change only
	 * through incResumeCounter and setResumeCycle.
	 */
	static int mResumesCount = 0;
	static int mResumesCycle = 5;

	public static DialogRate newInstance(int title) {
		DialogRate frag = new DialogRate();
		Bundle args = new Bundle();
		args.putInt("title", title);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int title = getArguments().getInt("title");
		final Activity context = getActivity();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.aui_rate_dialog, (ViewGroup) context.findViewById(R.id.layout_root));
		final LinearLayout buttonRate = (LinearLayout) layout.findViewById(R.id.rate);
		buttonRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ActionsInterface) getActivity()).doRateClick();
				// The rate view is a plain layout, not an AlertDialog button, so it has to dismiss
				// the dialog itself.
				dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(layout).setTitle(title)
				.setPositiveButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Keep the dialog from showing up again for one minute.
						sWaitTime = System.currentTimeMillis() + 1L * 60L
								* 1000L;
						((ActionsInterface) getActivity())
								.doMaybeClick();
					}
				}).setNegativeButton(R.string.never_show_again, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						((ActionsInterface) getActivity())
						.doNeverShowClick();
					}
				});

		AlertDialog dialog = builder.create();
		// With both of these set, only the three choices close the dialog; back presses and
		// outside taps are ignored.
		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public static void setResumeCycle(int c) {
		mResumesCycle = c;
	}

	public static void incResumeCounter() {
		mResumesCount++;
	}

	public static boolean showDialogRate() {
		// If wait-timer has ended
		return waitTimeEnd();
	}

	/**
	 * The comparison is strictly greater, so a check at the exact deadline still returns false.
	 * For example, a "maybe later" tap at t=1000 sets 61000, and checks return true from t=61001.
	 */
	public static boolean waitTimeEnd() {
		return System.currentTimeMillis() > sWaitTime;
	}

}
