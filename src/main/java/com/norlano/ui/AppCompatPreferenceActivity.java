/*
 * Forwards view creation, content views, menus and lifecycle steps to one AppCompatDelegate, which
 * gives a framework preference screen the support action bar.
 */
package com.norlano.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;

/**
 * A PreferenceActivity that hosts the support library's AppCompatDelegate, so that it gets the
 * support action bar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

	private AppCompatDelegate mDelegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The delegate's view factory and its onCreate have to run before the framework's
		// onCreate, as AppCompat requires.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	private AppCompatDelegate getDelegate() {
		if (mDelegate == null) {
			// The delegate is created on first use with no callback, so every method above works
			// with the same delegate.
			mDelegate = AppCompatDelegate.create(this, null);
		}
		return mDelegate;
	}
}
