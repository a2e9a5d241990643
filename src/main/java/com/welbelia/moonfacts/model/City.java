/*
 * Immutable description of a place: names, country code, airport codes, coordinates and
 * population. The fields are fixed in the constructor. Localized country and state names are
 * looked up from string resources named "ctry_" plus the code. Failed lookups are caught and
 * logged through FileLog, which writes to its file only after FileLog.open, and they yield "".
 */
package com.welbelia.moonfacts.model;

import android.content.Context;
import android.content.res.Resources;

import com.welbelia.moonfacts.logging.FileLog;

import java.util.Locale;

public class City {

    private final String mName;
    private final String mDetailedName;
    private final String mCountryCode;
    private final String mAirportCodeIATA;
    private final String mAirportCodeICAO;
    private final double mLatitude;
    private final double mLongitude;
    private final double mPopulation;

    public City(String name, String detailedName, String countryCode, String airportCodeIATA, String airportCodeICAO,
            double latitude, double longitude, double population) {
        mName = name;
        mDetailedName = detailedName;
        mCountryCode = countryCode;
        mAirportCodeIATA = airportCodeIATA;
        mAirportCodeICAO = airportCodeICAO;
        mLatitude = latitude;
        mLongitude = longitude;
        mPopulation = population;
    }

    public String getName() {
        return mName;
    }

    public String getDetailedName() {
        return mDetailedName;
    }

    /**
     * Both codes must be non-null, with an empty string meaning absent. Example: IATA "ABC" and
     * ICAO "WXYZ" give "ABC / WXYZ"; only ICAO gives "WXYZ"; neither gives "".
     */
    public String getAirportCodes() {
        String airportCodes = "";
        if (mAirportCodeIATA.length() > 0) airportCodes = mAirportCodeIATA;
        if (mAirportCodeICAO.length() > 0) {
            if (airportCodes.length() == 0) airportCodes = mAirportCodeICAO;
            else airportCodes = airportCodes + " / " + mAirportCodeICAO;
        }
        return airportCodes;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getPopulation() {
        return mPopulation;
    }

    public String getFormattedCountryCode(Context ctx) {
    	Resources res = ctx.getResources();
    	String countryCodeFormatted = "";
    	
    	// Use exception handling to handle missing entries in string resources
    	try {
    		// A code such as "US_CA" names a state: "ctry_US_CA" gives the state and its first two
    		// characters, "ctry_US", give the country, formatted as "state, country". A missing
    		// resource makes getIdentifier return 0, so getString throws. The catch then leaves
    		// the result as "", because nothing is assigned until both lookups succeed.
    		if (mCountryCode.contains("_")) {
	    		// Format country code: <country code> "_" <state code>
				String stateName = ctx.getString(res.getIdentifier("ctry_" + mCountryCode, "string", ctx.getPackageName()));
				String countryName = ctx.getString(res.getIdentifier("ctry_" + mCountryCode.substring(0, 2), "string", ctx.getPackageName()));
				countryCodeFormatted = String.format(Locale.getDefault(), "%s, %s", stateName, countryName);
			} else {
				// Just display the country name
				countryCodeFormatted = ctx.getString(res.getIdentifier("ctry_" + mCountryCode, "string", ctx.getPackageName()));
			}
		} catch (Exception e) {
    		FileLog.e("Exception", "Failed to retrieve country name");
		}

    	return countryCodeFormatted;
    }


	public String getState(Context ctx) {
		Resources res = ctx.getResources();
		String stateName = "";

		// Use exception handling to handle missing entries in string resources
		try {
			// Codes without "_" carry no state, so "" is returned without any resource lookup.
			if (mCountryCode.contains("_")) {
				stateName = ctx.getString(res.getIdentifier("ctry_" + mCountryCode, "string", ctx.getPackageName()));
			}
		} catch (Exception e) {
			FileLog.e("Exception", "Failed to retrieve state name");
		}

		return stateName;
	}


	public String getCountry(Context ctx) {
		Resources res = ctx.getResources();
		String countryName = "";

		// Use exception handling to handle missing entries in string resources
		try {
			// Only the first two characters are used, so "US_CA" and "US" both give the country
			// name. A code shorter than two characters throws inside the try and yields "".
			countryName = ctx.getString(res.getIdentifier("ctry_" + mCountryCode.substring(0, 2), "string", ctx.getPackageName()));
		} catch (Exception e) {
			FileLog.e("Exception", "Failed to retrieve country name");
		}

		return countryName;
	}
}
