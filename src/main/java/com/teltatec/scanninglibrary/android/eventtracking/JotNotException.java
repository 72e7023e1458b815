package com.teltatec.scanninglibrary.android.eventtracking;

/**
 * A non-fatal fault of the app's own, reported with its message.
 */
public class JotNotException extends Exception {

    public JotNotException(String message) {
        super(message);
    }
}
