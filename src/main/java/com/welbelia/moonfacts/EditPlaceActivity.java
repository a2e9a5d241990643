/*
 * Edits a Place handed in beforehand through the static SetPlace, together with its index in the
 * favorites list. The screen shows the place's location, coordinates and timezone, and lets the
 * user change its name. The timezone button passes the same Place object to
 * SelectTimezoneActivity. Leaving through Back or Up saves: the old favorite entry is removed, the
 * edited place is added again and selected, and the current place is renamed too if it is equal to
 * the edited one.
 */
package com.welbelia.moonfacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.Place;

import java.util.TimeZone;

public class EditPlaceActivity extends AppCompatActivity implements View.OnClickListener {

    private DataModel mData;

    private EditText mPlaceName;
    private Button mEditTimezone;
    private TextView mLocationTextView;
    private TextView mLatLonTextView;
    private TextView mTimezoneTextView;

    /**
     * These are static so SetPlace can set them before the activity starts. They persist across
     * instances until SetPlace is called again.
     */
    private static Place mPlaceToEdit;
    private static int mSelectedPlaceIdx;

    @Override
    public void onCreate(Bundle inState)
    {
        if (MoonFactsApp.DO_LOG) {
            Log.i("MoonFacts", "onCreate()");
        }
        super.onCreate(inState);

        setContentView(R.layout.edit_place);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MoonFactsApp app = (MoonFactsApp) getApplication();
        mData = app.getData();

        setTitle(getString(R.string.editPlaces));

        mPlaceName = (EditText) findViewById(R.id.PlaceNameValue);

        mEditTimezone = (Button)findViewById(R.id.editTimezoneButton);
        if (mEditTimezone != null) {
            mEditTimezone.setOnClickListener(this);
            mEditTimezone.setText(getString(R.string.changeTZ));
        }

        mLocationTextView = (TextView) findViewById(R.id.PlaceText);
        mLatLonTextView = (TextView) findViewById(R.id.PlaceCoordinates);
        mTimezoneTextView = (TextView) findViewById(R.id.PlaceTimezone);

        if (MoonFactsApp.DO_LOG) {
            Log.i("MoonFacts", "onCreate() - done");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The views are rebuilt from the shared Place each time the activity returns to the front,
        // for example after the timezone screen.
        updateViews();
    }

    public void updateViews() {
        if (mPlaceToEdit != null) {
            String place = mData.getFormattedLocation(mPlaceToEdit);

            String placeName = mPlaceToEdit.getName();
            // An empty name falls back to the city, and an empty or null city falls back to the
            // formatted location.
            if (placeName.length() == 0)
            {
                placeName = mPlaceToEdit.getCity();
                if ((placeName == null) || (placeName.length() <= 0))
                {
                    placeName = place;
                }
            }
            mLocationTextView.setText(place);

            mLatLonTextView.setText(mData.getFormattedLatLon(mPlaceToEdit));
            mLatLonTextView.setVisibility(View.VISIBLE);

            TimeZone tz = mPlaceToEdit.getTimezone();
            if (tz != null) {
                // The timezone name is shown in its long form, using the daylight-saving variant
                // if the current date falls in daylight time in that zone.
                String tzname = tz.getDisplayName(tz.inDaylightTime(mData.getCurrentDate().getTime()), TimeZone.LONG);
                mTimezoneTextView.setText(tzname);
            }

            mPlaceName.setText(placeName);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mEditTimezone) {
            // The typed name is stored first, because updateViews resets the text field from the
            // Place's name when this activity resumes.
            mPlaceToEdit.setName(mPlaceName.getText().toString());
            SelectTimezoneActivity.SetPlace(mPlaceToEdit, false);
            Intent intent = new Intent(this, SelectTimezoneActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                save();
                finish();
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        save();
        super.onBackPressed();
    }

    private void save() {
        if (mPlaceToEdit != null) {
            // This check must run before the removal below. It tells whether the place being
            // edited is the one currently selected.
            boolean selectedPlaceRenamed = mData.getPlace().equals(mPlaceToEdit);

            mData.removeFavorite(mSelectedPlaceIdx);

            mPlaceToEdit.setName(mPlaceName.getText().toString());
            // The favorite is removed and added again, so its index can change; the new index
            // returned by addPlace becomes the selection.
            int placeIndex = mData.addPlace(mPlaceToEdit);
            mData.setSelectedFavoriteIndex(placeIndex);

            if (selectedPlaceRenamed) {
                // The edited place is the current place: rename it as well
                Place place = mData.getPlace();
                place.setName(mPlaceToEdit.getName());
            }
        }
    }

    public static void SetPlace(Place place, int idx) {
        mPlaceToEdit = place;
        mSelectedPlaceIdx = idx;
    }
}
