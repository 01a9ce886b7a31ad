/*
 * Single callback that receives two integer values whenever the pair changes.
 */
package com.dallaria.sorensen;

interface GpsCallback {

    void onPairChanged(int first, int second);
}
