/*
 * Declares one callback, onItemChanged, which receives an XcontestParams value.
 */
package com.dallaria.sorensen;

interface XcontestLoginCallback {
    void onItemChanged(XcontestParams params);
}
