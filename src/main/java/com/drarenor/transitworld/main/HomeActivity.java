/*
 * Shows, as a list of text rows, the next departures at stops near the device's last GPS fix,
 * titled with the address found for that fix. onCreate loads the holiday dates, then builds the
 * boards at once if fine location is granted, or asks for it and builds them in
 * onRequestPermissionsResult. showNearbyBoards opens a GtfsReader, asks StopSearch for boards
 * around the fix, closes the reader, renders one row per board and starts a geocoding task whose
 * result becomes the title.
 */
package com.drarenor.transitworld.main;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.drarenor.transitworld.main.data.board.Arrival;
import com.drarenor.transitworld.main.data.board.StationBoard;
import com.drarenor.transitworld.main.gtfs.GtfsReader;
import com.drarenor.transitworld.main.gtfs.ServiceCalendar;
import com.drarenor.transitworld.main.gtfs.StopSearch;
import com.drarenor.transitworld.main.service.TransitUtils;
import com.drarenor.transitworld.melbourne.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The app's start: the next departures at the stops near the user. */
public class HomeActivity extends Activity {
    /** Public holidays (yyMMdd), which take Sunday's timetable. */
    public static List<String> holidayDates = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Replaces the shared static list on each creation; Arrays.asList makes it fixed-size.
        holidayDates = Arrays.asList(getResources().getStringArray(R.array.holiday_dates));
        // Without the permission the request uses code 0, and the boards wait for the answer.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            showNearbyBoards();
        else
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result counts and the request code is not checked; a denial or an empty
        // result leaves the list with no adapter.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            showNearbyBoards();
    }

    private void showNearbyBoards() {
        // Only the GPS provider's cached fix is read; with none known, nothing is shown.
        Location location = ((LocationManager) getSystemService(LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null)
            return;

        GtfsReader gtfs = new GtfsReader(this);
        // Longitude goes before latitude, both as floats; the holidays passed here come from the
        // holidays array, not holiday_dates.
        List<StationBoard> boards = StopSearch.nearbyBoards(gtfs, (float) location.getLongitude(),
                (float) location.getLatitude(), ServiceCalendar.toMinutes(null),
                Arrays.asList(getResources().getStringArray(R.array.holidays)));
        gtfs.close();

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        List<String> rows = new ArrayList<>();
        for (StationBoard board : boards) {
            StringBuilder row = new StringBuilder(board.name);
            for (Arrival arrival : board.arrivals)
                row.append('\n').append(timeFormat.format(arrival.time)).append("  ")
                        .append(arrival.line).append("  ").append(arrival.destination);
            rows.add(row.toString());
        }
        ((ListView) findViewById(R.id.boards)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));

        new TransitUtils.GeocodeTask(new Geocoder(this), location.getLatitude(), location.getLongitude(),
                this::setTitle).execute();
    }
}
