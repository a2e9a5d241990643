/*
 * Resolves a latitude/longitude pair to a time-zone ID string using three binary assets: a
 * quadtree, a polygon file and an ID list. The public findTimeZone opens the assets, hands them to
 * the private overload and closes them again. The overload queries the quadtree for candidate
 * entries, names each one from the ID list cached in timeZoneIDs, and loads polygons when more
 * than one candidate exists. The first polygon that contains the point wins; otherwise the
 * candidate with the nearest polygon edge is chosen. Failures are logged and yield an empty
 * string.
 */
package com.welbelia.geo2timezone.timezonefinder;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.welbelia.geo2timezone.quadtree.BoundingBox;
import com.welbelia.geo2timezone.quadtree.Converter;
import com.welbelia.geo2timezone.quadtree.FileQuadTree;
import com.welbelia.geo2timezone.quadtree.GeoPoint;
import com.welbelia.geo2timezone.quadtree.GeoPolygon;
import com.welbelia.geo2timezone.quadtree.GeoRect;
import com.welbelia.geo2timezone.quadtree.GeoTzQT;
import com.welbelia.geo2timezone.quadtree.QtStreamReader;
import com.welbelia.geo2timezone.quadtree.TimeZoneShape;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class TimeZoneFinder {
    private static final String TAG = "TimeZoneFinder";
    private AssetManager assetManager;
    /**
     * Cache of IDs indexed by a candidate's ID; it is kept on the instance, so later lookups on
     * the same finder reuse it.
     */
    private ArrayList<String> timeZoneIDs = new ArrayList<String>();

    public TimeZoneFinder(Context context){
        assetManager = context.getAssets();
    }

    /**
     * Returns an empty string when an asset can't be opened or when any exception escapes the
     * lookup.
     */
    public String findTimeZone(double latitude, double longitude) {
        String timezone = "";
        InputStream quadtreeStream = null;
        InputStream tzPolyStream = null;
        InputStream tzIDsStream = null;
        try {
            quadtreeStream = assetManager.open("quadtree.bin");
            tzPolyStream = assetManager.open("tz_polygons.bin");
            tzIDsStream = assetManager.open("tzIDs.bin");

            if (quadtreeStream == null || tzPolyStream == null || tzIDsStream == null) {
                return "";
            }

            timezone = findTimeZone(quadtreeStream, tzPolyStream, tzIDsStream, latitude, longitude);
        } catch (IOException e){
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get time zone");
        } finally {
            try {
                if (quadtreeStream != null) quadtreeStream.close();
                if (tzPolyStream != null) tzPolyStream.close();
                if (tzIDsStream != null) tzIDsStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return timezone;
    }

    // Look up the timezone from the quadtree, polygon and ID streams
    private String findTimeZone(InputStream quadStream, InputStream tzPolyStream, InputStream tzIDsStream, double latitude, double longitude) {
        String timezone = "";
        FileQuadTree<GeoTzQT> quadTree = new FileQuadTree<GeoTzQT>(new GeoRect(), new GeoTzQT());
        // The quadtree query takes longitude before latitude, the reverse of this method's
        // parameters.
        ArrayList<GeoTzQT> candidates = quadTree.FileQuery(quadStream, longitude, latitude);
        int count = candidates.size();

        if (count > 0) {
            // The ID list is read only while the cache is empty, so later calls leave the tzIDs
            // stream unread.
            if (timeZoneIDs.size() == 0) {
                DataInputStream dataInputStream = null;

                try {
                    dataInputStream = new DataInputStream(tzIDsStream);

                    // Number of Timezone-IDs
                    long TzIdCount = QtStreamReader.ReadUInt32(dataInputStream);

                    // Timezone-IDs
                    for (long i = 0; i < TzIdCount; i++) {
                        // Each ID is stored as a one-byte length followed by that many UTF-8
                        // bytes, after a leading unsigned 32-bit count.
                        int strlen = dataInputStream.readByte();
                        byte[] bytes = new byte[strlen];
                        int result = dataInputStream.read(bytes);
                        // At end of stream nothing is added, so the list can end up shorter than
                        // the stated count.
                        if (result != -1) {
                            String tzIdStr = new String(bytes, "UTF-8");
                            timeZoneIDs.add(tzIdStr);
                        }
                    }

                    dataInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Collect the string-IDs and polygons
            for (Iterator<GeoTzQT> it = candidates.iterator(); it.hasNext(); ) {
                GeoTzQT q = it.next();

                // Timezone ID aus dem Liste
                if (timeZoneIDs.size() > q.ID) {
                    q.TZID = timeZoneIDs.get(q.ID);
                }

                // Polygons are needed only for the multi-candidate case; a single candidate is
                // returned without any geometry test.
                if (count > 1) {
                    TimeZoneShape shape = LoadTimeZoneShape(tzPolyStream, q.ShapeID);
                    if (shape != null) {
                        q.Polygon = shape.Polygon.Points;
                    }
                }
            }

            if (count == 1) {
                // If only one timezone available, we pick it
                timezone = candidates.get(0).TZID;
            } else {
                ArrayList<Double> distances = new ArrayList<>();
                GeoPoint point = new GeoPoint(longitude, latitude);
                for (Iterator<GeoTzQT> localIterator = candidates.iterator(); localIterator.hasNext(); ) {
                    GeoTzQT q = localIterator.next();

                    // One distance is added per tested candidate, so distances and candidates
                    // share indexes up to the first containing polygon, where the loop stops.
                    if (IsInTimeZone(point, q)) {
                        timezone = q.TZID;
                        break;
                    }

					/*
					 * determine the closest timezone (in case no tz polygon
					 * contains the point)
					 */
                    double distance = distanceOfPointFromPoly(point, q.Polygon);
                    distances.add(distance);
                }

                // This nearest-edge fallback runs only when no tested polygon contained the point.
                if (timezone.equals("") == true) {
                    // A distance must fall below 180 to be picked, so a candidate without a
                    // polygon (distance 10000) never wins. If none qualify, ix stays 0 and the
                    // first candidate is used. For distances [10000, 0.3, 0.1], ix ends as 2.
                    double best = 180.0;
                    int ix = 0;
                    int i = 0;
                    for (Iterator<Double> localIterator = distances.iterator(); localIterator.hasNext(); ) {
                        double d = localIterator.next();

                        if (d < best) {
                            best = d;
                            ix = i;
                        }
                        i += 1;
                    }
                    timezone = candidates.get(ix).TZID;
                }
            }
        }
        // The result is logged under the tag "LSC", including an empty result.
        Log.i("LSC", String.format("Timezone ID: %s", timezone));
        return timezone;
    }

    private double distanceOfPointFromLine(GeoPoint point,GeoPoint v,GeoPoint w) {
        // The point is projected onto segment v-w, and the position t is clamped to the segment
        // ends. For example, v=(0,0), w=(2,0) and point (1,1) give t=0.5, nearest point (1,0) and
        // distance 1.
        double distX = w.Longitude - v.Longitude;
        double distY = w.Latitude - v.Latitude;

        double l2 = distX * distX + distY * distY;

        // t is the point's projection onto v-w divided by the squared length, so it is 0 at v and
        // 1 at w. Longitude and latitude are treated as flat plane coordinates, and the distance
        // is in degrees.
        double t = ((point.Longitude-v.Longitude) * distX + (point.Latitude-v.Latitude) * distY) / l2;

        if (t < 0) {
            w = v;
        } else if (t > 1) {
            // projection lies beyond the segment end, w stays as closest point
        } else {
            w = new GeoPoint(v.Longitude + t * distX, v.Latitude + t * distY);
        }

        distX = point.Longitude - w.Longitude;
        distY = point.Latitude - w.Latitude;
        return Math.sqrt(distX * distX + distY * distY);
    }

    /**
     * The closing edge from the last point back to the first is included. A missing or empty
     * polygon yields 10000.
     */
    private double distanceOfPointFromPoly(GeoPoint point, ArrayList<GeoPoint> polygon) {
        double res = 10000;
        for (int i = 0; polygon != null && i < polygon.size(); i++)
        {
            // For i = 0, prev wraps to the last index, which pairs the last point with the first
            // to form the closing edge.
            int prev = i-1;
            if (prev < 0)
                prev = polygon.size() - 1;

            GeoPoint p1 = polygon.get(prev);
            GeoPoint p2 = polygon.get(i);

            double dist = distanceOfPointFromLine(point, p1, p2);

            if (dist < res)
            {
                res = dist;
            }
        }
        return res;
    }

    /**
     * Reads one shape by id from a file laid out as an unsigned 32-bit shape count, a table of
     * 32-bit offsets, and at each offset a point count followed by x/y pairs. Returns null when id
     * is out of range, the polygon is empty, or reading fails.
     */
    private TimeZoneShape LoadTimeZoneShape(InputStream stream, int id) {
        TimeZoneShape timeZoneShape = null;

        DataInputStream dataInputStream;
        try {
            dataInputStream = new DataInputStream(stream);
            // ensure that reader is reset
            dataInputStream.reset();

            // total number of timezone shapes
            long shapeCount = QtStreamReader.ReadUInt32(dataInputStream);

            if (id < shapeCount) {
                dataInputStream.skipBytes(id * 4);

                // offset
                long offset = QtStreamReader.ReadUInt32(dataInputStream);
                // After the count, the skipped table entries and the offset itself, the reader
                // sits at 8 + id*4, so subtracting that turns the absolute offset into a relative
                // skip. For id 2 and offset 100, the position is 16 and 84 bytes are skipped.
                offset = offset - (id * 4) - 8;
                dataInputStream.skipBytes((int) offset);

                BoundingBox bounds = new BoundingBox();

                //**** read polygon ****//
                // n polyon points
                long npoints = QtStreamReader.ReadUInt32(dataInputStream);
                ArrayList<GeoPoint> polygon = new ArrayList<GeoPoint>();
                for (long p = 0; p < npoints; p++) {
                    // Stored coordinates are unsigned 32-bit values that Converter maps to
                    // longitude (x) and latitude (y).
                    double x = Converter.Pu2Geox(QtStreamReader.ReadUInt32(dataInputStream));
                    double y = Converter.Pu2Geoy(QtStreamReader.ReadUInt32(dataInputStream));

                    polygon.add(new GeoPoint(x, y));
                }

                // create the shape only if the polygon has points
                if (polygon.size() > 0) {
                    timeZoneShape = new TimeZoneShape(id, bounds, new GeoPolygon(polygon));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.i("LSC", e.getLocalizedMessage());
        }

        return timeZoneShape;
    }

    /**
     * Even-odd crossing test with a vertical ray pointing up from the point. The half-open
     * longitude test picks edges spanning the point's longitude, and p1 is the edge's
     * lower-longitude end, so the cross-product check is true when the edge lies above the point.
     * An odd number of crossings means inside. For the square (0,0),(1,0),(1,1),(0,1) and the
     * point (0.5,0.5), only the top edge counts, so the result is true.
     */
    private boolean IsInTimeZone(GeoPoint pointToTest, GeoTzQT q) {
        if (q.Polygon == null || q.Polygon.size() < 3) {
            return false;
        }

        int i, j;
        boolean result = false;
        for (i = 0, j = q.Polygon.size() - 1; i < q.Polygon.size(); j = i++) {
            GeoPoint p1, p2;

            if (q.Polygon.get(i).Longitude > q.Polygon.get(j).Longitude) {
                p1 = q.Polygon.get(j);
                p2 = q.Polygon.get(i);
            } else {
                p1 = q.Polygon.get(i);
                p2 = q.Polygon.get(j);
            }
            if ((q.Polygon.get(i).Longitude < pointToTest.Longitude) == (pointToTest.Longitude <= q.Polygon.get(j).Longitude)
                    && (pointToTest.Latitude - p1.Latitude) * (p2.Longitude - p1.Longitude) < (p2.Latitude - p1.Latitude)
                    * (pointToTest.Longitude - p1.Longitude)) {
                result = !result;
            }
        }

        return result;
    }
}
