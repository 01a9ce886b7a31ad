/*
 * Declares a single-method callback that is handed a finished Route.
 */
package com.dallaria.sorensen;

interface ResultCallback2 {
	void onResult(final Route result);
}
