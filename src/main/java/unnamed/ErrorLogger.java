package unnamed;

import android.util.Log;

/**
 * Reports a non-fatal exception. No crash reporting service is part of this code, so the report
 * goes to the Android log.
 */
public class ErrorLogger {

    public static void logException(Exception exception) {
        Log.e("ErrorLogger", "non-fatal exception", exception);
    }
}
