/*
 * Decodes one route record and answers schedule questions about it. The constructor reads only the
 * record header from the reader's current position; load later seeks back to the same record,
 * reads past that header to the stop sequences and their branches of timed trips, and caches them.
 * getStopGroups aligns all sequences into ordered groups of same-named stops, while getDepartures
 * uses buildDepartures to list sorted journeys between two stops for a day, checking each branch's
 * service calendars.
 */
package com.drarenor.transitworld.main.gtfs;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Route implements Comparable {
    private short routeIndex;
    private byte type;
    private String headsign;
    /**
     * Filled by load; each Sequence's branches stay null until events are loaded.
     */
    private Sequence[] sequences;

    private GtfsReader reader;
    private int color;
    private String name;
    private String longName;

    /**
     * Orders by route index; the cast means only Route arguments are accepted.
     */
    @Override
    public int compareTo(Object another) {
        return compareIndex((Route)another);
    }

    /**
     * Must run right after the reader is positioned at this route's record. Example: hue byte 85
     * gives 85 * 360 / 255 = 120 degrees. Headsign index 0 means none, otherwise it is 1-based
     * into names.
     */
    Route(GtfsReader reader, short routeIndex, String[] names) {
        this.reader = reader;
        this.routeIndex = routeIndex;
        type = reader.readByte();
        float hue = (float) reader.readSmallInt() * 360 / 255;
        color = Color.HSVToColor(new float[] {hue, 1.0f, 0.6f});
        int headsignIndex = reader.readVarInt();
        if (headsignIndex != 0)
            headsign = names[headsignIndex - 1];
        else
            headsign = null;
        name = reader.readString();
        longName = reader.readString();
    }

    public short getRouteIndex() {
        return routeIndex;
    }
    public byte getType() {
        return type;
    }
    public int getColor() {
        return color;
    }
    public String getName() {
        return name;
    }

    public String getLongName() {
        if (longName == null) { // only load if necessary
            load(true, false, false);
        }
        return longName;
    }

    /**
     * Each group holds stops sharing the name of the group's first stop; the first sequence seeds
     * one group per stop and each later sequence is merged in turn.
     */
    public List<List<Stop>> getStopGroups() {
        if (sequences == null) {
            load(false, true, true);
        }

        List<List<Stop>> stopGroups = new ArrayList<>();


        int lastTrips = 0;
        int trips = 0;
        // Go through sequences till there is no sequence left 
        for (Sequence sequence : sequences) {
            trips = 0;
            // Calculate total number of trips on this sequence
            for (Branch branch : sequence.branches) {
                trips += branch.times.length;
            }
            // Check if this sequence is the first sequence
            if (stopGroups.isEmpty()){
                // Only the first sequence sets lastTrips; e.g. with 50 trips there, the first
                // later sequence with fewer than 10 trips ends the merge, even if sequences after
                // it have more.
                lastTrips = trips;
                // Add stops / [stations] in this sequence to empty stopGroups
                for (short stopIndex : sequence.stopSequence) {
                    List<Stop> splice = new ArrayList<>();
                    splice.add(reader.getStop(stopIndex));
                    stopGroups.add(splice);
                }
                // Move to next sequence
                continue;
            }

            // It is not first sequence; if it has fewer than 20% of the
            // first sequence's trips, stop and return the groups so far
            if (trips < lastTrips * 0.2f)
                return stopGroups;

            // Keep a reference to the current groups and their size
            List<List<Stop>> oldList = stopGroups;
            // oldList is the same list object as stopGroups, not a copy; the counting below
            // finishes before the merge changes it.
            int oldSize = oldList.size();

            // Save stops in current sequence into an array
            Stop[] currentStops = new Stop[sequence.stopSequence.length];
            for (int i = 0; i < currentStops.length; i++)
                currentStops[i] = reader.getStop(sequence.stopSequence[i]);

            // Matches with the existing groups, in forward and in reversed order
            int correlationBefore = 0;
            int correlationAfter = 0;

            // Count matches: forward in the first run, reversed in the second
            for (int run = 0; run < 2; run++) {
                int i = 0;
                int marker = 0;
                // Greedy in-order matching: a hit advances only the current stop, so repeated
                // names can match one group; a stop with no hit scans to the end of the groups, is
                // skipped, and the scan resumes just after the last matched group. Example: groups
                // A B C against current C B A count 1 forward and 3 reversed, so the stops are
                // reversed.
                while (i < currentStops.length) {
                    int resumeAt = marker;
                    while (marker < oldSize && i < currentStops.length) {
                        if (sameStopName(currentStops[run == 0 ? i : currentStops.length - 1 - i], oldList.get(marker))) {
                            resumeAt = marker + 1;
                            if (run == 0)
                                correlationBefore++;
                            else
                                correlationAfter++;
                            i++;
                        } else
                            marker++;
                    }
                    i++;
                    marker = resumeAt;
                }
            }

            //  Reverse current stops if they match better in reversed order
            if (correlationBefore < correlationAfter) {
                for (int i = 0; i < currentStops.length / 2; i++) {
                    Stop temp = currentStops[i];
                    currentStops[i] = currentStops[currentStops.length - 1 - i];
                    currentStops[currentStops.length - 1 - i] = temp;
                }
            }

            // Now merge the current stops into the existing groups
            for (int i = 0, insertIndex = 0; i < currentStops.length; i++) {
                int foundAt = -1;
                for (int j = insertIndex; j < stopGroups.size(); j++) {
                    if (sameStopName(currentStops[i], stopGroups.get(j))) {
                        foundAt = j;
                        break;
                    }
                }

                // Check if previous indices also match
                if (foundAt == -1) {
                    for (int j=insertIndex-1; j>=0; j--) {
                        if (sameStopName(currentStops[i], stopGroups.get(j))) {
                            foundAt = j;
                            break;
                        }
                    }
                }

                if (foundAt != -1) {
                    List<Stop> splice = stopGroups.get(foundAt);
                    if (!splice.contains(currentStops[i])) {
                        splice.add(currentStops[i]);
                    }
                    insertIndex = foundAt + 1;
                } else {
                    List<Stop> splice = new ArrayList<>();
                    splice.add(currentStops[i]);
                    stopGroups.add(Math.min(oldSize, insertIndex), splice);
                    insertIndex++;
                    oldSize++;
                }
            }
        }

        return stopGroups;
    }

    /**
     * Compares only with the group's first stop, using equals on the names.
     */
    private boolean sameStopName(Stop currentStop, List<Stop> stopGroup) {
        return currentStop.getName().equals(stopGroup.get(0).getName());
    }


    /**
     * The time argument is split into a day number and minutes within that day; e.g. 10 * 1440 +
     * 19 * 60 = 15540 gives day 10 and 1140 minutes. Any exception, including a route with no
     * sequences, yields an empty list.
     */
    public Journey.JourneyList getDepartures(Stop curStop, Stop nextStop, int minutesSinceMidnight, boolean showTomorrow) {

        try {
            // Loads sequences and their branches on first use.
            if (sequences == null || sequences[0].branches == null)
                load(false, true, true);

            int dayNumber = minutesSinceMidnight / 1440;
            int todayMinutes = minutesSinceMidnight % 1440;

            Journey.JourneyList filteredJourneys = new Journey.JourneyList(minutesSinceMidnight);
            for (Journey journey : buildDepartures(curStop, nextStop, dayNumber))
                filteredJourneys.add(journey);

            // Tested before earlier departures are dropped, so the next-day branch below runs only
            // when the day has no departures at all.
            if (!filteredJourneys.isEmpty()) {
                while (!filteredJourneys.isEmpty() && filteredJourneys.get(0).getTime() < minutesSinceMidnight)
                    filteredJourneys.remove(0);
                // After 18:00 and with fewer than 40 left, next-day departures up to noon are
                // appended; in the example above the cutoff is 11 * 1440 + 720 = 16560. The break
                // depends on the list being sorted.
                if (showTomorrow && filteredJourneys.size() < 40 && todayMinutes > 18 * 60) {
                    int maxJourney = (dayNumber + 1) * 1440 + 12 * 60;
                    for (Journey journey : buildDepartures(curStop, nextStop, dayNumber + 1)) {
                        if (journey.getTime() > maxJourney)
                            break;
                        else
                            filteredJourneys.add(journey);
                    }
                }

            } else if (showTomorrow) {
                // Stops at the first next-day journey earlier than that day's start.
                int expectedStart = (dayNumber + 1) * 1440;
                for (Journey journey : buildDepartures(curStop, nextStop, dayNumber + 1)) {
                    if (journey.getTime() < expectedStart)
                        break;
                    else
                        filteredJourneys.add(journey);
                }
            }
            return filteredJourneys;
        } catch (Exception e) {
            return new Journey.JourneyList(minutesSinceMidnight);
        }
    }

    /**
     * Every occurrence of startStop in a sequence opens a segment that ends at nextStop, or at the
     * sequence's last stop when nextStop is null; each branch running on dayNumber then adds one
     * journey per start time. The end check comes first, so startStop as the last stop yields
     * nothing when nextStop is null, and a repeated start before the end keeps the latest
     * occurrence.
     */
    public Journey.JourneyList buildDepartures(Stop startStop, Stop nextStop, int dayNumber) {
        // Caches isRunningOn per calendar id for this call, since branches often share calendars.
        Map<Short, Boolean> calendarRunning = new HashMap<>();
        short fromId = startStop.getIndex();
        // Stays 0 and is not consulted when nextStop is null.
        short toId = 0;
        if (nextStop != null) {
            toId = nextStop.getIndex();
        }

        Journey.JourneyList journeyList = new Journey.JourneyList(dayNumber * 1440);
        for (Sequence sequence : sequences) {
            int length = sequence.stopSequence.length;

            int startIndex = -1;
            outer:
            for (int stopCounter = 0; stopCounter < length; stopCounter++) {
                short currentId = sequence.stopSequence[stopCounter];
                if (startIndex != -1 && (nextStop != null ? currentId == toId : stopCounter == length - 1)) {
                    for (Branch branch : sequence.branches) {
                        for (short calendarId : branch.calendarIds) {
                            Boolean running = calendarRunning.get(calendarId);
                            if (running == null) {
                                running = reader.getCalendar(calendarId).isRunningOn(dayNumber);
                                calendarRunning.put(calendarId, running);
                            }

                            if (running) {
                                for (short time : branch.times) {
                                    // The journey's time is dayNumber * 1440 plus the branch's
                                    // start time.
                                    journeyList.add(new Journey(reader, this, sequence.stopSequence, startIndex, stopCounter, dayNumber * 1440 + time, branch.deltas));
                                }
                            }
                        }
                    }
                    // Resetting lets a later occurrence of startStop in the same sequence open
                    // another segment.
                    startIndex = -1;
                    continue outer;
                }
                if (currentId == fromId)
                    startIndex = stopCounter;
            }
        }

        // getDepartures' early breaks rely on this order.
        Collections.sort(journeyList);
        return journeyList;
    }

    /**
     * Seeks to this route's record and re-reads the header fields in constructor order only to
     * advance the shared cursor. The long name is then read or, when sequences are wanted,
     * skipped; loadEvents has no effect without loadSequences.
     */
    private void load(boolean readLongName, boolean loadSequences, boolean loadEvents) {
        reader.seekRoute(routeIndex);

        reader.readByte();
        reader.readSmallInt();
        reader.readVarInt();
        reader.readString();
        if (readLongName) {
            longName = reader.readString();
        }

        if (loadSequences) {
            if (!readLongName)
                reader.skipString();

            // Varint sequence count, then per sequence a varint length and that many big-endian
            // short stop indices.
            sequences = new Sequence[reader.readVarInt()];
            for (int i = 0; i < sequences.length; i++) {
                short[] stopSequence = new short[reader.readVarInt()];
                for (int j = 0; j < stopSequence.length; j++)
                    stopSequence[j] = reader.readShort();
                sequences[i] = new Sequence(stopSequence);
            }

            // Per sequence: a varint branch count; per branch a flags varint (bit 0 sparse, the
            // remaining bits the number of calendar/time groups), its delta values, then those
            // groups.
            if (loadEvents) {
                for (int i = 0; i < sequences.length; i++) {
                    List<Branch> branches = new ArrayList<>();

                    int branchCount = reader.readVarInt();
                    Branch[] allBranches = new Branch[branchCount];
                    int stopCount = sequences[i].stopSequence.length;
                    short[] previousDeltas = null;
                    for (int j = 0; j < branchCount; j++) {
                        int flags = reader.readVarInt();
                        boolean sparse = (flags & 1) != 0;
                        // Sparse branches carry 2 * stopCount - 3 values instead of stopCount - 1;
                        // e.g. 3 stops give 3 values instead of 2.
                        int deltaCount = sparse ? stopCount * 2 - 3 : stopCount - 1;
                        short[] compressed = new short[deltaCount];
                        int pos;
                        for (pos = 0; pos < deltaCount; pos++) {
                            // Signed byte; 127 is an escape to which a varint is added, e.g. 127
                            // then 3 gives 130.
                            compressed[pos] = (short) reader.readByte();
                            if (compressed[pos] == 127)
                                compressed[pos] += reader.readVarInt();

                            // a value below -1 repeats that many deltas of the previous branch
                            if (compressed[pos] < -1) {
                                // Copies from the same positions of the previous branch in this
                                // sequence, so the first branch of a sequence cannot use this
                                // code; pos then skips the copied slots.
                                int count = -compressed[pos];
                                for (int l = 0; l < count; l++)
                                    compressed[pos + l] = previousDeltas[pos + l];
                                pos += count - 1;
                            }
                        }
                        // Keeps the raw per-segment values, not the running sums.
                        previousDeltas = compressed;
                        short[] deltas = new short[stopCount];
                        short delay = 0;
                        short[] sparseDeltas = sparse ? new short[pos] : compressed;
                        // deltas[0] stays 0 and later entries hold running sums; sparse data
                        // alternates the sums between deltas (even k) and sparseDeltas (odd k),
                        // e.g. with 3 stops k = 0 and 2 fill deltas[1] and deltas[2] and k = 1
                        // fills sparseDeltas[1].
                        for (short k = 0; k < deltaCount; k++) {
                            delay += compressed[k];
                            if (sparse) {
                                if (k % 2 == 0)
                                    deltas[k / 2 + 1] = delay;
                                else
                                    sparseDeltas[k / 2 + 1] = delay;
                            } else
                                deltas[k + 1] = delay;
                        }
                        if (sparse)
                            sparseDeltas[stopCount - 1] = deltas[stopCount - 1];
                        // Each group becomes its own Branch sharing this branch's raw values and
                        // sums but with its own calendars and times; times are gap-coded, so gaps
                        // 360, 30, 30 give 360, 390, 420.
                        for (int k = 0; k < flags >> 1; k++) {
                            short[] calendarIds = new short[reader.readSmallInt()];
                            for (int l = 0; l < calendarIds.length; l++)
                                calendarIds[l] = (short) reader.readVarInt();
                            short[] times = new short[reader.readVarInt()];
                            short time = 0;
                            for (int l = 0; l < times.length; l++) {
                                time += reader.readVarInt();
                                times[l] = time;
                            }
                            // Branch's second parameter is offsetsByStop, so the raw values go
                            // there and the sums into deltas.
                            branches.add(new Branch(calendarIds, compressed, deltas, times));
                        }
                    }

                    // Holds the groups of all branches of this sequence in read order.
                    sequences[i].branches = branches.toArray(new Branch[branches.size()]);
                }
            }
        }
    }

    private static class Sequence {
        private short[] stopSequence;
        private Branch[] branches;

        private Sequence(short[] stopSequence) {
            this.stopSequence = stopSequence;
        }
    }

    private static class Branch {
        private short[] calendarIds;
        private short[] deltas;
        private short[] times;
        private short[] offsetsByStop;

        public Branch(short[] calendarIds, short[] offsetsByStop, short[] deltas, short[] times) {
            this.calendarIds = calendarIds;
            this.deltas = deltas;
            this.times = times;
            this.offsetsByStop = offsetsByStop;
        }
    }

    /**
     * Subtracting two shorts cannot overflow an int.
     */
    public int compareIndex(Route other) {
        return routeIndex - other.routeIndex;
    }
}
