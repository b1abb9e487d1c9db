/*
 * Decides which of a set of other apps to promote and rotates through them. Parallel static arrays
 * hold each app's preference key, name, summary, icon and store links, all indexed by AppName
 * ordinal. One constructor serves a preferences screen: getPreferences caches Icon preferences,
 * then each addPreferences call removes them from a category and re-adds one app from each of two
 * lists. checkClick and getPackage then match a clicked key against those two apps. The other
 * constructor serves a single rotating entry read through the getCurrent methods, where
 * getCurrentAppLinkKey advances the rotation.
 */
package com.norlano.ui;

import android.content.Context;
import android.preference.PreferenceCategory;

import com.norlano.ui.preferences.Icon;

public class PromoAppsHelper {

	public enum AppName {
		FIREWORKS, CHRISTMAS_COUNTDOWN, CHRISTMAS_SANTA, XMAS_3D_TREE, NEW_YEAR_COUNTDOWN, HEARTS, NEW_YEAR_COUNTDOWN_SNOW, FLOWERS,
		CHRISTMAS_COUNTDOWN_FULL, CHRISTMAS_SANTA_FULL, XMAS_3D_TREE_FULL, NEW_YEAR_COUNTDOWN_FULL, HEARTS_FULL, NEW_YEAR_COUNTDOWN_SNOW_FULL
	}

	/**
	 * Holds one key for each of the first eight AppName values, matched by ordinal. Its length
	 * also sizes mFeaturedAppsPreferences.
	 */
	static int[] resourceAppPrefKey = new int[] { R.string.pref_appkey_fireworks,
			R.string.pref_appkey_christmas_countdown, R.string.pref_appkey_christmas_santa,
			R.string.pref_appkey_xmas_3d_tree, R.string.pref_appkey_new_year_countdown, R.string.pref_appkey_hearts,
			R.string.pref_appkey_new_year_countdown_snow, R.string.pref_appkey_flowers };

	static int[] resourceAppName = new int[] { R.string.app_name_fireworks, R.string.app_name_christmas_countdown,
			R.string.app_name_christmas_santa, R.string.app_name_xmas_3d_tree, R.string.app_name_new_year_countdown,
			R.string.app_name_hearts, R.string.app_name_new_year_countdown_snow, R.string.app_name_flowers,
			R.string.app_name_christmas_countdown_full, R.string.app_name_christmas_santa_full,
			R.string.app_name_xmas_3d_tree_full, R.string.app_name_new_year_countdown_full,
			R.string.app_name_hearts_full, R.string.app_name_new_year_countdown_snow_full };

	static int[] resourceAppSummary = new int[] { R.string.app_summary_fireworks,
			R.string.app_summary_christmas_countdown, R.string.app_summary_christmas_santa,
			R.string.app_summary_xmas_3d_tree, R.string.app_summary_new_year_countdown, R.string.app_summary_hearts,
			R.string.app_summary_new_year_countdown_snow, R.string.app_summary_flowers,
			R.string.app_summary_christmas_countdown_full, R.string.app_summary_christmas_santa_full,
			R.string.app_summary_xmas_3d_tree_full, R.string.app_summary_new_year_countdown_full,
			R.string.app_summary_hearts_full, R.string.app_summary_new_year_countdown_snow_full };

	static int[] resourceAppIcon = new int[] { R.drawable.ic_app_fireworks, R.drawable.ic_app_christmas_countdown,
			R.drawable.ic_app_christmas_santa, R.drawable.ic_app_xmas_3d_tree, R.drawable.ic_app_new_year_countdown,
			R.drawable.ic_app_hearts, R.drawable.ic_app_new_year_countdown_snow_free, R.drawable.ic_app_flowers,
			R.drawable.ic_app_christmas_countdown_full, R.drawable.ic_app_christmas_santa,
			R.drawable.ic_app_xmas_3d_tree, R.drawable.ic_app_new_year_countdown, R.drawable.ic_app_hearts,
			R.drawable.ic_app_new_year_countdown_snow_full };

