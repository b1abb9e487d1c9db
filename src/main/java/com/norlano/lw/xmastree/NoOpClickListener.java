/*
 * Dialog click listener that ignores every click, for buttons that need a listener but no action.
 */
package com.norlano.lw.xmastree;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {

    final Settings settings;

    NoOpClickListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {}
}
