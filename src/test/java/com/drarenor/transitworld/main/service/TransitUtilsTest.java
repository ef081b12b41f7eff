/*
 * Checks three parts of TransitUtils: the request URL buildUrl assembles with its key, the boards
 * buildStationBoards makes from a Gson-parsed answer at a given moment, and the address line
 * GeocodeTask hands its callback.
 */
package com.drarenor.transitworld.main.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import com.drarenor.transitworld.main.ApiKeyGenerator;
import com.drarenor.transitworld.main.data.board.Arrival;
import com.drarenor.transitworld.main.data.board.StationBoard;
import com.drarenor.transitworld.main.data.service.model.RouteData;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TransitUtilsTest {
    /**
     * The request time, and the present moment for the boards test.
     */
    private static final String TIME = "2026-12-16T08:00:00";

    /**
     * The same pattern as TripTimes uses, read in the default time zone.
     */
    private static Date date(String time) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(time);
    }

    @Test
    public void requestUrlCarriesPlaceTimeKeyAndCity() throws Exception {
        String key = ApiKeyGenerator.generate(-37.8183, 144.9671, TIME);
        // Latitude, longitude and the time in TIME's format go into the query, then the key over
        // those same three, then the city.
        assertEquals("https://example.org/boards?lat=-37.8183&lon=144.9671&time=" + TIME + "&key=" + key + "&city=melbourne",
                TransitUtils.buildUrl("https://example.org/boards?", -37.8183, 144.9671, date(TIME)));
        // A change in the fourth decimal or by one second gives a different key.
        assertNotEquals(key, ApiKeyGenerator.generate(-37.8184, 144.9671, TIME));
        assertNotEquals(key, ApiKeyGenerator.generate(-37.8183, 144.9672, TIME));
        assertNotEquals(key, ApiKeyGenerator.generate(-37.8183, 144.9671, "2026-12-16T08:00:01"));

        // A longitude of exactly 0 goes out as 0.0001, and the key is computed over that adjusted
        // value.
        String onMeridian = TransitUtils.buildUrl("https://example.org/boards?", 51.4779, 0.0, date(TIME));
        // Concatenating the double gives "1.0E-4", the text the URL must carry.
        assertTrue(onMeridian, onMeridian.contains("&lon=" + 0.0001 + "&"));
        assertTrue(onMeridian, onMeridian.contains("&key=" + ApiKeyGenerator.generate(51.4779, 0.0001, TIME) + "&"));
    }

    @Test
    public void boardsKeepTheArrivalsStillToComeInOrder() throws Exception {
        String json = """
                {"routeTrips": [
                  {"stop": {"id": 1071, "name": "Flinders Street", "latitude": -37.8183, "longitude": 144.9671},
                   "trips": {"times": [
                     {"scheduledTime": "2026-12-16T08:20:00", "realTime": "2026-12-16T08:22:00", "line": "16",
                      "destination": "Melbourne University", "color": "#78BE20", "tripId": "t3"},
                     {"scheduledTime": "2026-12-16T07:55:00", "realTime": "2026-12-16T07:58:00", "line": "16",
                      "destination": "Melbourne University", "color": "#78BE20", "tripId": "t1"},
                     {"scheduledTime": "2026-12-16T08:10:00", "realTime": "2026-12-16T08:11:00", "line": "16",
                      "destination": "St Kilda Beach", "color": "not a colour", "tripId": "t4"},
                     {"scheduledTime": "2026-12-16T08:05:00", "realTime": "", "line": "16",
                      "destination": "Melbourne University", "color": "#78BE20", "tripId": "t2"}]}},
                  {"stop": {"id": 1072, "name": "Federation Square", "latitude": -37.8170, "longitude": 144.9690},
                   "trips": {"times": [
                     {"scheduledTime": "2026-12-16T07:50:00", "realTime": "2026-12-16T07:51:00", "line": "3",
                      "destination": "East Malvern", "color": "#78BE20", "tripId": "t5"}]}}]}
                """;
        // Gson fills the models' private fields directly; they have no setters.
        RouteData routeData = new Gson().fromJson(json, RouteData.class);

        // Boards as of 08:00.
        List<StationBoard> boards = TransitUtils.buildStationBoards(routeData, date(TIME));

        // Federation Square's only call, t5, is expected at 07:51, before 08:00, so that stop gets
        // no board.
        assertEquals(1, boards.size());
        StationBoard board = boards.get(0);
        assertEquals("Flinders Street", board.name);
        assertTrue(board.hasArrivals);
        // t1, expected at 07:58, is dropped; t2 has an empty real time and sorts by its scheduled
        // 08:05, ahead of t4 at 08:11 and t3 at 08:22.
        assertEquals(Arrays.asList("t2", "t4", "t3"), tripIds(board.arrivals));
        // Only the first call for each line and destination: t2 for Melbourne University, t4 for
        // St Kilda Beach; t3 repeats t2's destination.
        assertEquals(Arrays.asList("t2", "t4"), tripIds(board.directedArrivals.get("16")));
        // t4's colour text cannot be parsed and becomes black.
        assertEquals(Color.BLACK, board.arrivals.get(1).color);
        assertEquals(Color.parseColor("#78BE20"), board.arrivals.get(2).color);
    }

    private static List<String> tripIds(Iterable<Arrival> arrivals) {
        List<String> ids = new ArrayList<>();
        for (Arrival arrival : arrivals)
            ids.add(arrival.tripId);
        return ids;
    }

    @Test
    public void geocodeTaskHandsOnTheFirstAddressLineOrNothing() {
        // The background work runs inline; results still post to the main looper, drained below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Geocoder geocoder = new Geocoder(RuntimeEnvironment.getApplication());
        List<String> resolved = new ArrayList<>();

        // Runs before the shadow has any address, so this call hands on an empty string.
        new TransitUtils.GeocodeTask(geocoder, -37.8183, 144.9671, resolved::add).execute();
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Flinders St, Melbourne VIC 3000");
        address.setAddressLine(1, "Australia");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        // Only the first address line is handed on, so "Australia" is dropped.
        new TransitUtils.GeocodeTask(geocoder, -37.8183, 144.9671, resolved::add).execute();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("", "Flinders St, Melbourne VIC 3000"), resolved);
    }
}
