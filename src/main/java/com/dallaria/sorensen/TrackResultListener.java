/*
 * Callback contract that receives one DeviceRecord result through onResult.
 */
package com.dallaria.sorensen;

interface TrackResultListener {
    void onResult( DeviceRecord dev);
}
