package com.drarenor.transitworld.main.gtfs;

public class Stop implements Comparable {

    private GtfsReader reader;
    private short index;
    private String name;

    private float latitude;

    private float longitude;

    private boolean reversed;

    private double distance;

    private short[] routeIds;

    private String[] routeNames;

    private int[] routeColors;

    Stop(GtfsReader reader, short index) {
        this.reader = reader;
        this.index = index;

        reader.seekStop(index);
        this.name = reader.readString();
    }

    @Override
    public int compareTo(Object another) {
        return compareByDistance((Stop) another);
    }

    /**
     * Maps a short read as a signed 16-bit value back to 0..65535, e.g. -1 becomes 65535;
     * non-negative inputs pass through.
     */
    static int toUnsigned(int signed) {
        return signed < 0 ? signed + (1<<16) : signed;
    }

    // Names are front-coded: a leading char below 0x20 gives the length of the prefix shared with the previous name.
    void fillNames(Stop[] stops) {
        // A stop whose name is absent or front-coded must have its full name rebuilt from the
        // nearest earlier stop whose name starts with a printable char.
        if (name == null || name.charAt(0) < 0x20) {
            for (int i = toUnsigned(index) - 1; i >= 0; i--) {
                // Earlier stops are created on demand so the backward scan can reach a complete
                // name.
                if (stops[i] == null) stops[i] = new Stop(reader, (short) i);
                if (stops[i].name != null && stops[i].name.charAt(0) >= 0x20) {
                    String fullName = stops[i].name;
                    // Every stop between the complete one and this one is rewritten in order, so
                    // each suffix applies to the name built just before it.
                    for (int j = i + 1; j <= toUnsigned(index); j++) {
                        String suffix = stops[j].name;
                        if (suffix != null) fullName = fullName.substring(0, suffix.charAt(0)) + suffix.substring(1);
                        stops[j].name = fullName;
                    }
                    // Only the nearest complete name is used; if none is found, names stay as
                    // read.
                    break;
                }
            }
        }
    }


    public short getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    short[] getRouteIds() {
        // Ids are decoded lazily on first use and cached.
        if (routeIds == null) {
            readRouteIds(true);
        }
        return routeIds;
    }

    public String[] getRouteNames() {
        return routeNames;
    }

    public int[] getRouteColors() {
        return routeColors;
    }

    /**
     * Fills route names and colors in parallel with the returned routes, so all three arrays share one
     * index.
     */
    public Route[] loadRoutes() {
        getRouteIds();
        Route[] result = new Route[routeIds.length];
        routeNames = new String[routeIds.length];
        routeColors = new int[routeIds.length];
        for(int i = 0; i < result.length; i++) {
            result[i] = reader.getRoute(routeIds[i]);
            routeNames[i] = result[i].getName();
            routeColors[i] = result[i].getColor();
        }
        return result;
    }

    // The low bit of the header is a flag, the remaining bits the count; ids are delta-encoded.
    private void readRouteIds(boolean accept) {
        reader.seekStop(index);
        // The name string comes first in the record and must be skipped before the id list.
        reader.skipString();
        if (accept) {
            int n = reader.readVarInt();
            reversed = (n & 1) != 0;
            // Example: header 7 gives reversed = true and 3 ids.
            routeIds = new short[n >> 1];
            short routeId = 0;
            for(int i = 0; i < routeIds.length; i++) {
                // Each varint is added to the running id, so deltas 4, 2, 5 give ids 4, 6, 11.
                routeId += reader.readVarInt();
                routeIds[i] = routeId;
            }
        }
    }

    public int compareByDistance(Stop o) {
        return Double.compare(distance, o.distance);
    }

}
