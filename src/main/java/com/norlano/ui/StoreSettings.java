/*
 * Chooses between Google Play and Amazon for store links. An app page is opened by package name
 * through a store scheme first, and through a web page if that fails. The class also reports
 * whether the app came from a store installer, and supplies store-specific URL prefixes and
 * subject suffixes to CommonActions. The openStore overload that takes a PromoAppsHelper advances
 * that helper's rotation on each call.
 */
package com.norlano.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class StoreSettings {

	public enum Stores {
		GOOGLE_PLAY, AMAZON
	}

	public static Stores CURRENT_STORE = Stores.GOOGLE_PLAY;

	/**
	 * True when the package manager reports a non-empty installer name. Any error also gives
	 * false.
	 */
	public static boolean isStoreVersion(Context ctx) {
		boolean storeVersion = false;
		try {
			storeVersion = !TextUtils.isEmpty(ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()));
		} catch (Throwable e) {
		}
		return storeVersion;
	}

	public static void openAmazonStoreForApp(Context ctx, String whichApp) {
		// Values that are already web addresses are opened as they are, with no fallback.
		if (whichApp.startsWith("http")) {
			Uri url = Uri.parse(whichApp);
			Intent i = new Intent(Intent.ACTION_VIEW, url);
			ctx.startActivity(i);
		} else {
			try {
				Uri url = Uri.parse("amzn://apps/android?p=" + whichApp);
				Intent i = new Intent(Intent.ACTION_VIEW, url);
				ctx.startActivity(i);
			} catch (Exception e) {
				Uri url = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + whichApp);
				Intent i = new Intent(Intent.ACTION_VIEW, url);
				ctx.startActivity(i);
			}
		}
	}

	public static void openPlayStoreForApp(Context ctx, String whichApp) {
		try {
			Uri url = Uri.parse("market://details?id=" + whichApp);
			Intent i = new Intent(Intent.ACTION_VIEW, url);
			ctx.startActivity(i);
		} catch (Exception e) {
			Uri url = Uri.parse("https://play.google.com/store/apps/details?id=" + whichApp + "&feature=search_result");
			Intent i = new Intent(Intent.ACTION_VIEW, url);
			ctx.startActivity(i);
		}
	}

	/**
	 * The parameter shadows the static CURRENT_STORE, so the caller's argument decides the store.
	 */
	public static void openStore(Context ctx, Stores CURRENT_STORE, PromoAppsHelper promoAppsHelper) {
		if (Stores.GOOGLE_PLAY == CURRENT_STORE) {
			openPlayStoreForApp(ctx, promoAppsHelper.getCurrentAppLinkKey(CURRENT_STORE));
		} else {
			openAmazonStoreForApp(ctx, promoAppsHelper.getCurrentAppLinkKey(CURRENT_STORE));
		}
	}

	public static void openStore(Context ctx, Stores CURRENT_STORE, String mKey) {
		if (Stores.GOOGLE_PLAY == CURRENT_STORE) {
			openPlayStoreForApp(ctx, mKey);
		} else {
			openAmazonStoreForApp(ctx, mKey);
		}
	}

	public static String getCurrentServiceURL(Stores CURRENT_STORE) {
		return Stores.AMAZON == CURRENT_STORE ? " http://www.amazon.com/gp/mas/dl/android?p="
				: "https://play.google.com/store/apps/details?id=";
	}

	public static String getStoreKey(Stores CURRENT_STORE) {
		return Stores.AMAZON == CURRENT_STORE ? " amz" : "";
	}
}
