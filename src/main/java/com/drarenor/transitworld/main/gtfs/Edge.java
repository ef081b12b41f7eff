/*
 * Holds one weighted link to a stop identified by a short id; two edges are equal whenever their
 * stop ids match, whatever their weights, so a list lookup finds an edge by its target stop alone.
 */
package com.drarenor.transitworld.main.gtfs;

import java.text.DecimalFormat;

public class Edge {
    /**
     * Decimal formatter.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("##0.#");

    private float weight;

    private short stopId;


    Edge(short stopId, float weight) {
        this.stopId = stopId;
        this.weight = weight;
    }

    public short getStopId() {
        return stopId;
    }

    public float getWeight() {
        return weight;
    }

    void setWeight(float weight) {
        this.weight = weight;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Edge && ((Edge) o).stopId == this.stopId;
    }
}
