/*
 * Holds an FTP address, login, remote name and URI; the strings start empty and the URI starts
 * null.
 */
package com.dallaria.sorensen;

import android.net.Uri;

class FtpConfig {

    String address, username, password, remoteName;
    Uri uri;


    FtpConfig() {
        address = "";
        username = "";
        password = "";
        remoteName = "";
    }
}
