package com.dallaria.sorensen;

/** Callback that delivers pilot data */
interface PilotDataCallback {
    /**
     * Receives pilot data with the chosen file type, the read-only flag and the caller's tag.
     */
    void onResult(PilotInfo pilot, String fileType, boolean readOnly, int tag);
}
