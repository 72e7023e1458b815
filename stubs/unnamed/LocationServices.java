/*
 * Backs Play services' settings and fused location clients with the platform LocationManager,
 * using its GPS or network provider.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' LocationServices, whose clients need the device's Play
 * services (not on these machines, where the real clients' tasks never complete). Its settings
 * client and fused location client work through the platform LocationManager instead.
 */
public class LocationServices {

    // The settings check succeeds when the GPS or the network location provider is enabled.
    public static SettingsClient getSettingsClient(final Activity activity) {
        return new SettingsClient(activity) {
            @Override
            public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
                // Unlike Play services, which checks the request and fails with a
                // ResolvableApiException, this stub ignores the request and fails with a plain
                // ApiException carrying no resolution.
                if (provider(activity) == null) {
                    return Tasks.forException(new ApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED)));
                }
                return Tasks.forResult(new LocationSettingsResponse());
            }
        };
    }

    // Location updates come from the same provider and reach the callback as LocationResults.
    public static FusedLocationProviderClient getFusedLocationProviderClient(final Context context) {
        return new FusedLocationProviderClient(context) {
            private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

            @Override
            public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                    }
                };
                listeners.put(callback, listener);
                String provider = provider(context);
                if (provider != null) {
                    // Unlike the fused provider, this ignores the request's priority, and with no
                    // provider enabled it still succeeds without delivering updates.
                    locationManager(context).requestLocationUpdates(provider, request.getInterval(), 0, listener, looper == null ? Looper.getMainLooper() : looper);
                }
                return Tasks.forResult(null);
            }

            @Override
            public Task<Void> removeLocationUpdates(LocationCallback callback) {
                LocationListener listener = listeners.remove(callback);
                if (listener != null) {
                    locationManager(context).removeUpdates(listener);
                }
                return Tasks.forResult(null);
            }
        };
    }

    private static String provider(Context context) {
        if (locationManager(context).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        return locationManager(context).isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
