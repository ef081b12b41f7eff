/*
 * Opens feeds written by FeedWriter through GtfsReader and checks Route: how its sequences merge
 * into one list of stop groups in line order, and which journeys getDepartures returns around
 * running days, calendar exceptions and the end of the day. times renders each journey as "yyMMdd
 * HH:mm stop" for comparison.
 */
package com.drarenor.transitworld.main.gtfs;

import static com.drarenor.transitworld.main.gtfs.FeedWriter.EVERY_DAY;
import static com.drarenor.transitworld.main.gtfs.FeedWriter.sequence;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    @Test
    public void sequencesMergeIntoStopGroupsInLineOrder() throws Exception {
        FeedWriter feed = new FeedWriter();
        int a = feed.stop("A", 0, 0), x = feed.stop("X", 0, 100), b = feed.stop("B", 0, 200), c = feed.stop("C", 0, 300);
        // A second set 10 m north with the same names, used by the return direction, so each group
        // should hold two stops.
        int a2 = feed.stop("A", 10, 0), x2 = feed.stop("X", 10, 100), b2 = feed.stop("B", 10, 200), c2 = feed.stop("C", 10, 300);
        int y = feed.stop("Y", 0, 400);
        int daily = feed.calendar(EVERY_DAY);
        GtfsReader gtfs = feed.route(5, "1", "A - C",
                sequence(new int[]{a, b, c}, daily, 2, 480, 490, 500, 510, 520, 530, 540, 550, 560, 570),
                // busy enough to merge: a new stop between A and B
                sequence(new int[]{a, x, b, c}, daily, 2, 485, 495),
                // the other direction, at the other side's stops
                sequence(new int[]{c2, b2, x2, a2}, daily, 2, 600, 610),
                // under a fifth of the first sequence's trips: left out
                sequence(new int[]{c, y}, daily, 2, 700)).open();

        List<String> groups = new ArrayList<>();
        for (List<Stop> group : gtfs.getRoute(0).getStopGroups())
            groups.add(group.get(0).getName() + group.size());
        // Y is left out, X sits between A and B, and each group holds two stops.
        assertEquals(Arrays.asList("A2", "X2", "B2", "C2"), groups);
    }

    @Test
    public void departuresFromOneStopTowardsAnotherOnRunningDays() throws Exception {
        GtfsReader gtfs = weekdayLine();
        Route route = gtfs.getRoute(0);
        Stop b = gtfs.getStop(1), c = gtfs.getStop(2);
        // Minutes at the start of that day; clock minutes are added to it below.
        int thursday = ServiceCalendar.parseDate("261217");

        // B is 5 minutes after A, so the 09:00 and 20:00 trips reach B at 09:05 and 20:05; a trip
        // at the asked minute itself is included, and the 07:05 one is already gone.
        assertEquals(Arrays.asList("261217 09:05 C", "261217 20:05 C"), times(route.getDepartures(b, c, thursday + 9 * 60 + 5, false)));
        // The line only runs from A towards C, so C to B has nothing.
        assertEquals(Collections.emptyList(), times(route.getDepartures(c, b, thursday + 8 * 60, false)));
        // after 18:00, tomorrow's until noon
        assertEquals(Arrays.asList("261217 20:05 C", "261218 07:05 C", "261218 09:05 C"),
                times(route.getDepartures(b, c, thursday + 19 * 60, true)));
    }

    @Test
    public void anExceptionDateFlipsTheWeekday() throws Exception {
        GtfsReader gtfs = weekdayLine();
        Route route = gtfs.getRoute(0);
        Stop b = gtfs.getStop(1), c = gtfs.getStop(2);

        // Asked from midnight: the Wednesday exception removes all service, the Saturday one adds
        // all three trips.
        assertEquals(Collections.emptyList(), times(route.getDepartures(b, c, ServiceCalendar.parseDate("261216"), false)));
        assertEquals(Arrays.asList("261219 07:05 C", "261219 09:05 C", "261219 20:05 C"),
                times(route.getDepartures(b, c, ServiceCalendar.parseDate("261219"), false)));
    }

    /**
     * Stops A, B, C; trips leave A at 07:00, 09:00 and 20:00, five minutes a stop, Monday to Friday
     * but Wednesday 16 December 2026, and on Saturday 19 December.
     */
    private static GtfsReader weekdayLine() throws Exception {
        FeedWriter feed = new FeedWriter();
        int a = feed.stop("A", 0, 0), b = feed.stop("B", 0, 100), c = feed.stop("C", 0, 200);
        // Bits 1 to 5, Monday to Friday with bit 0 Sunday; the two exception dates flip their
        // days.
        int weekdays = feed.calendar(0b0111110, "261216", "261219");
        // 420, 540 and 1200 are 07:00, 09:00 and 20:00.
        return feed.route(5, "1", "A - C", sequence(new int[]{a, b, c}, weekdays, 5, 420, 540, 1200)).open();
    }

    private static List<String> times(Journey.JourneyList journeys) {
        List<String> times = new ArrayList<>();
        for (Journey journey : journeys)
            times.add(new SimpleDateFormat("yyMMdd HH:mm").format(ServiceCalendar.toDate(journey.getTime())) + " " + journey.getStop().getName());
        return times;
    }
}
