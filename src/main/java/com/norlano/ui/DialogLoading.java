/*
 * Builds a loading dialog that the user cannot cancel. It is an AlertDialog wrapped around an
 * inflated loading layout and keeps the default window background.
 */
package com.norlano.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

public class DialogLoading extends AppCompatDialogFragment {

    public static DialogLoading newInstance(int title) {
        DialogLoading frag = new DialogLoading();
        Bundle args = new Bundle();
        return frag;
    }

    boolean mHandledAvoidLockProtection = false, mDialogIsDismissed = false;

    public DialogLoading() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            Activity activity = getActivity();

            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater
                    .inflate(R.layout.aui_loading_view, (ViewGroup) activity
                            .findViewById(R.id.layout_root), false);

            Dialog builder = new AlertDialog.Builder(getActivity()).setView(layout).create();

            // setCancelable on the fragment blocks dismissal by the back button.
            // setCanceledOnTouchOutside blocks taps outside, so only code can close the dialog.
            setCancelable(false);
            builder.setCanceledOnTouchOutside(false);

            return builder;
        } catch (Exception e) {
            return null;
        }
    }

}
