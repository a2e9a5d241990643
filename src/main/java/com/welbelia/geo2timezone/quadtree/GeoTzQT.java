package com.welbelia.geo2timezone.quadtree;

import java.util.ArrayList;

/**
 * A quadtree entry: the index of a time zone id in tzIDs.bin (ID) and of one of its shapes in
 * tz_polygons.bin (ShapeID). TZID and Polygon are filled in later by the finder.
 */
public class GeoTzQT {
    public int ID;
    public int ShapeID;
    public String TZID;
    public ArrayList<GeoPoint> Polygon;

    public GeoTzQT() {
    }

    /**
     * Makes a new entry of the same kind; the quadtree uses its prototype this way.
     */
    public GeoTzQT Create(int id, int shapeID) {
        GeoTzQT q = new GeoTzQT();
        q.ID = id;
        q.ShapeID = shapeID;
        return q;
    }
}
