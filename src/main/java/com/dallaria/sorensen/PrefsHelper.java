package com.dallaria.sorensen;

import android.os.Build;

class PrefsHelper {
	/**
	 * The phone as LiveTrack24's "phone" parameter names it: the handset's maker and model.
	 * No Context is passed in, so the phone's own number cannot be read here.
	 */
	static String getPhoneNumber() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
