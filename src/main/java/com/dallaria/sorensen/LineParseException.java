package com.dallaria.sorensen;

import java.util.Locale;

class LineParseException extends Exception {
    private String message;
    private int line;

    LineParseException(int lineNumber) {
        message = "";
        line = lineNumber;
    }

    LineParseException(String textMessage) {
        message = textMessage;
        line = 0;
    }

    LineParseException(String textMessage, int lineNumber) {
        message = textMessage;
        line = lineNumber;
    }

    public String formatMessage() {
        return String.format(Locale.US, "%s (line %d)", message, line);
    }

    int getLine() {
        return line;
    }

    public String getMessageText() {
        return message;
    }

}
