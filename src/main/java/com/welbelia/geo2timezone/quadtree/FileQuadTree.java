package com.welbelia.geo2timezone.quadtree;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A quadtree over the world that is read straight from its file (quadtree.bin) without loading it.
 * <p>
 * File format, all numbers UInt32 big-endian, nodes in pre-order starting at offset 0:
 * <ul>
 * <li>inner node: {@link #INNER}, then the absolute file offsets of its four children in the order
 * south-west, south-east, north-west, north-east; offset 0 stands for a child with no entries.
 * A cell is split at its middle; a point on the middle line belongs to the east or north child.</li>
 * <li>leaf: the number of entries n, then n pairs (ID, ShapeID).</li>
 * </ul>
 * Children always follow their parent, so a query only reads forward.
 */
public class FileQuadTree<T extends GeoTzQT> {
    static final long INNER = 0xFFFFFFFFL;

    private final GeoRect mBounds;
    private final T mPrototype;

    public FileQuadTree(GeoRect bounds, T prototype) {
        mBounds = bounds;
        mPrototype = prototype;
    }

    /**
     * Returns the entries of the leaf holding the point (x = longitude, y = latitude); empty when
     * the leaf has none or the file cannot be read.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<T> FileQuery(InputStream quadtreeStream, double x, double y) {
        ArrayList<T> result = new ArrayList<T>();
        DataInputStream in = new DataInputStream(quadtreeStream);
        double minX = mBounds.MinX, minY = mBounds.MinY, maxX = mBounds.MaxX, maxY = mBounds.MaxY;
        long position = 0;
        try {
            long word = QtStreamReader.ReadUInt32(in);
            position += 4;
            while (word == INNER) {
                double midX = (minX + maxX) / 2;
                double midY = (minY + maxY) / 2;
                int quadrant = 0;
                if (x < midX) {
                    maxX = midX;
                } else {
                    minX = midX;
                    quadrant += 1;
                }
                if (y < midY) {
                    maxY = midY;
                } else {
                    minY = midY;
                    quadrant += 2;
                }
                skip(in, quadrant * 4);
                long child = QtStreamReader.ReadUInt32(in);
                position += quadrant * 4 + 4;
                if (child == 0) {
                    return result;
                }
                skip(in, child - position);
                position = child;
                word = QtStreamReader.ReadUInt32(in);
                position += 4;
            }
            for (long i = 0; i < word; i++) {
                int id = (int) QtStreamReader.ReadUInt32(in);
                int shapeID = (int) QtStreamReader.ReadUInt32(in);
                result.add((T) mPrototype.Create(id, shapeID));
            }
        } catch (IOException e) {
            result.clear();
        }
        return result;
    }

    private static void skip(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            int skipped = in.skipBytes((int) count);
            if (skipped <= 0) {
                throw new IOException("quadtree file ends early");
            }
            count -= skipped;
        }
    }
}
