/*
 * Describes a trip over a shared stop sequence: stop references and per-stop time offsets are
 * arrays indexed by position, and startIndex and endIndex pick the boarding and alighting
 * positions. Stops are resolved through the reader on each call. Journeys sort by their time at
 * the start position.
 */
package com.drarenor.transitworld.main.gtfs;

import java.util.ArrayList;

public class Journey implements Comparable {

    private int baseTime = Integer.MIN_VALUE;

    public static class JourneyList extends ArrayList<Journey> {

        private int startTime;

        public JourneyList(int startTime) {
            super();
            this.startTime = startTime;
        }
    }

    private GtfsReader reader;
    private short[] stopRefs;
    private int endIndex;
    private int offset;
    private short[] offsets;
    private int startIndex;
    private Route pattern;

    @Override
    public int compareTo(Object another) {
        return compareByTime((Journey) another);
    }

    Journey(GtfsReader reader, Route pattern, short[] stopRefs, int startIndex, int endIndex, int offset, short[] offsets) {
        this.reader = reader;
        this.pattern = pattern;
        this.stopRefs = stopRefs;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.offset = offset;
        this.offsets = offsets;
    }


    public Stop getStopAt( int n) {
        return reader.getStop(stopRefs[n]);
    }

    public Stop getStop() {
        return getStopAt(endIndex);
    }

    public int getTimeAt(int n) {
        // Time at position n is base time plus the journey offset plus that stop's offset;
        // baseTime starts as Integer.MIN_VALUE, read as 0, so offset 600 and offsets[n] 120 give
        // 720.
        return (baseTime == Integer.MIN_VALUE ? 0 : baseTime) + offset + offsets[n];
    }


    public int getTime() {
        return getTimeAt(startIndex);
    }

    public int compareByTime(Journey b) {
        return getTime() - b.getTime();
    }

}
