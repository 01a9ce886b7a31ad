package com.dallaria.sorensen;

/**
 * Receives the output type chosen in a ListDialog and the ticked entries of its list. Type 0 means
 * the dialog was cancelled.
 */
interface ListSelectionListener {
	void onSelection(int type, boolean[] selected);
}
