/*
 * Writes the current location label and time zone name from the shared DataModel into two text
 * views. The label falls back in order: place name, formatted current location, coordinates when
 * the position is valid, a waiting-for-GPS message when the source is the GPS receiver, and
 * finally empty text.
 */
package com.welbelia.moonfacts;

import android.app.Activity;
import android.widget.TextView;

import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.LocationSource;

import java.util.TimeZone;

class LocationBanner {
    private TextView mLocationTextView;
    private TextView mTimezoneNameView;
    private DataModel mDataModel;

    LocationBanner(TextView locationTextView, TextView timezoneNameView, DataModel dataModel) {
        mLocationTextView = locationTextView;
        mTimezoneNameView = timezoneNameView;
        mDataModel = dataModel;
    }

    void update(Activity activity) {
        String currentLocationName = mDataModel.getPlace().getName();
        if (currentLocationName.length() == 0) {
            currentLocationName = mDataModel.getFormattedCurrentLocation();
        }
        String coordinates = mDataModel.getFormattedCurrentLatLon();
        if (currentLocationName.length() > 0) {
            mLocationTextView.setText(currentLocationName);
        } else if (mDataModel.hasValidPosition()) {
            mLocationTextView.setText(coordinates);
        } else if (mDataModel.getCurrentLocationSource() == LocationSource.GPS_RECEIVER) {
            mLocationTextView.setText(R.string.gettingLocationGPS);
        } else {
            mLocationTextView.setText("");
        }
        TimeZone timeZone =mDataModel.getPlace().getTimezone();
        if (timeZone != null) {
            // The long name is chosen as daylight or standard for the model's current date. When
            // there is no time zone, the view keeps its previous text.
            String timeZoneName = timeZone.getDisplayName(timeZone.inDaylightTime(mDataModel.getCurrentDate().getTime()), TimeZone.LONG);
            mTimezoneNameView.setText(timeZoneName);
        }
    }

}
