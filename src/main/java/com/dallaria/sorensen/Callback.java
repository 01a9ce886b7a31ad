/*
 * A single no-argument method, onFinished, through which completion is signalled.
 */
package com.dallaria.sorensen;

interface Callback {
    void onFinished();
}
