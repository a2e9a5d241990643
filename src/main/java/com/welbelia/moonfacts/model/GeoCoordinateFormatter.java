package com.welbelia.moonfacts.model;

import android.content.Context;

import com.welbelia.moonfacts.R;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats latitudes and longitudes as text and splits them into degrees, minutes and seconds with
 * the localised hemisphere letter. MGRS and UTM are formatted by GeoCoordinateConverter instead.
 */
public class GeoCoordinateFormatter {

    public enum Format { DMS, MinDec, DegDec, MGRS, UTM }

    private final String mNorth;
    private final String mSouth;
    private final String mEast;
    private final String mWest;

    /**
     * Refilled by every split call; callers may hold on to both objects.
     */
    private final Double[] mComponents = new Double[] {0., 0., 0.};
    private final StringBuffer mDirection = new StringBuffer();

    public GeoCoordinateFormatter(Context ctx) {
        mNorth = ctx.getString(R.string.north);
        mSouth = ctx.getString(R.string.south);
        mEast = ctx.getString(R.string.east);
        mWest = ctx.getString(R.string.west);
    }

    public String formatLatitude(double latitude, Format format) {
        return format(Math.abs(latitude), (latitude < 0) ? mSouth : mNorth, format);
    }

    public String formatLongitude(double longitude, Format format) {
        return format(Math.abs(longitude), (longitude < 0) ? mWest : mEast, format);
    }

    /**
     * Sets the components to the degrees, minutes and seconds of the absolute latitude, all whole
     * numbers (seconds rounded, so 59.6" carries into the minutes instead of showing 60), and the
     * direction to north or south.
     */
    public void splitLatitude(double latitude) {
        split(Math.abs(latitude), (latitude < 0) ? mSouth : mNorth);
    }

    public void splitLongitude(double longitude) {
        split(Math.abs(longitude), (longitude < 0) ? mWest : mEast);
    }

    public Double[] getComponents() {
        return mComponents;
    }

    public StringBuffer getDirection() {
        return mDirection;
    }

    /**
     * Text in the default locale that NumberFormat.getInstance() reads back, up to six decimals.
     */
    public static String formatDouble(double value) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(6);
        return numberFormat.format(value);
    }

    private void split(double value, String direction) {
        long seconds = Math.round(value * 3600.);
        mComponents[0] = (double) (seconds / 3600);
        mComponents[1] = (double) (seconds % 3600 / 60);
        mComponents[2] = (double) (seconds % 60);
        mDirection.setLength(0);
        mDirection.append(direction);
    }

    private String format(double value, String direction, Format format) {
        Locale locale = Locale.getDefault();
        switch (format) {
            case DMS: {
                long seconds = Math.round(value * 3600.);
                return String.format(locale, "%d°%02d'%02d\" %s",
                        seconds / 3600, seconds % 3600 / 60, seconds % 60, direction);
            }
            case MinDec: {
                // Rounded to the shown precision first, so 59.9996' carries into the degrees.
                long thousandths = Math.round(value * 60000.);
                return String.format(locale, "%d°%06.3f' %s",
                        thousandths / 60000, (thousandths % 60000) / 1000., direction);
            }
            case DegDec:
                return String.format(locale, "%.5f° %s", value, direction);
            default:
                return "";
        }
    }
}
