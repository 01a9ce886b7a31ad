package com.dallaria.sorensen;

/**
 * Callback for value updates
 */
interface IntCallback {
	/**
	 * Notify dialogue result
	 *
	 * @param value	Resulting value
	 */
	void onValue(int value);
}
