/*
 * Holds one stop of the real-time answer, its id, name and coordinates, which Gson fills straight
 * into the private fields.
 */
package com.drarenor.transitworld.main.data.service.model;

public class RouteStop {
    private int id;
    private String name;
    private double latitude;
    private double longitude;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
