package com.welbelia.geo2timezone.quadtree;

/**
 * Bounds of a time zone shape. The shape files store none, so it stays empty.
 */
public class BoundingBox {

    public BoundingBox() {
    }
}
