/*
 * Scrolls WelcomeActivity's NestedScrollView so the featured title sits at the top. The title's
 * getTop() is read when the runnable runs, which is why onResume posts it 100 ms after collapsing
 * the app bar.
 */
package com.norlano.lw.xmastree;

import android.support.v4.widget.NestedScrollView;

import com.norlano.lw.xmastree.lite.R;

class ScrollToFeaturedRunnable implements Runnable {

    final WelcomeActivity activity;

    ScrollToFeaturedRunnable(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ( (NestedScrollView) activity.findViewById(R.id.scrollView) ).
                scrollTo(0, activity.findViewById(R.id.actionTitleFeatured).getTop());
    }
}
