package com.dallaria.sorensen;

/**
 * Every field defaults to zero or false, so nothing starts enabled or visible.
 */
class DisplayOptions {
    boolean enabled = false;
    int width = 0;
    int height = 0;
    boolean visible = false;
    int offsetX = 0;
    int offsetY = 0;
    int margin = 0;
    int padding = 0;
    boolean locked = false;
    int red = 0;
    int green = 0;
    int blue = 0;
}
