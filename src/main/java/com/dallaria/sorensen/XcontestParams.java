package com.dallaria.sorensen;

/**
 * Login and flight data for an XContest upload. Strings start empty, never null.
 */
class XcontestParams {
    String filename = "";
    String username = "";
    String password = "";
    String gliderName = "";
    String faiClass = "";
    String gliderCategory = "";
    String comment = "";
}
