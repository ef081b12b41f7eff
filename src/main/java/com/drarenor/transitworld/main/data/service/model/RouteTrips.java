/*
 * Pairs one stop of the real-time answer with the trips calling there.
 */
package com.drarenor.transitworld.main.data.service.model;

public class RouteTrips {
    private RouteStop stop;
    private Trips trips;

    public RouteStop getStop() {
        return stop;
    }

    public Trips getTrips() {
        return trips;
    }
}
