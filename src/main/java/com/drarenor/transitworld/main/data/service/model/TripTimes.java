/*
 * Carries one call exactly as the service sends it, every value a string; parsing times and colour
 * is left to whatever builds arrivals from it.
 */
package com.drarenor.transitworld.main.data.service.model;

/** One trip's call at a stop; times are yyyy-MM-dd'T'HH:mm:ss, colour as Color.parseColor takes it. */
public class TripTimes {
    private String scheduledTime;
    /**
     * May be empty, as in TransitUtilsTest, where the arrival then sorts by scheduled time.
     */
    private String realTime;
    private String line;
    private String destination;
    private String platform;
    private String color;
    private String tripId;

    public String getScheduledTime() {
        return scheduledTime;
    }

    public String getRealTime() {
        return realTime;
    }

    public String getLine() {
        return line;
    }

    public String getDestination() {
        return destination;
    }

    public String getPlatform() {
        return platform;
    }

    public String getColor() {
        return color;
    }

    public String getTripId() {
        return tripId;
    }
}
