package com.dallaria.sorensen;

// Interface for callback when a function is completed
interface DoneListener {
    /**
     * Called once the listened-for function has completed, with no result passed.
     */
    void onDone();
}
