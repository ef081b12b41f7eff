/*
 * Holds one arrival at a stop and orders arrivals by when they are expected: the real-time
 * estimate where present, else the timetable time.
 */
package com.drarenor.transitworld.main.data.board;

import com.drarenor.transitworld.main.service.TransitUtils;

import java.util.Date;

public class Arrival implements Comparable<Arrival> {
    public Date time;
    /**
     * Null when no real-time estimate is known, as the first constructor leaves it.
     */
    public Date realTime;
    public String line;
    public String destination;
    public String platform;
    public int color;
    public String tripId;

    public Arrival(Date time, String line, String destination, int color) {
        this.time = time;
        this.line = line;
        this.destination = destination;
        this.color = color;
    }

    public Arrival(Date time, Date realTime, String line, String destination, String platform, String color, String tripId) {
        // The colour string goes through TransitUtils.parseColor; TransitUtilsTest expects an
        // unparseable one to give black.
        this(time, line, destination, TransitUtils.parseColor(color));
        this.realTime = realTime;
        this.platform = platform;
        this.tripId = tripId;
    }

    /** Arrivals are ordered by their real time where it is known, else by the timetable. */
    @Override
    public int compareTo(Arrival other) {
        // Needs a non-null expected date on both sides.
        return expected().compareTo(other.expected());
    }

    private Date expected() {
        return realTime != null ? realTime : time;
    }
}
