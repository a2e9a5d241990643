package com.welbelia.geo2timezone.quadtree;

/**
 * One piece of a time zone's area, as stored in tz_polygons.bin. Only the polygon is kept.
 */
public class TimeZoneShape {
    public GeoPolygon Polygon;

    public TimeZoneShape(int id, BoundingBox bounds, GeoPolygon polygon) {
        Polygon = polygon;
    }
}
