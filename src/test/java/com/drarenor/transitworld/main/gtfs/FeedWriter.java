/*
 * Builds test feeds in memory and serialises them into the single file GtfsReader reads. stop and
 * calendar return list positions that sequences and routes then use as ids, so add stops and
 * calendars before the routes that name them, then call write or open. write lays out a header, a
 * table of record gaps, the calendar, route and stop records in that order, and last each stop's
 * position quantised to 16 bits within the feed's bounding box.
 */
package com.drarenor.transitworld.main.gtfs;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Writes a feed in the layout that GtfsReader reads: one branch a sequence, one timetable a branch. */
public class FeedWriter {
    /**
     * Bits 0 to 6 all set: every day of the week.
     */
    public static final int EVERY_DAY = 0x7F;
    /** Flinders Street, the place that stops are set around. */
    public static final double LAT = -37.8183, LON = 144.9671;
    /**
     * Equator circumference over 360: about 111,320 m a degree.
     */
    private static final double METRES_PER_DEGREE = 4.0075e7 / 360;

    private final List<String> stopNames = new ArrayList<>();
    /** Each stop's tile x and y, as GtfsReader.lonToTileX and latToTileY give them. */
    private final List<float[]> places = new ArrayList<>();
    private final List<int[]> calendars = new ArrayList<>();
    private final List<Object[]> routes = new ArrayList<>();

    /** Adds a stop the given metres north and east of LAT, LON and returns its index. */
    public int stop(String name, double north, double east) {
        stopNames.add(name);
        // East offsets are divided by cos(latitude), since a degree of longitude shrinks away from
        // the equator: at -37.8183, 100 m east is 100 / 111,320 / 0.790, about 0.00114 degrees.
        places.add(new float[]{GtfsReader.lonToTileX((float) (LON + east / METRES_PER_DEGREE / Math.cos(Math.toRadians(LAT)))),
                GtfsReader.latToTileY((float) (LAT + north / METRES_PER_DEGREE))});
        return stopNames.size() - 1;
    }

    /** Adds a calendar (bit 0 Sunday to bit 6 Saturday) with exception dates (yyMMdd); returns its id. */
    public int calendar(int days, String... exceptions) {
        int[] calendar = new int[exceptions.length + 1];
        calendar[0] = days;
        for (int i = 0; i < exceptions.length; i++)
            calendar[i + 1] = ServiceCalendar.parseDate(exceptions[i]) / 1440;
        calendars.add(calendar);
        return calendars.size() - 1;
    }

    /** Stops `gap` minutes apart, served on a calendar by trips that leave the first at the given minutes. */
    public static int[][] sequence(int[] stops, int calendar, int gap, int... times) {
        // Packs the sequence as three rows: stop indices, {calendar, gap}, and departure minutes.
        return new int[][]{stops, {calendar, gap}, times};
    }

    public FeedWriter route(int type, String name, String longName, int[][]... sequences) {
        routes.add(new Object[]{type, name, longName, sequences});
        return this;
    }

    /** Writes the feed where the app reads it and opens it. */
    public GtfsReader open() throws IOException {
        write();
        return new GtfsReader(RuntimeEnvironment.getApplication());
    }

