package com.welbelia.geo2timezone.quadtree;

import java.util.ArrayList;

/**
 * One outer ring; the edge from the last point back to the first closes it.
 */
public class GeoPolygon {
    public ArrayList<GeoPoint> Points;

    public GeoPolygon(ArrayList<GeoPoint> points) {
        Points = points;
    }
}
