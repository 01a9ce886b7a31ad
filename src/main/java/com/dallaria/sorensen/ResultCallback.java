package com.dallaria.sorensen;

/**
 * Receives the result of an edit: the index given to the dialog and the edited text, or null text
 * when the edit was cancelled.
 */
interface ResultCallback {
	void onResult(int index, String text);
}
