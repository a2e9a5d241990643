package com.welbelia.lunasolcallibrary.eclipse;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Freshness is judged by a version number kept in the default shared preferences under
 * prefVersionKey, not by the file's own SQLite version.
 */
abstract class EclipseDatabase extends Database {

    private static final String TAG = "EclipseDatabase";

    /**
     * Preference key used for comparison db version from shared preferences with
     * current version from integer in code. See {@link #isNew()}
     */
    private final String prefVersionKey;

    /**
     * Db version used for comparison db version from shared preferences with
     * current version from integer in code. See {@link #isNew()}
     */
    private int dbVersion;

    EclipseDatabase(Context context, String databaseAssetName, String databaseName, String preferenceKey, int newDBVersion) {
        super(context, databaseAssetName, databaseName, newDBVersion);
        prefVersionKey = preferenceKey;
        dbVersion = newDBVersion;
    }

    @Override
    public boolean init(boolean forcedInit) {
        boolean initResult = super.init(forcedInit);

        // The version is written whatever super.init returned. A failed copy is therefore retried
        // next time only if the file is missing or empty, or if copying is forced.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        prefs.putInt(prefVersionKey, dbVersion);
        prefs.apply();

        return initResult;
    }

    /**
     * Search db for a list of period elementry objects relevant for the given date.
     * @param e0 Julian day number of the requested date.
     * @return A cursor with the search result or null.
     */
    Cursor searchElements(double e0) {
        Cursor elements = null;
        try {
            // Returns null when the database is not open or the query throws. No ORDER BY is
            // given, and the caller owns the cursor.
            if (mSQLiteDatabase!= null) {
                elements = mSQLiteDatabase.query("elements", null, "e0 >= ?",
                        new String[]{String.valueOf(e0)}, null, null, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "search elements: Failed to search: " + e.getMessage());
        }

        return elements;
    }

    /**
     * Compares db version from shared preferences with
     * current version in code
     * @return <code>true</code> if the db should be recreated
     */
    @Override
    protected boolean isNew() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing key reads as 0, so on a first run it differs from any nonzero version and
        // forces a copy.
        int curDbVersion = prefs.getInt(prefVersionKey, 0);

        return curDbVersion != dbVersion;
    }
}
