package com.drarenor.transitworld.main.gtfs;

import static com.drarenor.transitworld.main.gtfs.FeedWriter.EVERY_DAY;
import static com.drarenor.transitworld.main.gtfs.FeedWriter.LAT;
import static com.drarenor.transitworld.main.gtfs.FeedWriter.LON;
import static com.drarenor.transitworld.main.gtfs.FeedWriter.sequence;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.drarenor.transitworld.main.HomeActivity;
import com.drarenor.transitworld.main.data.board.Arrival;
import com.drarenor.transitworld.main.data.board.StationBoard;
import com.drarenor.transitworld.main.storage.OfflineDeparture;
import com.drarenor.transitworld.melbourne.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StopSearchTest {
    /** Stops 100 m north, 200 m east and 300 m south of LAT, LON, in that order; a tram and a bus line. */
    private static GtfsReader threeStops() throws Exception {
        FeedWriter feed = new FeedWriter();
        // 100, 200 and 300 m from LAT, LON, so distance alone decides the order.
        int north = feed.stop("North", 100, 0), east = feed.stop("East", 0, 200), south = feed.stop("South", -300, 0);
        int daily = feed.calendar(EVERY_DAY);
        // Type 5 reads back as a tram and 70 as a bus, as linesCarryTheirTypeIconColourAndNames
        // checks; East is the only stop on both lines.
        return feed.route(5, "1", "North - South", sequence(new int[]{north, east, south}, daily, 2, 480))
                .route(70, "200", "South - East", sequence(new int[]{south, east}, daily, 2, 480))
                .open();
    }

    @Test
    public void stopsAroundAPlaceComeNearestFirstWithTheirLines() throws Exception {
        GtfsReader gtfs = threeStops();
        List<StationBoard> boards = StopSearch.stopsAround(gtfs, (float) LON, (float) LAT);

        String[] names = {"North", "East", "South"};
        assertEquals(names.length, boards.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], boards.get(i).name);
            // Distances come back as text in metres; 3 m of slack covers rounding in the stored
            // places.
            assertEquals(100 * (i + 1), Float.parseFloat(boards.get(i).distance), 3);
        }
        // Names in route order, with the colours matching them by position.
        assertArrayEquals(new String[]{"1", "200"}, boards.get(1).names);
        assertArrayEquals(new int[]{gtfs.getRoute(0).getColor(), gtfs.getRoute(1).getColor()}, boards.get(1).colors);
    }

    @Test
    public void nearestStopsKeepTheNearestWhenTheListIsFull() throws Exception {
        // Asked for two stops, it keeps North and East and drops South, the farthest.
        List<Edge> nearest = threeStops().nearestStops((float) LON, (float) LAT, 2, 1000);

        assertEquals(2, nearest.size());
        assertEquals(0, nearest.get(0).getStopId());
        assertEquals(1, nearest.get(1).getStopId());
    }

    @Test(expected = IllegalStateException.class)
    public void aMissingFeedFailsToOpen() {
        // This test writes no feed first, so there is nothing to open.
        new GtfsReader(RuntimeEnvironment.getApplication());
    }

    @Test
    public void linesCarryTheirTypeIconColourAndNames() throws Exception {
        GtfsReader gtfs = threeStops();
        List<OfflineDeparture> lines = StopSearch.offlineDepartures(gtfs);

        assertEquals(2, lines.size());
        OfflineDeparture tram = lines.get(0), bus = lines.get(1);
        assertEquals("Tram", tram.getType());
        assertEquals("Bus", bus.getType());
        assertEquals(R.drawable.ic_tram, tram.getIcon());
        assertEquals(R.drawable.ic_bus, bus.getIcon());
        assertNotNull(RuntimeEnvironment.getApplication().getDrawable(tram.getIcon()));
        assertEquals(gtfs.getRoute(1).getColor(), bus.getColor());
        assertEquals("200", bus.getName());
        assertEquals("South - East", bus.getDirection());
    }

    @Test
    public void withNothingLeftTodayTheSubstituteDateShowsOnToday() throws Exception {
        FeedWriter feed = new FeedWriter();
        int a = feed.stop("A", 0, 0), b = feed.stop("B", 0, 100);
        // Each calendar runs on no weekday, only on its one exception date.
        int wednesday = feed.calendar(0, "261223"), sunday = feed.calendar(0, "261220");
        GtfsReader gtfs = feed.route(5, "W", "A - B", sequence(new int[]{a, b}, wednesday, 2, 540))
                .route(5, "S", "A - B", sequence(new int[]{a, b}, sunday, 2, 600))
                .open();
        // A week of dates that holds both running dates; nothing runs on the day asked about.
        List<String> holidays = Arrays.asList("261220", "261221", "261222", "261223", "261224", "261225", "261226");
        int wednesdayMorning = ServiceCalendar.parseDate("261216") + 8 * 60;

        // The Wednesday service found in the list is shown at today's date.
        assertEquals(Collections.singletonList("W 261216 09:00"),
                arrivals(StopSearch.nearbyBoards(gtfs, (float) LON, (float) LAT, wednesdayMorning, holidays)));
        List<String> holidayDates = HomeActivity.holidayDates;
        // Marking today a public holiday makes it take Sunday's timetable, so the Sunday-only line
        // shows instead.
        HomeActivity.holidayDates = Collections.singletonList("261216");
        try {
            assertEquals(Collections.singletonList("S 261216 10:00"),
                    arrivals(StopSearch.nearbyBoards(gtfs, (float) LON, (float) LAT, wednesdayMorning, holidays)));
        } finally {
            // A static shared by every test, so it is put back even when the assertion fails.
            HomeActivity.holidayDates = holidayDates;
        }
    }

    private static List<String> arrivals(List<StationBoard> boards) {
        List<String> arrivals = new ArrayList<>();
        for (StationBoard board : boards)
            for (Arrival arrival : board.arrivals)
                arrivals.add(arrival.line + " " + new SimpleDateFormat("yyMMdd HH:mm").format(arrival.time));
        return arrivals;
    }
}
