/*
 * Builds station boards from the offline feed: nearbyBoards gathers upcoming departures at the
 * closest stops, stopsAround lists every stop with its distance, and offlineDepartures summarizes
 * each route. All three work through a GtfsReader and so share its file cursor.
 */
package com.drarenor.transitworld.main.gtfs;

import com.drarenor.transitworld.main.HomeActivity;
import com.drarenor.transitworld.main.RequestSigner;
import com.drarenor.transitworld.main.data.board.Arrival;
import com.drarenor.transitworld.main.data.board.StationBoard;
import com.drarenor.transitworld.main.storage.OfflineDeparture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StopSearch {
    /**
     * x is passed on as longitude and y as latitude. Looks at up to 10 stops within 1000 meters,
     * nearest first, and returns at most 5 boards, leaving out stops with no arrivals.
     */
    public static ArrayList<StationBoard> nearbyBoards(GtfsReader gtfs, float x, float y, int minutesSinceMidnight, List<String> holidays) {
        List<Edge> stopList = gtfs.nearestStops(x, y, 10, 1000);

        ArrayList<StationBoard> boards = new ArrayList<>();
        int boardCount = 0;

        for (Edge edge : stopList) {
            Stop stop = gtfs.getStop(edge.getStopId());

            RequestSigner.log("GtfsUtils", "Stop Name :"+stop.getName());
            StationBoard stationBoard = StationBoard.create("" + stop.getIndex(), stop.getName(),
                    "" + edge.getWeight(), "", stop.getLatitude(),
                    stop.getLongitude(), false);


            List<Arrival> arrivals = new ArrayList<>();

            for (Route route : stop.loadRoutes()) {
                int offset = 0;
                Journey.JourneyList journeys = route.getDepartures(stop, null, minutesSinceMidnight, true);

                // With no departures even into the next day, the search repeats on a substitute
                // date from holidays, and offset holds the days to add back so times show on the
                // real date; next-day journeys are requested again only when no shift happened.
                if (journeys.size() == 0) {
                    int searchMinutes = adjustedTime(minutesSinceMidnight, holidays);
                    // Both times share the time of day, so the division gives whole days.
                    offset = (minutesSinceMidnight - searchMinutes) / 1440;
                    boolean moreJourneys = offset == 0;
                    journeys = route.getDepartures(stop, null, searchMinutes, moreJourneys);
                }

                for (Journey journey : journeys) {
                    arrivals.add(new Arrival(ServiceCalendar.toDate(journey.getTime() + offset * 1440),
                            route.getName(), journey.getStop().getName(), route.getColor()));
                }
            }

            Collections.sort(arrivals);


            stationBoard.names = stop.getRouteNames();
            if (arrivals.size() > 0) {
                boardCount++;
                // Only the first 40 arrivals after sorting are kept.
                if (arrivals.size() > 40)
                    arrivals = new ArrayList<>(arrivals.subList(0, 40));
                stationBoard.arrivals.clear();
                stationBoard.arrivals.addAll(arrivals);
                stationBoard.prepare();
                stationBoard.complete = false;
                boards.add(stationBoard);
            }
            if (boardCount >= 5)
                break;

        }

        return boards;
    }

    /**
     * dayOfWeek is Calendar's 1..7, forced to 1 when the date as a yymmdd string is in
     * HomeActivity.holidayDates; holidays entry dayOfWeek - 1 is parsed as yyMMdd and keeps the
     * time of day, e.g. dayOfWeek 3 uses holidays.get(2). A list shorter than dayOfWeek leaves the
     * time unchanged.
     */
    private static int adjustedTime(int minutesSinceMidnight, List<String> holidays) {
        int searchMinutes;
        int date = ServiceCalendar.toDateInt(minutesSinceMidnight);
        int dayOfWeek = ServiceCalendar.dayOfWeek(minutesSinceMidnight);
        if (HomeActivity.holidayDates.contains("" + date))
            dayOfWeek = 1;
        if (holidays.size() >= dayOfWeek) {
            searchMinutes = ServiceCalendar.parseDate(holidays.get(dayOfWeek - 1));
            searchMinutes = searchMinutes + minutesSinceMidnight%1440;
        } else
            searchMinutes = minutesSinceMidnight;
        return searchMinutes;
    }


    public static ArrayList<StationBoard> stopsAround(GtfsReader gtfs, float x, float y){


        // Arguments go longitude first, as x is here.
        gtfs.updateDistances(x, y);
        // Sorted with Stop's own ordering after the distances are refreshed.
        Stop[] allStops = gtfs.loadStops();
        Arrays.sort(allStops);

        ArrayList<StationBoard> boards = new ArrayList<>();
        for(Stop stop : allStops){
        StationBoard stationBoard = StationBoard.create("" + stop.getIndex(), stop.getName(),
                "" + stop.getDistance(), "", stop.getLatitude(),
                stop.getLongitude(), stop.getRouteNames(), stop.getRouteColors());
            boards.add(stationBoard);
        }

        return boards;
    }

    /**
     * One entry per route; getLongName may seek and re-read the route record, and the color is
     * passed as the decimal string of its int.
     */
    public static ArrayList<OfflineDeparture> offlineDepartures(GtfsReader reader){
        ArrayList<OfflineDeparture> offlineDepartures = new ArrayList<>();
        Route[] routes = reader.loadRoutes();

        for(Route route : routes) {
            offlineDepartures.add(new OfflineDeparture(route.getRouteIndex(), route.getType(), "" + route.getColor(), route.getName(), route.getLongName(), ""));
        }
        return  offlineDepartures;
    }
}