	/**
	 * Entries line up with AppName ordinals. The Amazon array below follows the same order, and
	 * any entry there that starts with http is opened directly by StoreSettings.
	 */
	static String[] resourceAppPackage = new String[] { "com.norlano.lw.newyears.lite",
			"com.norlano.lw.clockdown.lite.gle", "com.norlano.lw.santami.lite.gle", "com.norlano.lw.xmastree.lite",
			"com.norlano.lw.newyearscountdown.free", "com.norlano.lw.valentines.gle.lite",
			"com.norlano.lw.clockdown.lite.gle", "com.norlano.lw.flowers", "com.norlano.lw.christmascountdown.gle",
			"com.norlano.lw.santami.hd.gle", "com.norlano.lw.xmastree", "com.norlano.lw.newyearscountdown.full",
			"com.norlano.lw.valentines.gle", "com.norlano.lw.christmascountdown.gle" };

	static String[] resourceAppAmazonPackage = new String[] { "com.norlano.lw.newyears.lite.amz",
			"com.norlano.lw.clockdown.lite.gle", "com.norlano.lw.santami.lite.amz", "com.norlano.lw.xmastree.lite",
			"com.norlano.lw.newyearscountdown.free", "com.norlano.lw.valentines.amz.lite",
			"com.norlano.lw.clockdown.lite.gle", "http://www.vendor.example/apps/Flowers",
			"com.norlano.lw.christmascountdown.gle", "com.norlano.lw.santami.hd.amz", "com.norlano.lw.xmastree",
			"com.norlano.lw.newyearscountdown.full", "com.norlano.lw.valentines.amz",
			"com.norlano.lw.christmascountdown.gle" };

	Context mContext;
	AppCompatPreferenceActivity mAppCompatPreferenceActivity;
	AppName[] mFirstAppNameList;
	AppName[] mSecondAppNameList;
	Icon[] mFeaturedAppsPreferences;
	/**
	 * Static, so every helper shares one rotation position. addPreferences uses the first counter
	 * and getCurrentAppLinkKey the second.
	 */
	static int mPreferencesResumeCount = 0;
	static int mActivityResumeCount = 0;

	int mCurrentFirstAppIndex;
	int mCurrentSecondAppIndex;

	/**
	 * Copies both lists, so later changes to the caller's arrays don't affect rotation.
	 * getCurrentAppName and getCurrentAppSummary read mContext, which only the other constructor
	 * sets.
	 */
	public PromoAppsHelper(AppCompatPreferenceActivity acp, AppName[] appsList,
			AppName[] featuredList) {
		mAppCompatPreferenceActivity = acp;
		mFirstAppNameList = new AppName[appsList.length];
		for (int i = 0; i < appsList.length; i++) {
			mFirstAppNameList[i] = appsList[i];
		}
		mSecondAppNameList = new AppName[featuredList.length];
		for (int i = 0; i < featuredList.length; i++) {
			mSecondAppNameList[i] = featuredList[i];
		}
	}

	/**
	 * Starts at the first app. No second list or activity is set here, so the preference methods
	 * need the other constructor.
	 */
	public PromoAppsHelper(Context ctx, AppName[] appsList) {
		mContext = ctx;
		mCurrentFirstAppIndex = 0;
		mFirstAppNameList = new AppName[appsList.length];
		for (int i = 0; i < appsList.length; i++) {
			mFirstAppNameList[i] = appsList[i];
		}
	}

	public int getCurrentAppIconResource() {
		return resourceAppIcon[mFirstAppNameList[mCurrentFirstAppIndex].ordinal()];
	}

	/**
	 * Returns the link for the app shown now, then moves on to the next one. With three apps and
	 * the shared count at 4, the current entry is returned, the count becomes 5, and the next
	 * index is 5 % 3 = 2.
	 */
	public String getCurrentAppLinkKey(StoreSettings.Stores s) {
		int actual = mCurrentFirstAppIndex;
		mActivityResumeCount++;
		mCurrentFirstAppIndex = mActivityResumeCount % mFirstAppNameList.length;
		return s == StoreSettings.Stores.AMAZON ? resourceAppAmazonPackage[mFirstAppNameList[actual].ordinal()]
				: resourceAppPackage[mFirstAppNameList[actual].ordinal()];
	}

	public String getCurrentAppName() {
		return mContext.getResources().getString(resourceAppName[mFirstAppNameList[mCurrentFirstAppIndex].ordinal()]);
	}

