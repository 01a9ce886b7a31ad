package com.dallaria.sorensen;

/**
 * Receives the chosen entry as an FtpConfig holding title, path and URI.
 */
interface FileListener {

    public void onFileSelected (FtpConfig file);
}
