/*
 * Runs HomeActivity under Robolectric against a small generated feed. setUp writes four stops and
 * two tram lines, puts a GPS fix at Flinders Street, fixes the geocoder's answer and makes
 * AsyncTasks run on the calling thread; one test reads the rendered rows and title, the other
 * walks the permission request.
 */
package com.drarenor.transitworld.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drarenor.transitworld.main.gtfs.FeedWriter;
import com.drarenor.transitworld.main.gtfs.ServiceCalendar;
import com.drarenor.transitworld.melbourne.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeActivityTest.OneAddressGeocoder.class)
public class HomeActivityTest {
    /** Robolectric keeps a geocoder's answer on its instance; the activity makes its own. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * Static because the activity builds its own Geocoder, so no per-instance answer could
         * reach it.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** A feed of four stops and two tram lines, the user at Flinders Street and its address. */
    @Before
    public void setUp() throws Exception {
        FeedWriter feed = new FeedWriter();
        // St Kilda sits 5 km south and is expected to be left out; the other three lie 0, 150 and
        // 450 m north, the order the rows must follow.
        int stKilda = feed.stop("St Kilda", -5000, 0);
        int flinders = feed.stop("Flinders Street", 0, 0);
        int federation = feed.stop("Federation Square", 150, 0);
        int princes = feed.stop("Princes Bridge", 450, 0);
        int daily = feed.calendar(FeedWriter.EVERY_DAY);
        // Trips every 30 minutes from 00:00 to 23:30, so a departure always falls within half an
        // hour of now.
        int[] halfHourly = new int[48];
        for (int i = 0; i < halfHourly.length; i++)
            halfHourly[i] = i * 30;
        feed.route(5, "16", "St Kilda - Princes Bridge",
                        FeedWriter.sequence(new int[]{stKilda, flinders, federation, princes}, daily, 2, halfHourly))
                .route(5, "3", "Princes Bridge - Flinders Street",
                        FeedWriter.sequence(new int[]{princes, federation, flinders}, daily, 3, halfHourly))
                .write();

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(FeedWriter.LAT);
        location.setLongitude(FeedWriter.LON);
        // Makes the GPS provider's last known location return this fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Flinders St, Melbourne VIC 3000");
        OneAddressGeocoder.addresses = Collections.singletonList(address);
        // GeocodeTask's background work then runs inline, so only its result delivery waits on the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void listsNextDeparturesAtNearbyStopsUnderTheAddress() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Taken before the activity reads the time, as minutes of the day.
        int now = ServiceCalendar.toMinutes(null) % 1440;
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Delivers the geocoded title posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter rows = ((ListView) activity.findViewById(R.id.boards)).getAdapter();
        // Printed for inspection only; nothing asserts on the output.
        System.out.println(activity.getTitle());
        for (int i = 0; i < rows.getCount(); i++)
            System.out.println(rows.getItem(i) + "\n");
        String[] names = {"Flinders Street", "Federation Square", "Princes Bridge"};
        assertEquals(names.length, rows.getCount());
        for (int i = 0; i < names.length; i++) {
            String[] lines = rows.getItem(i).toString().split("\n");
            assertEquals(names[i], lines[0]);
            int previous = now;
            for (int j = 1; j < lines.length; j++) {
                // HH:mm to minutes of the day.
                int time = Integer.parseInt(lines[j].substring(0, 2)) * 60 + Integer.parseInt(lines[j].substring(3, 5));
                // Gaps wrap past midnight: after 23:50 (1430), 00:10 (10) gives (10 - 1430 + 1440)
                // % 1440 = 20. The first departure must come within 30 minutes of now, later ones
                // within 12 hours of the one before.
                assertTrue(lines[j], (time - previous + 1440) % 1440 < (j == 1 ? 31 : 720));
                previous = time;
            }
        }
        assertTrue(rows.getItem(0).toString().contains("  16  Princes Bridge"));
        assertTrue(rows.getItem(1).toString().contains("  3  Flinders Street"));
        assertEquals("Flinders St, Melbourne VIC 3000", activity.getTitle().toString());
    }

    @Test
    public void asksForTheLocationAndGoesOnOnceGranted() {
        // No permission is granted here, so onCreate asks and sets no adapter.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.boards);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked);
        assertNull(list.getAdapter());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Calls the callback directly, as the system would after the dialog.
        activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(3, list.getAdapter().getCount());
    }
}