    public void write() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The path RequestSigner.resolveFile builds for the extension ".gtfs.db".
        File file = new File(context.getExternalFilesDir("melbourne"), "melbourne.gtfs.db");
        List<byte[]> records = new ArrayList<>();
        for (int[] calendar : calendars) {
            Out out = new Out();
            // Calendar record: the day bits, two constant shorts of 1, the exception count and
            // each exception day as a short.
            out.writeByte(calendar[0]);
            out.writeShort(1);
            out.writeShort(1);
            out.varInt(calendar.length - 1);
            for (int i = 1; i < calendar.length; i++)
                out.writeShort(calendar[i]);
            records.add(out.bytes());
        }
        for (int r = 0; r < routes.size(); r++) {
            Object[] route = routes.get(r);
            int[][][] sequences = (int[][][]) route[3];
            Out out = new Out();
            out.writeByte((Integer) route[0]);
            // A byte that differs per route: 0, 60, 120 and so on.
            out.writeByte(r * 60);
            out.varInt(0);
            out.string((String) route[1]);
            out.string((String) route[2]);
            // All sequences' stop lists come first, each as a count then stop indices; the
            // timetables follow in the same order.
            out.varInt(sequences.length);
            for (int[][] sequence : sequences) {
                out.varInt(sequence[0].length);
                for (int stop : sequence[0])
                    out.writeShort(stop);
            }
            for (int[][] sequence : sequences) {
                out.varInt(1);
                out.varInt(1 << 1);
                // One gap byte per hop, so n stops give n - 1 bytes.
                for (int i = 1; i < sequence[0].length; i++)
                    out.writeByte(sequence[1][1]);
                out.writeByte(1);
                out.varInt(sequence[1][0]);
                out.varInt(sequence[2].length);
                for (int i = 0; i < sequence[2].length; i++)
                    out.varInt(sequence[2][i] - (i == 0 ? 0 : sequence[2][i - 1]));
            }
            records.add(out.bytes());
        }
        for (int s = 0; s < stopNames.size(); s++) {
            // Sorted, duplicate-free ids of the routes that call at this stop, written after a
            // count shifted left by one and as gaps from the previous id.
            TreeSet<Integer> served = new TreeSet<>();
            for (int r = 0; r < routes.size(); r++)
                for (int[][] sequence : (int[][][]) routes.get(r)[3])
                    for (int stop : sequence[0])
                        if (stop == s)
                            served.add(r);
            Out out = new Out();
            out.string(stopNames.get(s));
            out.varInt(served.size() << 1);
            int last = 0;
            for (int route : served) {
                out.varInt(route - last);
                last = route;
            }
            records.add(out.bytes());
        }

        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] place : places) {
            minX = Math.min(minX, place[0]);
            maxX = Math.max(maxX, place[0]);
            minY = Math.min(minY, place[1]);
            maxY = Math.max(maxY, place[1]);
        }
        // Maps the larger side of the bounding box onto 0 to 65535, keeping the aspect; it needs
        // at least two stops at different places, else the scale is infinite.
        float scale = 65535.0f / Math.max(maxX - minX, maxY - minY);

        Out head = new Out();
        head.writeByte(1);
        head.writeInt(0);
        head.string("test feed");
        head.writeFloat(minX);
        head.writeFloat(maxX);
        head.writeFloat(minY);
        head.writeFloat(maxY);
        head.varInt(0);
        head.writeShort(calendars.size());
        head.writeShort(routes.size());
        head.writeShort(stopNames.size());
        Out gaps = new Out();
        int bodyLength = 0;
        for (int i = 0; i < records.size(); i++) {
            // Each entry is the length of the record before it, 0 for the first, so a record
            // starts at start plus the sum of gaps up to it.
            gaps.varInt(i == 0 ? 0 : records.get(i - 1).length);
            bodyLength += records.get(i).length;
        }
        // The offset of the first record: the header so far, the 20 bytes of the five ints written
        // next, and the gap table.
        int start = head.size() + 20 + gaps.size();
        head.writeInt(start);
        head.writeInt(start + bodyLength);
        for (int i = 0; i < 3; i++)
            head.writeInt(0);
        head.write(gaps.bytes());
        for (byte[] record : records)
            head.write(record);
        for (float[] place : places) {
            // Shifts 0..65535 into the signed short range: 0 becomes -32768, 65535 becomes 32767.
            head.writeShort(Math.round((place[0] - minX) * scale) - 32768);
            head.writeShort(Math.round((place[1] - minY) * scale) - 32768);
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(head.bytes());
        }
    }

    private static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        /**
         * Seven bits a byte, low group first, high bit set when more follow: 300 becomes 0xAC
         * 0x02.
         */
        void varInt(int n) throws IOException {
            while (n > 127) {
                writeByte(128 | (n & 127));
                n >>>= 7;
            }
            writeByte(n);
        }

        void string(String s) throws IOException {
            byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
            // A single length byte, so a name's UTF-8 form must stay under 256 bytes.
            writeByte(utf8.length);
            write(utf8);
        }
    }
}
