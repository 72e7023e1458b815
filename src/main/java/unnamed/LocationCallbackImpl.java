package unnamed;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls.MTScanCustomPathHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns a location update into its city (the address's locality), sends it as msg.obj to the
 * result handler, or messages the failure handler when no city is found, and stops the updates.
 */
public class LocationCallbackImpl extends LocationCallback {

    private final Context context;
    private final Handler resultHandler;
    private final Handler failureHandler;
    private final FusedLocationProviderClient client;

    // The success handler is reached through the result handler, which sends it the first city.
    public LocationCallbackImpl(Context context, Handler successHandler, Handler resultHandler, Handler failureHandler, FusedLocationProviderClient client) {
        this.context = context;
        this.resultHandler = resultHandler;
        this.failureHandler = failureHandler;
        this.client = client;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        Location location = locationResult.getLastLocation();
        String city = null;
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                city = addresses.get(0).getLocality();
            }
        } catch (IOException e) {
            ErrorLogger.logException(e);
        }
        // Either way the request is answered: later updates would only repeat the answer.
        client.removeLocationUpdates(this);
        if (city == null) {
            // Resolved here, so that requestSingleLocation's timeout sends no second answer.
            MTScanCustomPathHelper.locationResolved = true;
            failureHandler.sendEmptyMessage(0);
            return;
        }
        Message message = Message.obtain();
        message.obj = city;
        resultHandler.sendMessage(message);
    }
}
