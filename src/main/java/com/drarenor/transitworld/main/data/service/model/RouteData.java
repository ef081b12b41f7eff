package com.drarenor.transitworld.main.data.service.model;

import java.util.List;

/** The real-time service's answer: the trips at each stop near the place asked for. */
public class RouteData {
    /**
     * The getter hands out this list itself, not a copy.
     */
    private List<RouteTrips> routeTrips;

    public List<RouteTrips> getRouteTrips() {
        return routeTrips;
    }
}
