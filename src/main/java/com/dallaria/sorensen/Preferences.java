package com.dallaria.sorensen;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. It edits the default shared preferences that the rest of the app reads,
 * with the keys listed in res/xml/preferences.xml.
 */
public class Preferences extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
