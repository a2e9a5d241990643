package com.welbelia.geo2timezone.quadtree;

/**
 * A rectangle in degrees; the default one is the whole world, the root cell of the quadtree.
 */
public class GeoRect {
    public double MinX = -180.0;
    public double MinY = -90.0;
    public double MaxX = 180.0;
    public double MaxY = 90.0;

    public GeoRect() {
    }
}
