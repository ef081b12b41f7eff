/*
 * Static helpers that turn a route-data response into station boards, build the request URL, parse
 * colors and reverse-geocode a location off the main thread. buildStationBoards is the main path:
 * each stop's trip times become arrivals, stale ones are dropped, the rest are sorted, and
 * refreshArrivals rebuilds the board's per-line map from that sorted list. Dates in both
 * directions use the pattern yyyy-MM-dd'T'HH:mm:ss in the US locale.
 */
package com.drarenor.transitworld.main.service;

import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.common.collect.Multimap;
import com.drarenor.transitworld.main.ApiKeyGenerator;
import com.drarenor.transitworld.main.data.board.Arrival;
import com.drarenor.transitworld.main.data.board.StationBoard;
import com.drarenor.transitworld.main.data.service.model.RouteData;
import com.drarenor.transitworld.main.data.service.model.RouteStop;
import com.drarenor.transitworld.main.data.service.model.RouteTrips;
import com.drarenor.transitworld.main.data.service.model.TripTimes;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TransitUtils {
    /**
     * A new SimpleDateFormat per call keeps one formatter, which is not thread-safe, from being
     * shared between threads.
     */
    private static DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }

    private static Date parseDate(String date) {
        try {
            return getDateFormat().parse(date);

        } catch (ParseException e) {
            // Unparseable text yields null, which callers treat as no time: in buildStationBoards
            // a null real time keeps the arrival.
            return null;
        }
    }

    public static synchronized String formatDate(Date date) {
        return getDateFormat().format(date);
    }

    public static String buildUrl(String mainURL, double latitude, double longitude, Date when) {
        // A longitude of exactly 0.0 is sent as 0.0001; every other value is passed through
        // unchanged.
        if (longitude == 0.0) {
            longitude = 0.0001;
        }
        // The key is generated from the same latitude, longitude and formatted time that appear in
        // the query, and the city parameter is fixed to melbourne.
        return (mainURL + "lat=" + String.valueOf(latitude) + "&lon=" + String.valueOf(longitude) + "&time=" + formatDate(when)
                + "&key=" + ApiKeyGenerator.generate(latitude, longitude, formatDate(when)) + "&city=" + "melbourne");
    }

    public static int parseColor(String colorString) {
        try {
            // Color strings the platform parser rejects fall back to black instead of throwing.
            return Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }

    private static String reverseGeocode(Geocoder geocoder, double latitude, double longitude) {
        List<Address> addresses;
        String reverseGeocodedLocation = "";

        try {
            // Only one result is requested and only its first address line is returned; any
            // exception is printed and leaves the empty string.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);

            if (addresses != null) {
                Address address = addresses.get(0);
                if (address.getMaxAddressLineIndex() >= 0) {
                    reverseGeocodedLocation = address.getAddressLine(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reverseGeocodedLocation;
    }

    /**
     * Delete stored arrivals and replaces them with updated ones
     * @param board StationBoard to refresh
     */
    public static void refreshArrivals(StationBoard board){
        List<Arrival> arrivals = board.arrivals;

        // Keys are copied to an array first so entries can be removed without iterating the live
        // key set while it changes.
        Object[] keys = board.directedArrivals.keySet().toArray();
        for(int i = 0; i < keys.length; i++)
            board.directedArrivals.removeAll(keys[i]);

        Multimap<String, Arrival> directedArrivals = board.directedArrivals;
        // Because the arrivals are sorted beforehand, the arrival kept for a line and destination
        // is the first of them in sorted order; two arrivals on one line to the same destination
        // keep only the first.
        for(int i = 0; i < arrivals.size(); i++){
            Arrival arrival = arrivals.get(i);
            String key = arrival.line;
            // get never returns null, so every line is added, with only its first arrival for each
            // destination.
            if(directedArrivals.get(key) != null && !containsDestination(directedArrivals.get(key), arrival.destination)){
                directedArrivals.put(key, arrival);
            }
        }
    }

    private static boolean containsDestination(Collection<Arrival> arrivals, String destinationToMatch) {
        for(Arrival arrival : arrivals){
            if(arrival.destination.equals(destinationToMatch))
                return true;
        }
        return false;
    }

    public interface AddressCallback {
        void onAddressResolved(String address);
    }

    public static class GeocodeTask extends AsyncTask<Void,Void,String> {

        Geocoder geocoder;
        double latitude;
        double longitude;
        private AddressCallback callback = null;

        public GeocodeTask(Geocoder geocoder, double latitude, double longitude, AddressCallback callback) {
            this.geocoder = geocoder;
            this.latitude = latitude;
            this.longitude = longitude;
            this.callback = callback;
        }

        /**
         * Any exception becomes an empty string so onPostExecute still receives a value.
         */
        protected String geocode(Void... params) {
            try {
                return reverseGeocode(geocoder,latitude,longitude);
            } catch (Exception e) {
                return "";
            }

        }

        protected void deliverResult(String value) {
            callback.onAddressResolved(value);
        }

        /**
         * Runs on the AsyncTask background thread; its result goes to onPostExecute, which runs on
         * the main thread and hands it to the callback.
         */
        @Override
        protected String doInBackground(Void... params) {
            return geocode(params);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }
    }

    public static ArrayList<StationBoard> buildStationBoards(RouteData result, Date now){
        ArrayList<StationBoard> boards = new ArrayList<>();
        // A response with no route trips gives an empty list.
        if(result.getRouteTrips() != null){
            for(RouteTrips routeTrips: result.getRouteTrips()){
                RouteStop routeStop = routeTrips.getStop();

                // Each route stop becomes a board; its id is turned into a string by concatenating
                // it with an empty string.
                StationBoard board = StationBoard.create("",routeStop.getName(),routeStop.getId()+"","", routeStop.getLatitude(), routeStop.getLongitude(), true);
                List<Arrival> newArrivals = new ArrayList<>();

                for(TripTimes tripTimes: routeTrips.getTrips().getTimes()){
                    Date date =parseDate(tripTimes.getScheduledTime());
                    Date dateRealTime = parseDate(tripTimes.getRealTime());
                    // Arrivals whose real-time estimate is already before now are dropped; the
                    // scheduled time is not checked, so an arrival without a parseable real time
                    // is kept.
                    if(dateRealTime != null && dateRealTime.before(now))
                        continue;
                    Arrival arrival = new Arrival(date, dateRealTime, tripTimes.getLine(), tripTimes.getDestination(),
                            tripTimes.getPlatform(), tripTimes.getColor(), tripTimes.getTripId());
                    newArrivals.add(arrival);
                }

                // Stops left with no arrivals are omitted, and the sort must come before
                // refreshArrivals, which keeps the first arrival per line and destination.
                if(newArrivals.size()>0){
                    board.arrivals.addAll(newArrivals);
                    board.hasArrivals = true;
                    Collections.sort(board.arrivals);
                    TransitUtils.refreshArrivals(board);
                    boards.add(board);
                }
            }
        }
        return boards;
    }

}
