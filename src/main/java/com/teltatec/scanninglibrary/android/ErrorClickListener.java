/*
 * Dialog button listener that forwards any click, whichever button it came from, to the handler's
 * handleErrorClick with the error code fixed at construction.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;

public class ErrorClickListener implements DialogInterface.OnClickListener {

    private final ScannerErrorHandler.Errors errorCode;
    private final ScannerErrorHandler errorHandler;

    public ErrorClickListener(ScannerErrorHandler handler, ScannerErrorHandler.Errors code) {
        errorHandler = handler;
        errorCode = code;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.errorHandler.handleErrorClick(this.errorCode);
    }
}
