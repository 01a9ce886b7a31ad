package com.dallaria.sorensen;

/**
 * The error that device and file tasks throw when a transfer fails; the message says why.
 */
final class GpsErrors {

    private GpsErrors() {
    }

    static class GpsException extends Exception {

        GpsException(String message) {
            super(message);
        }

        String formatMessage() {
            return getMessage();
        }
    }
}
