package com.drarenor.transitworld.main.gtfs;

import java.util.ArrayList;

public class Journey implements Comparable {

    private int baseTime = Integer.MIN_VALUE;

    public static class JourneyList extends ArrayList<Journey> {

        private int capacity;

        public JourneyList(int capacity) {
            super();
            this.capacity = capacity;
        }
    }

    private GtfsReader route;
    private short[] stopRefs;
    private int stopIndex;
    private int offset;
    private short[] offsets;
    private int index;
    private Route pattern;

    @Override
    public int compareTo(Object another) {
        return compareByTime((Journey) another);
    }

    Journey(GtfsReader route, Route pattern, short[] stopRefs, int index, int stopIndex, int offset, short[] offsets) {
        this.route = route;
        this.pattern = pattern;
        this.stopRefs = stopRefs;
        this.index = index;
        this.stopIndex = stopIndex;
        this.offset = offset;
        this.offsets = offsets;
    }


    public Stop getStopAt( int n) {
        return route.getStop(stopRefs[n]);
    }

    public Stop getStop() {
        return getStopAt(stopIndex);
    }

    public int getTimeAt(int n) {
        // An unset base time, Integer.MIN_VALUE, counts as 0, so times are relative to the journey
        // offset.
        return (baseTime == Integer.MIN_VALUE ? 0 : baseTime) + offset + offsets[n];
    }


    public int getTime() {
        return getTimeAt(index);
    }

    public int compareByTime(Journey b) {
        // Subtraction can overflow when the two times are far apart in value.
        return getTime() - b.getTime();
    }

}
