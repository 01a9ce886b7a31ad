/*
 * Declares the callback that receives a finished airspace filter and a flag saying whether a
 * result is wanted.
 */
package com.dallaria.sorensen;

interface AirspaceFilterListener {
	void onFilterFinished(Counters filter, boolean needResult);
}
