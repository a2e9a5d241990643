/*
 * A plain mutable position in degrees, longitude given before latitude.
 */
package com.welbelia.geo2timezone.quadtree;

public class GeoPoint {
    public double Longitude;
    public double Latitude;

    public GeoPoint(double longitude, double latitude) {
        Longitude = longitude;
        Latitude = latitude;
    }
}
