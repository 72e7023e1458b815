/*
 * Checks MTScanCustomPathHelper's expandTemplate and buildPathAsync, and
 * ScannerFormatUtils.resolveFileName, which also fills [City] from a location, using Robolectric's
 * location and connectivity shadows. setUp enables the GPS provider and installs a main-looper
 * Handler that collects each answer's obj in paths. It also makes the AnyGeocoder shadow return
 * one address in Springfield. Tests grant or withhold fine location permission, deliver a
 * simulated GPS fix, and check whether the path carries the geocoded city or the literal fallback
 * "City". tearDown restores the locale and drains every looper.
 */
package com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls;

import static android.location.LocationManager.GPS_PROVIDER;
import static com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls.MTScanCustomPathHelper.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.*;
import android.net.ConnectivityManager;
import android.os.*;
import com.teltatec.scanninglibrary.android.ScannerFormatUtils;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentPagePreviewActivity;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MTScanCustomPathHelperTest.AnyGeocoder.class)
public class MTScanCustomPathHelperTest {

    // Robolectric's ShadowGeocoder keeps the answer per Geocoder, but LocationCallbackImpl makes a
    // new Geocoder for each location: this one gives every Geocoder the same answer.
    @Implements(Geocoder.class)
    public static class AnyGeocoder {
        /**
         * Static, so every Geocoder instance sees the same list; setUp resets it before each test.
         */
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults and returns the shared list as it is, even
            // when empty.
            return addresses;
        }
    }

    private final Locale locale = Locale.getDefault();
    private final List<Object> paths = new ArrayList<>();
    private Activity activity;
    private LocationManager locationManager;
    private Handler finish;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MTScanDocumentPagePreviewActivity.class).setup().get();
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, true);
        // The callback returns List.add's result, true, so each message counts as handled.
        finish = new Handler(Looper.getMainLooper(), msg -> paths.add(msg.obj));
        Address address = new Address(Locale.US);
        address.setLocality("Springfield");
        AnyGeocoder.addresses = asList(address);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        // LocationServices' clients are Play services clients, which register on Play services' own
        // thread, where the app's manifest is read. That must happen while this test's app is there:
        // otherwise the thread fails, dies, and no later test can make a client.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void expandTemplateReplacesEachTagAndKeepsTheTextAround() {
        Locale.setDefault(Locale.JAPAN); // its medium date has slashes: 2026/03/14
        // A stored city is set, but the expected [City] value is the "Town" argument, which takes
        // precedence.
        activity.getSharedPreferences("preferences", 0).edit().putString("default_city_value", "Stored").commit();
        String template = "Scan_[Date]|[Month]|[Day]|[Year]|[Time]|[Seconds]|[DeviceModel]|[DocumentName]|[City][Filename].pdf";
        // The expected parts are computed just before and just after the call, and each part must
        // equal one of the two, so a call that crosses a second or minute boundary still passes.
        String[] before = expected(Calendar.getInstance());
        // Splitting on "|" gives 9 parts; [Filename] expands to nothing here, so the last part is
        // "Town.pdf".
        String[] parts = expandTemplate(activity, template, "Notes", "Town").split("\\|");
        String[] after = expected(Calendar.getInstance());
        assertEquals(9, parts.length);
        for (int i = 0; i < parts.length; i++) {
            assertTrue(parts[i], parts[i].equals(before[i]) || parts[i].equals(after[i]));
        }
        // Text without any tag is returned unchanged.
        assertEquals("Plain name.pdf", expandTemplate(activity, "Plain name.pdf", "Notes", "Town"));
    }

    @Test
    public void buildPathAsyncPutsTheCityOfTheLocationInThePath() {
        grantLocation();
        buildPathAsync(activity, "Notes", "[DocumentName] ([City])", finish);
        idle();
        // No answer is sent while the location is still pending.
        assertEquals(asList(), paths);
        deliverLocation();
        // The delivered fix is geocoded, and the locality fills [City].
        assertEquals(asList("Notes (Springfield)"), paths);
    }

    @Test
    public void buildPathAsyncWithoutLocationPermissionUsesCity() {
        buildPathAsync(activity, "Notes", "[DocumentName] ([City])", finish);
        idle();
        // Without permission the answer comes at once with "City", and no location listener is
        // registered.
        assertEquals(asList("Notes (City)"), paths);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutLocationSettingsOrNetworkThePathUsesCity() {
        grantLocation();
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, false);
        // GPS is switched off and there is no active network, so no lookup can succeed.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        buildPathAsync(activity, "Notes", "[DocumentName] ([City])", finish);
        activity.getSharedPreferences("preferences", 0).edit().putString("default_filename_path", "Scan [City]").commit();
        ScannerFormatUtils.resolveFileName(activity, finish);
        idle();
        // Both helpers fall back to "City", in call order.
        assertEquals(asList("Notes (City)", "Scan City"), paths);
    }

    @Test
    public void aLocationWithoutCityGivesOnePathWithCity() {
        grantLocation();
        // The geocoder finds no address for the location.
        AnyGeocoder.addresses = new ArrayList<>();
        buildPathAsync(activity, "Notes", "[DocumentName] ([City])", finish);
        idle();
        deliverLocation();
        // Advancing 6 seconds lets a second update be delivered, yet paths still holds only one
        // answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the update interval
        deliverLocation();
        assertEquals(asList("Notes (City)"), paths);
        assertTrue(MTScanCustomPathHelper.locationResolved); // so the timeout sends no second answer
    }

    @Test
    public void resolveFileNamePutsTheCityOfTheLocationInThePath() {
        grantLocation();
        activity.getSharedPreferences("preferences", 0).edit().putString("default_filename_path", "Scan [City]").commit();
        ScannerFormatUtils.resolveFileName(activity, finish);
        idle();
        assertEquals(asList(), paths);
        deliverLocation();
        assertEquals(asList("Scan Springfield"), paths);
    }

    private void grantLocation() {
        // Grants fine location permission to the whole app, not just this activity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void deliverLocation() {
        // A GPS fix whose times are set to the current wall and elapsed clocks.
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(39.8);
        location.setLongitude(-89.6);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Runs the location callbacks and any answer they post.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The template's parts as expanded in Locale.JAPAN at the calendar's time.
    private static String[] expected(Calendar c) {
        // [Date] is expected with dashes as yyyy-MM-dd. The hour has no leading zero: %tk pads
        // with a space, which trim() removes. [City] followed by an empty [Filename] gives
        // "Town.pdf".
        return new String[]{String.format("Scan_%1$tY-%1$tm-%1$td", c), String.format("%tm", c), String.format("%td", c),
                String.format("%tY", c), String.format("%1$tk:%1$tM", c).trim(), String.format("%tS", c), Build.MODEL,
                "Notes", "Town.pdf"};
    }
}
