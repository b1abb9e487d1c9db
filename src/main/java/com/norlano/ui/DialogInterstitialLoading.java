/*
 * Shows a modal loading dialog that the user cannot cancel. It is an AlertDialog wrapped around an
 * inflated layout and drawn on a mostly opaque white background. A flag records when the dialog
 * has gone away, and two paths set it: a dismissal that allows state loss, and the dialog's own
 * dismiss callback.
 */
package com.norlano.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

public class DialogInterstitialLoading extends AppCompatDialogFragment {

    public static DialogInterstitialLoading newInstance(int title) {
        DialogInterstitialLoading frag = new DialogInterstitialLoading();
        Bundle args = new Bundle();
        return frag;
    }

    /**
     * mDialogIsDismissed starts false and only ever becomes true here, so a dismissed instance
     * stays flagged.
     */
    boolean mHandledAvoidLockProtection = false, mDialogIsDismissed = false;

    public DialogInterstitialLoading() {

    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
        mDialogIsDismissed = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            Activity activity = getActivity();

            // Inflating against the activity's layout_root resolves layout params without
            // attaching the view. If the activity is null because the fragment is detached, the
            // exception is caught and null is returned.
            LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater
                .inflate(R.layout.aui_interstitial_loading_view, (ViewGroup) activity
                    .findViewById(R.id.layout_root), false);

            Dialog builder = new AlertDialog.Builder(getActivity()).setView(layout).create();

            setCancelable(false);
            builder.setCanceledOnTouchOutside(false);
            // An alpha of 230 out of 255 makes the window about 90% opaque white.
            builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(230, 255, 255, 255)));


            return builder;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        mDialogIsDismissed = true;
    }
}
