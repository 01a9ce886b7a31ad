package com.dallaria.sorensen;

import android.net.Uri;

class FtpConfig {

    String title, subtitle, mimeType, path;
    Uri uri;


    /**
     * Strings start empty rather than null; uri stays null until it is assigned.
     */
    FtpConfig() {
        title = "";
        subtitle = "";
        mimeType = "";
        path = "";
    }
}
