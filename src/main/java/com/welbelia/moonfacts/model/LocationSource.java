/*
 * Six constants naming where a location came from, with UNKNOWN as ordinal 0.
 */
package com.welbelia.moonfacts.model;

public enum LocationSource
{
	UNKNOWN,
	CITY_SELECTOR,
	GPS_RECEIVER,
	LOCATION_COORDS,
	LOCATION_HISTORY,
	LOCATION_PLACES
}
