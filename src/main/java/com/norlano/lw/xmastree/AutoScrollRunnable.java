/*
 * Scrolls the Settings list view to the row index held in Settings.mAutoScrollIndex at the moment
 * the runnable runs.
 */
package com.norlano.lw.xmastree;

class AutoScrollRunnable implements Runnable {

    final Settings settings;

    AutoScrollRunnable(Settings activity) {
        settings = activity;
    }

    @Override
    public void run() {
        settings.getListView().setSelection(settings.mAutoScrollIndex);
    }
}
