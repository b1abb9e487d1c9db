/*
 * Handed to the +1 button by WelcomeActivity.onResume. When called with an Intent, it launches
 * that intent for a result so that onActivityResult can recognize the return.
 */
package com.norlano.lw.xmastree;

import android.content.Intent;

import com.google.android.gms.plus.b;

/**
 * Starts the +1 flow with WelcomeActivity.PLUS_ONE_REQUEST_CODE.
 */
class PlusOneCallback implements b {

    final WelcomeActivity activity;

    PlusOneCallback(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(Intent intent) {
        try {
            activity.startActivityForResult(intent, WelcomeActivity.PLUS_ONE_REQUEST_CODE);
        } catch (Exception e) {
            // If the launch throws, the click is still recorded, so the next onResume can offer
            // the rate dialog.
            activity.mPlusOneIsCLicked = true;
        }
    }
}
