package com.dallaria.sorensen;

/** Callback that delivers pilot data */
interface PilotDataCallback {
    /**
     * Receives pilot data with a string, a source flag and the caller's tag.
     */
    void onResult(PilotInfo pilot, String string, boolean fromAirspace, int tag);
}
