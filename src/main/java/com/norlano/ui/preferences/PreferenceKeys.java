/*
 * String constants used as keys for stored preference values; changing one makes values saved
 * under the old key unreachable.
 */
package com.norlano.ui.preferences;

public class PreferenceKeys
{
	public final static String PREF_PREVIEW_IS_LAUNCHED = "pref_previewislaunched";

	//Version preference
	public final static String PREF_VERSION = "pref_version";
	
	public final static String PREF_KEY_REMOVE_GPLUS = "remove_gplus_features";
	public final static String PREF_KEY_PLUSONE_CLICKED = "plusone_clicked";
	public final static String PREF_KEY_NO_SO_MORE = "nosomore";
	public final static String PREF_KEY_LAUNCH_INSTALL_DIALOG = "launchinstalldialog";
	
	
}
