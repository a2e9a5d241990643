/*
 * Lookups against an airport SQLite database; the asset name, file name, preference key and
 * version are handed to the DatabaseBase constructor. Most methods return a raw Cursor, or null
 * when mSQLiteDatabase is null, and the caller must close it. getCode instead reads one code,
 * closes its own cursor and returns a String. getIataCode and getIcaoCode fix its type to 0 or 1.
 */
package com.welbelia.moonfacts.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

public class AirportDatabase extends DatabaseBase {

    private static final int DATABASE_VERSION	    = 6;
    private static final String DATABASE_ASSET_NAME = "airportsDB.sqlite";
    private static final String DATABASE_NAME       = "airports.db";
    private static final String PREF_VERSION_KEY    = "PREF_VERSION_AIRPORT_DB";


    public AirportDatabase(Context context) {
        super (context, DATABASE_ASSET_NAME, DATABASE_NAME, PREF_VERSION_KEY, DATABASE_VERSION);
    }


    public Cursor searchAirport(String searchString) {

        Cursor c = null;

        try {
            // The trailing '*' turns the MATCH term into a prefix query. The text is then escaped
            // and bound as the single query argument rather than spliced into the SQL.
            String fullSearchString = "'" + searchString + "*'";
            // Make sure the java string is a proper argument for a database query
            fullSearchString = DatabaseUtils.sqlEscapeString(fullSearchString);
            // Rows come back ordered by code. Any exception from the query is logged and leaves c
            // as null.
            c = (mSQLiteDatabase != null) ?
                    mSQLiteDatabase.query("airportcode",
                            null,
                            "code MATCH ?",
                            new String[] {fullSearchString},
                            null,
                            null,
                            "code") :
                    null;
        } catch (Exception e) {
            Log.e("db log", "searchAirport: Failed to search: " + e.getMessage());
        }

        return c;
    }


    public Cursor getPosition(int nodeId) {
        // nodeId is an int, so the spliced selection holds only digits; getName and getCity build
        // theirs the same way.
        return (mSQLiteDatabase != null) ?
                mSQLiteDatabase.query("airportpos", null, "nodeId = " + nodeId, null, null, null, null) :
                null;
    }


    public Cursor getName(int nodeId) {
        return (mSQLiteDatabase != null) ?
                mSQLiteDatabase.query("airportname", null, "nodeId = " + nodeId, null, null, null, null) :
                null;
    }


    public Cursor getCity(int nodeId) {
        return (mSQLiteDatabase != null) ?
                mSQLiteDatabase.query("airportcity", null, "nodeId = " + nodeId, null, null, null, null) :
                null;
    }


    private String getCode(int nodeId, int type) {

        String foundCode = "";

        if (mSQLiteDatabase != null) {
            // nodeId and type are compared as quoted strings. Only the first column of the first
            // matching row is read, and "" is returned when no row matches or the database is
            // missing.
            Cursor cur = mSQLiteDatabase.query("airportcode", null,
                    "nodeId = \"" + Integer.toString(nodeId) + "\" AND type = \"" + Integer.toString(type) + "\"",
                    null, null, null, null);

            if (null != cur) {

                if (cur.moveToFirst()) {
                    // Read the airport code
                    foundCode = cur.getString(0);
                }
                // Close the cursor
                cur.close();
            }
        }

        return foundCode;
    }

    public String getIataCode(int nodeId) {
        return getCode(nodeId, 0);
    }

    public String getIcaoCode(int nodeId) {
        return getCode(nodeId, 1);
    }

}
