package com.dallaria.sorensen;

/**
 * Receives the chosen entry as an FtpConfig holding the login, the remote name and the URI.
 */
interface FileListener {

    public void onFileSelected (FtpConfig file);
}
