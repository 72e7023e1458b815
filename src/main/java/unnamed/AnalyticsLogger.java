package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Records an analytics event. No analytics service is part of this code, so the event goes to the
 * Android log.
 */
public class AnalyticsLogger {

    public static void logEvent(String event, Bundle parameters, Context context) {
        Log.i("AnalyticsLogger", event + (parameters == null ? "" : " " + parameters));
    }
}
