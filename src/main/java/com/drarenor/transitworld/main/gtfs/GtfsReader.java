/*
 * Reads a compact binary transit feed from one random-access file. The constructor parses a
 * header, a table of record offsets and every stop's packed coordinates, then builds and caches
 * all routes and stops. Route and ServiceCalendar decode their fields from this reader's single
 * shared cursor right after a seek, so a seek and the reads that follow must not be interleaved
 * with other reads. Positions exist in three forms: degrees, 0..1 Mercator tile units, and signed
 * 16-bit screen units over the feed's bounding box, which nearestStops and updateDistances compare
 * directly.
 */
package com.drarenor.transitworld.main.gtfs;

import android.content.Context;

import com.drarenor.transitworld.main.RequestSigner;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class GtfsReader {
    private float metersPerUnit;

    private Route[] routes;
    private Stop[] stops;
    /**
     * Absolute file positions of every calendar, route and stop record, in that order; the seek
     * helpers add the preceding counts to index into it.
     */
    private int[] offsets;
    /**
     * Interleaved x,y pairs, one pair per stop, stored as signed shorts offset by 32768 from the
     * bounding-box origin.
     */
    private short[] coords;
    private String[] names;
    private float minX, minY, scale;
    private RandomAccessFile file;
    private int timeBase, stopsOffset;
    private String extension;
    private int stopCount;
    private ServiceCalendar[] calendars;
    private String feedName;
    /**
     * Read window: buffer holds bufferLength bytes copied from file position bufferStart, and
     * bufferPos is the cursor relative to bufferStart, which may point outside the window after a
     * seek or skip.
     */
    private byte[] buffer = new byte[8192];
    private int bufferPos, bufferStart, bufferLength;

    public GtfsReader(Context context) {
        try {
            extension = ".gtfs";
            file = new RandomAccessFile(RequestSigner.resolveFile(context, extension + ".db"), "r");
            // The leading byte is read only to advance the cursor.
            readByte();
            timeBase = readInt();
            feedName = readString();
            float maxX, maxY;
            minX = readFloat();
            maxX = readFloat();
            minY = readFloat();
            maxY = readFloat();
            // The wider of the two spans maps onto 65535 units, so every stop fits a 16-bit value;
            // e.g. a span of 0.01 gives a scale of 6553500 units per tile unit.
            scale = 65535.0f / Math.max(maxX - minX, maxY - minY);
            // (1 - minY - maxY) * PI equals PI - 2*PI*midY, the form tileToLat inverts, so the
            // cosine is taken at the latitude of the box's vertical middle; dividing by scale
            // gives meters per screen unit.
            metersPerUnit = (float) (Math.cos(Math.atan(Math.sinh((1.0f - minY - maxY) * Math.PI))) * 4.0075e7 / scale);
            int nameCount = readVarInt();
            names = new String[nameCount];
            for (int i = 0; i < nameCount; i++)
                names[i] = readString();

            int calendarCount = readUnsignedShort();
            int routeCount = readUnsignedShort();
            stopCount = readUnsignedShort();

            calendars = new ServiceCalendar[calendarCount];
            routes = new Route[routeCount];
            stops = new Stop[stopCount];

            // offset is the base that the gaps below build on and stopsOffset is where the
            // coordinate pairs start; the next three ints are read only to advance the cursor.
            int offset = readInt();
            stopsOffset = readInt();
            readInt();
            readInt();
            readInt();

            // Offsets hold calendars first, then routes, then stops; each varint read is a
            // gap added to the previous absolute offset.
            offsets = new int[calendarCount + routeCount + stopCount];
            for (int i = 0; i < offsets.length; i++) {
                offset += readVarInt();
                offsets[i] = offset;
            }

            coords = new short[stopCount * 2];
            // seekTo only moves the cursor; the first readShort performs the file seek.
            seekTo(stopsOffset);
            for (int i = 0; i < coords.length; i++)
                coords[i] = readShort();

            // Both calls decode and cache every route and stop now, so later lookups are served
            // from the arrays.
            loadRoutes();
            loadStops();
        } catch (Exception e) {
            // The file is closed before the failure is reported.
            close();
            throw new IllegalStateException("Cannot read the feed", e);
        }
    }

    public void close() {
        try {
            file.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Route records follow the calendar entries in the offset table.
     */
    void seekRoute(int gtfsRouteId) {
        seekTo(offsets[calendars.length + gtfsRouteId]);
    }

    void seekStop(int stopId) {
        seekTo(offsets[calendars.length + routes.length + Stop.toUnsigned(stopId)]);
    }

    /**
     * Decoded on first request and cached; the seek and the constructor's reads run back to back
     * on the shared cursor.
     */
    public ServiceCalendar getCalendar(int calendarId) {
        if (calendars[calendarId] == null) {
            seekTo(offsets[calendarId]);
            calendars[calendarId] = new ServiceCalendar(this);
        }

        return calendars[calendarId];
    }

    /**
     * Creates and caches the stop on first use, filling its names and converting its stored tile
     * coordinates back to degrees.
     */
    public Stop getStop(int stopIndex) {
        int n = Stop.toUnsigned(stopIndex);
        if (stops[n] == null) {
            stops[n] = new Stop(this, (short) n);
            stops[n].fillNames(stops);
            stops[n].setLatitude(tileToLat(stopY((short) n)));
            stops[n].setLongitude(tileToLon(stopX((short) n)));
        }

        return stops[n];
    }

    /**
     * Returns a new array holding the cached Stop objects, after each has loaded its routes.
     */
    public Stop[] loadStops() {
        Stop[] stops = new Stop[this.stops.length];
        for (int i = 0, length = this.stops.length; i < length; i++) {
            stops[i] = getStop(i);
            stops[i].loadRoutes();
        }

        return stops;
    }

    public Route[] loadRoutes() {
        Route[] routes = new Route[this.routes.length];
        for (int i = 0, length = this.routes.length; i < length; i++) {
            routes[i] = getRoute(i);
        }

        return routes;
    }

    public Route getRoute(int routeId) {
        if (routes[routeId] != null)
            return routes[routeId];
        else {
            seekRoute(routeId);
            return routes[routeId] = new Route(this, (short) routeId, names);
        }
    }

    public float stopX(short n) {
        // Undoes the storage offset: stored -32768 gives minX and stored 32767 gives minX + 65535
        // / scale, the far edge of the wider span.
        return minX + ((float) coords[toUnsigned(n) * 2] + Short.MAX_VALUE + 1) / scale;
    }

    public float stopY(short n) {
        return minY + ((float) coords[toUnsigned(n) * 2 + 1] + Short.MAX_VALUE + 1) / scale;
    }

    /**
     * Maps longitude into the same signed space as the stored x values; the float result is not
     * clamped to short range.
     */
    public float lonToScreenX(float x) {
        return (lonToTileX(x) - minX) * scale - 32768.0f;
    }

    public float latToScreenY(float y) {
        return (latToTileY(y) - minY) * scale - 32768.0f;
    }

    public float metersToUnits(float meters) {
        return meters / metersPerUnit;
    }

    public float unitsToMeters(float units) {
        return units * metersPerUnit;
    }

    /**
     * Returns up to count stops, or all of them when count is 0, within maxDistance meters,
     * nearest first, with weights converted from units to meters at the end.
     */
    public List<Edge> nearestStops(float lon, float lat, int count, int maxDistance) {
        float maxDist = metersToUnits(maxDistance);
        float x = lonToScreenX(lon), y = latToScreenY(lat);
        List<Edge> nearest = new ArrayList<>(count);
        int c = coords.length / 2;
        for (int i = 0; i < c; i++) {
            float dist = distance(coords[i * 2], coords[i * 2 + 1], x, y, maxDist);
            if (dist < maxDist) {
                int dest = nearest.size();
                // Linear insertion before the first strictly larger weight, so equal distances
                // keep scan order; e.g. with count 2, weights [5, 9] plus 7 become [5, 7, 9] and
                // index 2 is then removed.
                for (int j = 0, nearestSize = nearest.size(); j < nearestSize; j++) {
                    Edge edge = nearest.get(j);
                    if (dist < edge.getWeight()) {
                        dest = j;
                        break;
                    }
                }
                nearest.add(dest, new Edge((short) i, dist));
                // When the list overflows, the farthest entry, which may be the new one, is dropped.
                if (count != 0 && nearest.size() > count)
                    nearest.remove(count);
            }
        }
        for (Edge edge : nearest)
            edge.setWeight(unitsToMeters(edge.getWeight()));
        return nearest;
    }

    /**
     * Sets each cached stop's distance in meters from the given point, or -1 when the lookup for
     * that stop throws.
     */
    public void updateDistances(float lon, float lat) {
        float x = lonToScreenX(lon), y = latToScreenY(lat);
        for (Stop stop : stops){
            try{
                float dist = distance(coords[stop.getIndex() * 2], coords[stop.getIndex() * 2 + 1], x, y, Float.MAX_VALUE);
                stop.setDistance(unitsToMeters(dist));
            } catch(Exception e){
                stop.setDistance(-1);
            }

        }
    }



    /**
     * Quick box test: if either axis gap reaches maxDist the result is Float.MAX_VALUE;
     * nearestStops still compares the full distance, so box corners outside the circle are
     * excluded too.
     */
    private static float distance(float x1, float y1, float x2, float y2, float maxDist) {
        float x = Math.abs(x1 - x2);
        if (x < maxDist) {
            float y = Math.abs(y1 - y2);
            if (y < maxDist)
                return (float) Math.sqrt(x * x + y * y);
        }
        return Float.MAX_VALUE;
    }

    /**
     * -180 maps to 0, 0 to 0.5 and 180 to 1.
     */
    public static float lonToTileX(float lon) {
        return (lon + 180) / 360;
    }

    /**
     * Mercator y with north at smaller values; latitude 0 gives log(0 + 1) = 0 and thus 0.5.
     */
    public static float latToTileY(float lat) {
        double rad = (float) (lat * 0.017453292519943295);
        return (float) ((1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2);
    }

    public static float tileToLon(float x) {
        return x * 360 - 180;
    }

    /**
     * Inverse of latToTileY: y = 0.5 gives sinh(0) = 0, so latitude 0.
     */
    public static float tileToLat(float y) {
        return (float) Math.toDegrees(Math.atan(Math.sinh(Math.PI - (2 * Math.PI) * y)));
    }

    /**
     * Refills only when the cursor leaves the window. At exactly the end, the file pointer already
     * sits there after the previous read, so no seek is needed; otherwise it seeks to the absolute
     * position. The initial all-zero state takes the no-seek path and reads from the file start.
     */
    public byte readByte() {
        if (!(bufferPos >= 0 && bufferPos < bufferLength)) {
            try {
                if (bufferPos != bufferLength)
                    file.seek(bufferStart + bufferPos);
                bufferStart += bufferPos;
                bufferPos = 0;
                bufferLength = file.read(buffer);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return buffer[bufferPos++];
    }

    private int readUnsignedByte() {
        return readByte() & 0xFF;
    }


    /**
     * Big-endian: bytes 0x01 0x02 give 258.
     */
    public short readShort() {
        return (short) ((readUnsignedByte() << 8) +
                (readUnsignedByte() << 0));
    }

    private int readUnsignedShort() {
        return (readUnsignedByte() << 8) +
                (readUnsignedByte() << 0);
    }

    private int readInt() {
        return (readUnsignedByte() << 24) +
                (readUnsignedByte() << 16) +
                (readUnsignedByte() << 8) +
                (readUnsignedByte() << 0);
    }

    private float readFloat() {
        return Float.intBitsToFloat(readInt());
    }


    /**
     * Little-endian base-128: each byte above 127 adds its low seven bits and the first byte below
     * 128 ends the value; e.g. 0x96 0x01 gives 22 + 1 * 128 = 150.
     */
    public int readVarInt() {
        int n = 0, shift = 0;
        int i;
        while ((i = readUnsignedByte()) > 127) {
            n += (i % 128) << shift;
            shift += 7;
        }
        return n + (i << shift);
    }

    /**
     * One unsigned length byte, so at most 255 UTF-8 bytes; length 0 returns null rather than an
     * empty string.
     */
    public String readString() {
        int length = readUnsignedByte();
        if (length == 0)
            return null;
        byte[] buffer = new byte[length];
        for (int i = 0; i < length; i++)
            buffer[i] = readByte();
        try {
            return new String(buffer, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only moves the cursor; readByte refills if it lands past the window.
     */
    public void skip(int count) {
        bufferPos += count;
    }

    public void skipString() {
        skip(readUnsignedByte());
    }

    /**
     * Converts the absolute position to a window-relative one, possibly negative, and leaves the
     * file untouched until the next read.
     */
    private void seekTo(int index) {
        bufferPos = index - bufferStart;
    }

    public int readSmallInt() {
        return readUnsignedByte();
    }

    /**
     * Maps negative shorts to 32768..65535, e.g. -1 becomes 65535, so up to 65536 stops can be
     * indexed.
     */
    private static final int toUnsigned(short s) {
        return s < 0 ? s + 65536 : s;
    }
}
