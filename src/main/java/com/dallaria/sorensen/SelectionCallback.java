/*
 * Declares one callback, onFlagsChanged, which is handed an array of boolean flags.
 */
package com.dallaria.sorensen;

interface SelectionCallback {
    void onFlagsChanged(boolean[] flags);
}
