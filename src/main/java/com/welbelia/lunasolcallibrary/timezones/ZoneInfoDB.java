package com.welbelia.lunasolcallibrary.timezones;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Reads the time zone database from the "tzdata.bin" asset and provides
 * TimeZone instances for the zone IDs it contains.
 */
public final class ZoneInfoDB {

    private String version;
    private int[] byteOffsets;
    private int[] rawUtcOffsets;
    private String[] ids;
    private String zoneTab;
    private AssetManager assetManager;

    private final Charset us_ascii = Charset.forName("US-ASCII");

    /**
     * A cache of time zone instances.
     */
    private final HashMap<String, TimeZone> timeZoneCache = new HashMap<String, TimeZone>();

    private static ZoneInfoDB theZoneInfoDB = null;

    /**
     * Created lazily on the first call. init must run before any lookup, because ids and the
     * offset arrays stay null until the header is read.
     */
    public static ZoneInfoDB getZoneInfoDB() {
        if (theZoneInfoDB == null)
            theZoneInfoDB = new ZoneInfoDB();

        return theZoneInfoDB;
    }

    private ZoneInfoDB() {
        
    }

    public void init(AssetManager assetManager) {
        this.assetManager = assetManager;
        readHeader();
    }

    private void readHeader() {
        final int TZ_NAME_LEN = 6;
        final int TZ_VERSION_LEN = 5;
        // The header is 12 bytes: the 6-byte magic "tzdata", a 5-byte version and a terminating 0
        // byte.
        byte[] header = new byte[TZ_NAME_LEN + TZ_VERSION_LEN + 1];
        try {
            if (assetManager != null) {
                InputStream is = assetManager.open("tzdata.bin");
                // Taken before any read, this is the total asset length. The zone tab is read from
                // zoneTabOffset up to this end.
                long assetLength = is.available();

                // Check tzdata magic, read version number, and check null-termination of version.
                is.read(header);
                if (!new String(header, 0, TZ_NAME_LEN, us_ascii).equals("tzdata") || header[TZ_NAME_LEN + TZ_VERSION_LEN] != 0) {
                    throw new RuntimeException("bad tzdata magic: " + Arrays.toString(header));
                }
                version = new String(header, TZ_NAME_LEN, TZ_VERSION_LEN, us_ascii);
                // Three big-endian offsets follow the header. The index runs from indexOffset up
                // to dataOffset.
                final int indexOffset = readInt(is);
                final int dataOffset = readInt(is);
                final int zoneTabOffset = readInt(is);

                readIndex(is, indexOffset, dataOffset);

                readZoneTab(is, assetLength, zoneTabOffset);

                is.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int readInt(InputStream is) throws IOException {
        byte [] buf = new byte[4];
        is.read(buf);
        return fromByteArray(buf);
    }

    private void seek(InputStream is, long seek_pos) throws IOException {
        // Offsets are absolute from the start of the asset. This holds only if reset() returns to
        // the start of the stream.
        is.reset();
        is.skip(seek_pos);
    }

    private int fromByteArray(byte[] bytes) {
        // Big-endian: {0x00, 0x00, 0x01, 0x2C} gives 300. The first byte needs no mask because its
        // sign-extended bits are shifted out.
        return bytes[0] << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    private void readZoneTab(InputStream is, long zoneTabSectionEndPos, int zoneTabSectionStartPos) {
        try {
            byte[] zoneTableBytes = new byte[(int) zoneTabSectionEndPos - zoneTabSectionStartPos];
            seek(is, zoneTabSectionStartPos);
            is.read(zoneTableBytes);
            zoneTab = new String(zoneTableBytes, 0, zoneTableBytes.length, us_ascii);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void readIndex(InputStream is, int indexSectionStartPos, int indexSectionEndPos) {
        try {
            seek(is, indexSectionStartPos);

            final int TZNAME_LENGTH = 40;
            byte[] idBytes = new byte[TZNAME_LENGTH];
            // Each entry: name, data offset, data length and raw UTC offset.
            int numEntries = (indexSectionEndPos - indexSectionStartPos)/(4+4+4+TZNAME_LENGTH);
            char[] idChars = new char[TZNAME_LENGTH * numEntries];
            int idOffsets[] = new int[numEntries];
            byteOffsets = new int[numEntries];
            rawUtcOffsets = new int[numEntries];

            int charCount = 0;
            for (int i = 0; i < numEntries; ++i) {
                // Read the name of this time zone.
                is.read(idBytes);
                // Read the offset to this time zone's data.
                byteOffsets[i] = readInt(is);
                // Stored data offsets are relative to the data section; adding its start makes
                // them absolute for makeTimeZone.
                byteOffsets[i] += indexSectionEndPos;
                // Read the length of our time zone's data.
                int dataLength = readInt(is);
                // AssertionError is not caught by the IOException handler, so a short entry aborts
                // init.
                if (dataLength < 44) {
                    throw new AssertionError("length in index file < sizeof(tzhead)");
                }
                // Read the raw UTC offset of this time zone.
                rawUtcOffsets[i] = readInt(is);
                // A name ends at its first 0 byte or fills all 40 bytes. Bytes map to chars as
                // ISO-8859-1.
                for (byte b : idBytes) {
                    if (b == 0) {
                        break;
                    }
                    idChars[charCount++] = (char)(b & 0xff);
                }
                // idOffsets[i] holds the end of name i in the concatenated chars, and the start of
                // name i+1.
                idOffsets[i] = charCount;
            }

            String allIds = new String(idChars, 0, charCount);
            ids = new String[numEntries];
            for (int i = 0; i < numEntries; ++i) {
                ids[i] = allIds.substring(i == 0 ? 0 : idOffsets[i - 1], idOffsets[i]);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the TimeZone with the given ID, creating and caching it on first use,
     * or null if the ID is unknown.
     */
    public TimeZone getTimeZone(String id) {
        // A null id throws NullPointerException. Unknown IDs are not cached, so each lookup of one
        // repeats the binary search.
        id = id.trim();
        TimeZone tz;
        if (timeZoneCache.containsKey(id)) {
            tz = timeZoneCache.get(id);
        } else {
            tz = makeTimeZone(id);
            if (tz != null) {
                timeZoneCache.put(id, tz);
            }
        }
        return tz;
    }

    private TimeZone makeTimeZone(String id) {
        // binarySearch requires the index entries in the asset to be sorted by ID.
        int index = Arrays.binarySearch(ids, id);
        if (index < 0) {
            return null;
        }
        TimeZone tz = null;
        try {
            if (assetManager != null) {
                // A fresh stream is opened and skipped to the absolute data offset for each new
                // zone. The result is null when no AssetManager is set or reading fails.
                InputStream is = assetManager.open("tzdata.bin");
                is.skip(byteOffsets[index]);
                tz = ZoneInfo.makeTimeZone(id, is);
                is.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return tz;
    }

    /**
     * Returns a sorted array containing the IDs of all time zones known to the database.
     */
    public String[] getAvailableIDs() {
        // A copy is returned, so callers cannot reorder the array that binarySearch depends on.
        return ids.clone();
    }

    /**
     * Returns a sorted array containing the IDs of all time zones known to the database
     * for the given GMT offset.
     */
    public String[] getAvailableIDs(int rawUtcOffset) {
        // Entries keep the order of ids, so the result stays sorted. An empty array is returned
        // when nothing matches.
        List<String> matches = new ArrayList<String>();
        for (int i = 0; i < rawUtcOffsets.length; ++i) {
            if (rawUtcOffsets[i] == rawUtcOffset) {
                matches.add(ids[i]);
            }
        }
        return matches.toArray(new String[matches.size()]);
    }

    /**
     * Returns the version of the time zone database.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Returns the zone table read from the time zone database.
     */
    public String getZoneTab() {
        return zoneTab;
    }
}
