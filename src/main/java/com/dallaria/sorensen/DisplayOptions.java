package com.dallaria.sorensen;

/**
 * Every field defaults to zero or false, so nothing starts enabled.
 */
class DisplayOptions {
    boolean searchEnabled = false;
    int searchCount = 0;
    int searchDistance = 0;
    boolean cylinderEnabled = false;
    int cylinderRadius = 0;
    int cylinderAbove = 0;
    int cylinderBelow = 0;
    int cylinderPrepend = 0;
    boolean speedEnabled = false;
    int speedValue = 0;
    int speedTime = 0;
    int speedPrepend = 0;
}
