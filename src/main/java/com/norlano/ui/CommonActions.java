/*
 * Starts two outgoing actions: sharing a store link to this app and opening a support email. Both
 * use StoreSettings to pick store-specific text and go through a system chooser. Failures are
 * swallowed, so on a device with no matching app nothing visible happens.
 */
package com.norlano.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class CommonActions {

	/**
	 * The shared text is the store's URL prefix followed by this app's package name, so with
	 * Google Play it reads as this app's listing address. Any exception, such as no activity to
	 * handle the chooser, is ignored.
	 */
	public static void actionShare(Context ctx, int resourceAppName, StoreSettings.Stores store) {
		try {
			// Selector
			String url = StoreSettings.getCurrentServiceURL(store);

			// Build the intent
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(resourceAppName));
			share.putExtra(Intent.EXTRA_TEXT, url + ctx.getPackageName());

			ctx.startActivity(Intent.createChooser(share, ctx.getString(R.string.msg_share_choose)));
		} catch (Exception e) {
		}
	}

	public static void actionSupport(Context ctx, int resourceAppName, StoreSettings.Stores store) {
		// Empty for Google Play and a short suffix for Amazon, so the subject reads app name, then
		// the optional suffix, then " support".
		String s = StoreSettings.getStoreKey(store);
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "Apps Support - Vendor <support@vendor.example>" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(resourceAppName) + s + " support");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "\n");
		try {
			// Try to get gmail first
			PackageManager pm = ctx.getPackageManager();
			List<ResolveInfo> resInfo = pm.queryIntentActivities(emailIntent, 0);
			ResolveInfo gmail = null;
			// Every resolved activity is checked and the last match wins. setPackage then limits
			// the chooser to that mail app's package.
			for (ResolveInfo resolveInfo : resInfo) {
				if (resolveInfo.activityInfo.packageName.endsWith(".gm")
						|| resolveInfo.activityInfo.name.toLowerCase().contains("gmail")) {
					gmail = resolveInfo;
				}
			}
			if (gmail != null) {
				emailIntent.setPackage(gmail.activityInfo.packageName);
			}
			ctx.startActivity(Intent.createChooser(emailIntent, ctx.getString(R.string.instr_sendsupport)));
		} catch (Exception e) {
			try {
				// No luck, do it with for any other email client
				emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
						"Apps Support - Vendor <support@vendor.example>" });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(resourceAppName) + s + " support");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "\n");
				ctx.startActivity(Intent.createChooser(emailIntent, ctx.getString(R.string.instr_sendsupport)));
			} catch (Exception e2) {
			}

		}
	}

}