	public String getCurrentAppSummary() {
		return mContext.getResources()
				.getString(resourceAppSummary[mFirstAppNameList[mCurrentFirstAppIndex].ordinal()]);
	}

	/**
	 * The first app is checked before the second. When mKey matches neither preference key, the
	 * empty string is returned.
	 */
	public String getPackage(StoreSettings.Stores s, String mKey) {
		String val = "";
		if (mKey.equals(mAppCompatPreferenceActivity.getResources()
				.getString(resourceAppPrefKey[mFirstAppNameList[mCurrentFirstAppIndex].ordinal()]))) {
			val = s == StoreSettings.Stores.AMAZON ? resourceAppAmazonPackage[mFirstAppNameList[mCurrentFirstAppIndex]
					.ordinal()] : resourceAppPackage[mFirstAppNameList[mCurrentFirstAppIndex].ordinal()];
		} else if (mKey.equals(mAppCompatPreferenceActivity.getResources()
				.getString(resourceAppPrefKey[mSecondAppNameList[mCurrentSecondAppIndex].ordinal()]))) {
			val = s == StoreSettings.Stores.AMAZON ? resourceAppAmazonPackage[mSecondAppNameList[mCurrentSecondAppIndex]
					.ordinal()] : resourceAppPackage[mSecondAppNameList[mCurrentSecondAppIndex].ordinal()];
		}
		return val;
	}

	/**
	 * Must run before addPreferences, whose removal loop reads this array's length. A lookup that
	 * throws, such as a preference that is not an Icon, is caught and leaves that slot null.
	 */
	public void getPreferences() {
		mFeaturedAppsPreferences = new Icon[resourceAppPrefKey.length];
		for (int i = 0; i < resourceAppPrefKey.length; i++) {
			try {
				mFeaturedAppsPreferences[i] = (Icon) mAppCompatPreferenceActivity.findPreference(mAppCompatPreferenceActivity.getResources()
						.getString(resourceAppPrefKey[i]));
			} catch (Exception e) {
				continue;
			}
		}
	}

	/**
	 * True only for the two keys currently on screen, so the caller can tell promo clicks apart
	 * from other preferences.
	 */
	public boolean checkClick(String mKey) {
		return mKey.equals(mAppCompatPreferenceActivity.getResources()
				.getString(resourceAppPrefKey[mFirstAppNameList[mCurrentFirstAppIndex].ordinal()]))
				|| mKey.equals(mAppCompatPreferenceActivity.getResources()
						.getString(resourceAppPrefKey[mSecondAppNameList[mCurrentSecondAppIndex].ordinal()]));
	}

	public void addPreferences(boolean currentPromo) {
		// Passing false steps the count back one before the increment at the end, so the same pair
		// is shown again. For example, with count 3 and lists of 2 and 3 apps, the count drops to
		// 2, giving indexes 0 and 2, and ends back at 3. Clamping at zero keeps the count from
		// going negative.
		if (!currentPromo) {
			mPreferencesResumeCount--;
			if (mPreferencesResumeCount < 0) {
				mPreferencesResumeCount = 0;
			}
		}
		PreferenceCategory target = (PreferenceCategory) mAppCompatPreferenceActivity.findPreference(mAppCompatPreferenceActivity.getResources()
				.getString(R.string.pref_cat_morelws));

		// Remove preferences
		for (int i = 0; i < mFeaturedAppsPreferences.length; i++) {
			try {
				target.removePreference(mFeaturedAppsPreferences[i]);
			} catch (Exception e) {
				continue;
			}
		}

		// Add promoted apps
		{
			mCurrentFirstAppIndex = mPreferencesResumeCount % mFirstAppNameList.length;
			try {
				// The cache is indexed by AppName ordinal, not by list position, because
				// getPreferences filled it in key order.
				target.addPreference(mFeaturedAppsPreferences[mFirstAppNameList[mCurrentFirstAppIndex].ordinal()]);
			} catch (Exception e) {
			}
			mCurrentSecondAppIndex = mPreferencesResumeCount % mSecondAppNameList.length;
			try {
				target.addPreference(mFeaturedAppsPreferences[mSecondAppNameList[mCurrentSecondAppIndex].ordinal()]);
			} catch (Exception e) {
			}

			// Advancing after the adds means the next call with true shows the next app in each
			// list.
			mPreferencesResumeCount++;
		}

	}
}
