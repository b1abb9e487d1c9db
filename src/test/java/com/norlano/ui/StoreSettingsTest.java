/*
 * Checks that store links open as view intents carrying the expected page and that an http address
 * passes through unchanged. It also checks that PromoAppsHelper names the featured app and moves
 * to another app after each opening. Every open starts one intent, and opened takes it off the
 * queue and checks it.
 */
package com.norlano.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.norlano.lw.xmastree.StoreConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreSettingsTest {

	/**
	 * JUnit builds a new instance for each test, so each test starts with its own activity and an
	 * empty queue of started intents.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private String opened() {
		// Takes the oldest started intent not yet read; if nothing was started it is null and the
		// next line throws.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void opensThePageOfEachStore() {
		StoreConfig.openStore(activity, StoreConfig.store, "com.norlano.lw.xmastree");
		assertEquals("market://details?id=com.norlano.lw.xmastree", opened());
		StoreSettings.openStore(activity, StoreSettings.Stores.AMAZON, "com.norlano.lw.xmastree");
		assertEquals("amzn://apps/android?p=com.norlano.lw.xmastree", opened());
		// An address already starting with http is opened as it is, not wrapped in the store's
		// scheme.
		StoreSettings.openStore(activity, StoreSettings.Stores.AMAZON, "http://www.vendor.example/apps/Flowers");
		assertEquals("http://www.vendor.example/apps/Flowers", opened());
	}

	@Test
	public void opensTheFeaturedAppAndMovesOn() {
		PromoAppsHelper helper = new PromoAppsHelper(activity, new PromoAppsHelper.AppName[] {
				PromoAppsHelper.AppName.HEARTS, PromoAppsHelper.AppName.FLOWERS, PromoAppsHelper.AppName.FIREWORKS });
		// The first open shows the first listed app, through the chosen store's scheme.
		StoreSettings.openStore(activity, StoreSettings.Stores.AMAZON, helper);
		assertEquals("amzn://apps/android?p=com.norlano.lw.valentines.amz.lite", opened());
		StoreSettings.openStore(activity, StoreSettings.Stores.GOOGLE_PLAY, helper);
		String second = opened();
		// Two opens in a row give different pages, so each open moves the helper on whatever the
		// store.
		StoreSettings.openStore(activity, StoreSettings.Stores.GOOGLE_PLAY, helper);
		assertEquals(false, second.equals(opened()));
	}

	@Test
	public void aFullAppShowsItsOwnNameAndPage() {
		// A full app reports its own name string and its own link key for the store.
		PromoAppsHelper hearts = new PromoAppsHelper(activity, new PromoAppsHelper.AppName[] { PromoAppsHelper.AppName.HEARTS_FULL });
		assertEquals(activity.getString(R.string.app_name_hearts_full), hearts.getCurrentAppName());
		assertEquals("com.norlano.lw.valentines.gle", hearts.getCurrentAppLinkKey(StoreSettings.Stores.GOOGLE_PLAY));
		PromoAppsHelper snow = new PromoAppsHelper(activity,
				new PromoAppsHelper.AppName[] { PromoAppsHelper.AppName.NEW_YEAR_COUNTDOWN_SNOW_FULL });
		assertEquals(activity.getString(R.string.app_name_new_year_countdown_snow_full), snow.getCurrentAppName());
	}
}
