/*
 * Holds one stored departure: a numeric mode id, a color string, a line name, a direction and a
 * stops text. The constructor maps the mode id to a type name once, and getIcon then maps that
 * name to a drawable, so the type string links the two lookups. The color is parsed on every
 * getColor call rather than stored as an int.
 */
package com.drarenor.transitworld.main.storage;

import com.drarenor.transitworld.melbourne.R;

public class OfflineDeparture {

    private int id;

    private String type;

    private byte typeId;

    private String color;

    private String name;

    private String direction;

    private String stops;

    public OfflineDeparture(int id, byte type, String color, String name, String direction, String stops) {
        this.id = id;
        this.typeId = type;
        // typeId must be assigned before this call, since typeFromId reads that field.
        this.type = typeFromId();
        this.color = color;
        this.name = name;
        this.direction = direction;
        this.stops = stops;
    }

    public OfflineDeparture() {
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getColor() {
        return StorageUtils.ColorParser.parseColor(color);
    }

    public String getName() {
        return name;
    }

    public String getDirection() {
        // A missing direction is returned as an empty string.
        return (direction == null) ? "" : direction;
    }

    @Override
    public String toString() {
        return "OfflineDeparture{" +
                "id=" + id +
                ", type=" + type +
                ", color=" + color +
                ", name='" + name + '\'' +
                ", dir='" + direction + '\'' +
                ", stops='" + stops + '\'' +
                '}';
    }

    public int getIcon() {
        // Names without a case, including Suburban, which typeFromId can produce, fall through to
        // the subway icon; Railway and Urban share the underground icon.
        switch(type) {
            case "Bus": return R.drawable.ic_bus;
            case "Funicular": return R.drawable.ic_funicular;
            case "Tram": return R.drawable.ic_tram;
            case "Taxi": return R.drawable.ic_taxi;
            case "Railway":
            case "Urban": return R.drawable.ic_underground;
            case "Flight": return R.drawable.ic_flight;
            case "Ferry": return R.drawable.ic_ferry;
            case "Subway": return R.drawable.ic_subway;
        }
        return R.drawable.ic_subway;
    }

    public String typeFromId(){

        // Ids are tested against ascending upper bounds, so each range starts at the previous
        // bound: 40 is not below 34 but is below 57, giving Ferry. As typeId is a signed byte,
        // negatives give Subway and 112 to 127 give Flight.
        if(typeId < 2){//SUBWAYS
            return "Subway";
        }else if(typeId < 9){//trams
            return "Tram";
        }else if(typeId < 18){//RAILWAYS
            return "Railway";
        }else if(typeId < 28){//SUBURBAN
            return "Suburban";
        }else if(typeId < 34){//URBAN public transports
            return "Urban";
        }else if(typeId < 57){//WATER public transports
            return "Ferry";
        }else if(typeId < 85){//bus Routes
            return "Bus";
        }else if(typeId < 99){//mountain funicles and carts
            return "Funicular";
        }else if(typeId < 112){//taxis
            return "Taxi";
        }else return "Flight";

    }
}
