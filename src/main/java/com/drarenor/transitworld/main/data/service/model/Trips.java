/*
 * Wraps the list of calls found under a stop's times key.
 */
package com.drarenor.transitworld.main.data.service.model;

import java.util.List;

public class Trips {
    private List<TripTimes> times;

    public List<TripTimes> getTimes() {
        return times;
    }
}
