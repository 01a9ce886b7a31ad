package com.dallaria.sorensen;

// Interface for callback when the edit state changes
interface EditListener {
    /**
     * Called with the new edit state each time editing is toggled.
     */
    void onToggle(boolean editState);
}
