package com.welbelia.moonfacts.model;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

/**
 * City lookups on the database set up by DatabaseBase. Table "cityname" (full-text) holds name,
 * comma-separated languages ("" for any) and nodeId; table "citypos" holds nodeId, latitude and
 * longitude (packed as degrees * 10^7 + minutes * 10^5 + seconds * 10^3), country code ("DE", or
 * "US_CA" with the state) and population. Every query returns null while mSQLiteDatabase is null.
 */
public class CityDatabase extends DatabaseBase {

    private static final int DATABASE_VERSION	    = 1;
    private static final String DATABASE_ASSET_NAME = "citiesDB.sqlite";
    private static final String DATABASE_NAME       = "cities.db";
    private static final String PREF_VERSION_KEY    = "PREF_VERSION_CITY_DB";


    public CityDatabase(Context context) {
        super (context, DATABASE_ASSET_NAME, DATABASE_NAME, PREF_VERSION_KEY, DATABASE_VERSION);
    }


    /**
     * Names with a word starting with the search string. The caller must close a returned cursor.
     */
    public Cursor searchCity(String searchString) {

        Cursor c = null;

        try {
            c = (mSQLiteDatabase != null) ?
                    mSQLiteDatabase.query("cityname",
                            null,
                            "name MATCH ?",
                            new String[] {searchString + "*"},
                            null,
                            null,
                            null) :
                    null;
        } catch (Exception e) {
            Log.e("db log", "searchCity: Failed to search: " + e.getMessage());
        }

        return c;
    }


    public Cursor getPosition(int nodeId) {
        return (mSQLiteDatabase != null) ?
                mSQLiteDatabase.query("citypos", null, "nodeId = ?", new String[] {Integer.toString(nodeId)}, null, null, null) :
                null;
    }
}
