/*
 * Serializable, mutable place record holding names, decimal latitude and longitude with a cached
 * degree/minute/second split of each, a time zone ID with a lazily resolved TimeZone, and a set
 * flag. The coordinate setters and the full constructor keep the split fields in step with the
 * decimal values and mark the place as set. equals(Place) compares only hemispheres and split
 * values. The copy constructor goes through the private full constructor and does not pass mKey,
 * so the copy's key is null.
 */
package com.welbelia.moonfacts.model;

import com.welbelia.lunasolcallibrary.timezones.ZoneInfoDB;

import java.io.Serializable;
import java.util.TimeZone;

public class Place implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String mName;
	private String mCountry;
	private String mState;
	private String mCity;
	private double mLatitude;
	/**
	 * -1 until a split runs; the default constructor keeps -1, so two default places compare
	 * equal.
	 */
	private int    mLatDeg  = -1; 
	private int    mLatMin  = -1;
	private int    mLatSec  = -1;
	private double mLongitude;
	private int    mLonDeg  = -1;
	private int    mLonMin  = -1;
	private int    mLonSec  = -1;
	private String mTimezoneId;
    private TimeZone mTimezone;
	private boolean mTimezoneSetByUser;
	private boolean mIsSet;
	private String mKey;
	
	
	public Place()
	{
		mName = "";
		mCountry = "";
		mCity = "";
		mState = "";
		mTimezoneId = "";
		// The ID stays "" while the zone is the device default, so getTimezone returns that zone
		// without a lookup.
		mTimezone = TimeZone.getDefault();
		mTimezoneSetByUser = false;
		mIsSet = false;
	}
	
	private Place(String country, String state, String city, 
				  double latitude, double longitude, 
				  String name, String timezoneId, TimeZone timezone, boolean isSet, boolean timezoneSetByUser)
	{
		mName = name;
		mCountry = country;
		mState = state;
		mCity = city;
		mLatitude = latitude;
		splitLat(latitude);
		mLongitude = longitude;
		splitLon(longitude);
		mTimezoneId = timezoneId;
		mTimezone   = timezone;
		mTimezoneSetByUser = timezoneSetByUser;
		mIsSet = isSet;
	}

	public Place(Place place)
	{
		this(place.getCountry(), place.getState(), place.getCity(), 
			 place.getLatitude(), place.getLongitude(), place.getName(),
			 place.getTimezoneId(), place.getTimezone(), place.isSet(), place.isTimezoneSetByUser());
	}
	
	/**
	 * Compares the hemispheres and the split degree, minute and second values of both coordinates.
	 * Names and time zone are ignored.
	 */
	public boolean equals(Place place)
	{
		return place != null && northernHemisphere() == place.northernHemisphere() && (mLongitude < 0) == (place.getLongitude() < 0) &&
			   mLatDeg == place.getLatDeg()   && mLatMin == place.getLatMin() && mLatSec == place.getLatSec() &&
		   	   mLonDeg == place.getLonDeg()   && mLonMin == place.getLonMin() && mLonSec == place.getLonSec();
	}

	/**
	 * Leaves mTimezone and the user-set flag unchanged while clearing the ID.
	 */
	public void reset()
	{
		resetNames();
		mLatitude = 0;
		splitLat(0);
		mLongitude = 0;
		splitLon(0);
		mTimezoneId = "";
		mIsSet = false;
	}
	
	public void resetNames()
	{
		mName = "";
		mCountry = "";
		mState = "";
		mCity = "";
	}
	
	public String getTimezoneId()
	{
		return mTimezoneId;
	}

    public TimeZone getTimezone()
    {
        // Resolves the zone from its ID through ZoneInfoDB only when no zone object is held, then
        // caches it.
        if (mTimezone == null && mTimezoneId != null) {
            ZoneInfoDB zoneDB = ZoneInfoDB.getZoneInfoDB();
            mTimezone = zoneDB.getTimeZone(mTimezoneId);
        }
        return mTimezone;
    }

    public void setTimezone(TimeZone timezone)
    {
        mTimezone = timezone;
        // Keeps the ID consistent with the zone object.
        mTimezoneId = mTimezone.getID();
    }
	
	public boolean isSet()
	{
		return mIsSet;
	}
	
	boolean isTimezoneSetByUser()
	{
		return mTimezoneSetByUser;
	}

	public void setTimezoneSetByUser(boolean set)
	{
		mTimezoneSetByUser = set;
	}

	public double getLatitude()
	{
		return mLatitude;
	}
	
	public void setLatitude(double latitude)
	{
		mLatitude = latitude;
		splitLat(latitude);
		// Any coordinate assignment marks the place as set, including 0.
		mIsSet = true;
	}
	
	public double getLongitude()
	{
		return mLongitude;
	}
	
	public void setLongitude(double longitude)
	{
		mLongitude = longitude;
		splitLon(longitude);
		mIsSet = true;
	}
	
	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public String getCountry()
	{
		return mCountry;
	}

	public void setCountry(String country)
	{
		mCountry = country;
	}

	public String getState()
	{
		return mState;
	}

	public void setState(String state)
	{
		mState = state;
	}

	public String getCity()
	{
		return mCity;
	}

	public void setCity(String city)
	{
		mCity = city;
	}

	String getKey()
	{
		return mKey;
	}
	
	void setKey(String key)
	{
		mKey = key;
	}

	public int getLatDeg()
	{
		return mLatDeg;
	}

	private int getLatMin()
	{
		return mLatMin;
	}

	private int getLatSec()
	{
		return mLatSec;
	}

	public int getLonDeg()
	{
		return mLonDeg;
	}

	private int getLonMin()
	{
		return mLonMin;
	}

	private int getLonSec()
	{
		return mLonSec;
	}

	public boolean northernHemisphere()
	{
		return mLatitude >= 0;
	}
	
	/**
	 * Example: 48.8566 gives 48°, 0.8566 × 60 = 51.396 gives 51', and 0.396 × 60 = 23.76 rounds to
	 * 24". The sign is dropped; northernHemisphere reads it from mLatitude.
	 */
	private void splitLat(double latitude)
	{
		double l   = Math.abs(latitude);
		mLatDeg    = (int) Math.floor(l);
		mLatMin    = (int) Math.floor(60         * (l - mLatDeg));
		mLatSec    = (int) Math.round( 60 * ((l - mLatDeg) * 60 -  mLatMin) );
	}

	/**
	 * Same split as latitude; the sign stays only in mLongitude and is what equals compares.
	 */
	private void splitLon(double longitude)
	{
		double l   = Math.abs(longitude);
		mLonDeg    = (int) Math.floor(l);
		mLonMin    = (int) Math.floor(60         * (l - mLonDeg));
		mLonSec    = (int) Math.round( 60 * ((l - mLonDeg) * 60 -  mLonMin) );
	}
}
