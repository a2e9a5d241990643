package com.welbelia.lunasolcallibrary.timezones;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * A time zone made from the version 1 (32-bit) block of one zone's TZif data. Only primitive
 * arrays are kept, so a zone serialises with the Place that holds it.
 */
class ZoneInfo extends TimeZone {

    private static final long serialVersionUID = 1L;

    /**
     * Transition times in seconds since 1970, ascending, and the index of the local time type
     * that starts at each.
     */
    private final int[] mTransitions;
    private final byte[] mTypes;
    /**
     * Per local time type: offset from UTC in seconds and whether it is daylight time.
     */
    private final int[] mOffsets;
    private final boolean[] mIsDsts;

    private int mRawOffset;
    private final int mDstSavings;

    /**
     * The stream must be positioned at the start of the zone's TZif data; it is not closed.
     */
    static TimeZone makeTimeZone(String id, InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        byte[] head = new byte[20];
        in.readFully(head);
        if (head[0] != 'T' || head[1] != 'Z' || head[2] != 'i' || head[3] != 'f') {
            throw new IOException("bad TZif magic for " + id);
        }
        // Counts of UT/local indicators, standard/wall indicators, leap seconds, transitions,
        // local time types and designation characters.
        in.readInt();
        in.readInt();
        in.readInt();
        int timeCount = in.readInt();
        int typeCount = in.readInt();
        in.readInt();

        int[] transitions = new int[timeCount];
        for (int i = 0; i < timeCount; i++) {
            transitions[i] = in.readInt();
        }
        byte[] types = new byte[timeCount];
        in.readFully(types);
        int[] offsets = new int[typeCount];
        boolean[] isDsts = new boolean[typeCount];
        for (int i = 0; i < typeCount; i++) {
            offsets[i] = in.readInt();
            isDsts[i] = in.readUnsignedByte() != 0;
            in.readUnsignedByte();
        }
        return new ZoneInfo(id, transitions, types, offsets, isDsts);
    }

    private ZoneInfo(String id, int[] transitions, byte[] types, int[] offsets, boolean[] isDsts) {
        mTransitions = transitions;
        mTypes = types;
        mOffsets = offsets;
        mIsDsts = isDsts;
        setID(id);

        // The raw offset is the latest standard time; the savings are those of the latest change
        // into daylight time, e.g. 3600 s for Europe/Berlin.
        int raw = offsets.length > 0 ? offsets[0] : 0;
        int savings = 0;
        boolean rawFound = false;
        for (int i = transitions.length - 1; i >= 0; i--) {
            int type = types[i] & 0xff;
            if (!isDsts[type] && !rawFound) {
                raw = offsets[type];
                rawFound = true;
            }
            if (isDsts[type] && savings == 0 && i > 0) {
                savings = offsets[type] - offsets[types[i - 1] & 0xff];
            }
        }
        mRawOffset = raw * 1000;
        mDstSavings = savings * 1000;
    }

    /**
     * Index of the local time type in force at the given time in seconds. Before the first
     * transition type 0 applies; after the last, the last transition's type stays.
     */
    private int typeAt(long seconds) {
        if (mTransitions.length == 0 || seconds < mTransitions[0]) {
            return 0;
        }
        int idx = Arrays.binarySearch(mTransitions, (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, seconds)));
        if (idx < 0) {
            idx = -idx - 2;
        }
        return mTypes[idx] & 0xff;
    }

    @Override
    public int getOffset(long when) {
        return mOffsets[typeAt(Math.floorDiv(when, 1000L))] * 1000;
    }

    /**
     * The date fields are local standard time (month 0-based, milliseconds of the day).
     */
    @Override
    public int getOffset(int era, int year, int month, int day, int dayOfWeek, int millis) {
        if (era == java.util.GregorianCalendar.BC) {
            year = 1 - year;
        }
        // Days since 1970-01-01 of a proleptic Gregorian date.
        int y = month < 2 ? year - 1 : year;
        int m = month < 2 ? month + 10 : month - 2;
        long era400 = Math.floorDiv(y, 400);
        long yoe = y - era400 * 400;
        long doy = (153 * m + 2) / 5 + day - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        long days = era400 * 146097 + doe - 719468;
        return getOffset(days * 86400000L + millis - mRawOffset);
    }

    @Override
    public void setRawOffset(int offsetMillis) {
        mRawOffset = offsetMillis;
    }

    @Override
    public int getRawOffset() {
        return mRawOffset;
    }

    @Override
    public int getDSTSavings() {
        return mDstSavings;
    }

    /**
     * True when a change into daylight time lies ahead.
     */
    @Override
    public boolean useDaylightTime() {
        long now = System.currentTimeMillis() / 1000L;
        for (int i = mTransitions.length - 1; i >= 0 && mTransitions[i] > now; i--) {
            if (mIsDsts[mTypes[i] & 0xff]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean inDaylightTime(Date time) {
        return mIsDsts[typeAt(Math.floorDiv(time.getTime(), 1000L))];
    }
}
