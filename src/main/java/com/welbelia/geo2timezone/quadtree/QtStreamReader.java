package com.welbelia.geo2timezone.quadtree;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The quadtree and shape files store all numbers as unsigned 32-bit integers, big-endian.
 */
public class QtStreamReader {

    public static long ReadUInt32(DataInputStream in) throws IOException {
        return in.readInt() & 0xFFFFFFFFL;
    }
}
