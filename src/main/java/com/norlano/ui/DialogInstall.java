/*
 * Shows a dialog with two buttons that each notify the hosting activity and then close the dialog.
 * The title resource travels in the fragment arguments. The activity must implement
 * ActionsInterface, or a click throws ClassCastException.
 */
package com.norlano.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class DialogInstall extends AppCompatDialogFragment {

	/**
	 * Callbacks the host activity implements; each is called before the dialog dismisses itself.
	 */
	public interface ActionsInterface {
		public void doOpenClick();

		public void doInstructionsClick();
	}

	/**
	 * The title goes into the arguments Bundle, which the framework restores when the fragment is
	 * recreated, rather than into a field.
	 */
	public static DialogInstall newInstance(int title) {
		DialogInstall frag = new DialogInstall();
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
		View layout = inflater.inflate(R.layout.aui_install_view, (ViewGroup) context.findViewById(R.id.layout_root));
		final Button buttonOpen = (Button) layout.findViewById(R.id.buttonOpen);
		buttonOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ActionsInterface) getActivity()).doOpenClick();
				dismiss();
			}
		});

		final Button buttonWelcome = (Button) layout.findViewById(R.id.buttonWelcome);
		buttonWelcome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ActionsInterface) getActivity()).doInstructionsClick();
				dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(layout).setTitle(title);

		AlertDialog dialog = builder.create();
		// Both calls are needed: the first stops a back press from dismissing the dialog, and the
		// second stops outside taps. That leaves the two buttons as the only way out.
		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

}
