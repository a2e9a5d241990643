/*
 * Lets the user pick a place by long-pressing a Google map, then stores it as the current place in
 * the shared DataModel. The map lives in a child SupportMapFragment created in onActivityCreated
 * and is fetched asynchronously in onResume. When the map is ready, the camera centres on the
 * current place if one is set. Each long press drops a single marker and starts a
 * ReverseGeocodingTask, which fills mSelectedPlace off the UI thread and then shows the resulting
 * text. The Add button saves mSelectedPlace and closes the activity.
 */
package com.welbelia.moonfacts;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.Place;

import java.io.IOException;
import java.util.List;

/**
 * The fragment is its own long-click listener, and it registers itself on the map only once
 * onMapReady has delivered a map.
 */
public class AddPlaceMapFragment extends UpdateableFragment
        implements
        com.google.android.gms.maps.GoogleMap.OnMapLongClickListener
{
    /**
     * Child map fragment held in R.id.map, either found there or newly created and added.
     */
    private SupportMapFragment mSupportMapFragment;
    /**
     * Stays null until onMapReady runs; onResume requests the map only while this is null.
     */
    private com.google.android.gms.maps.GoogleMap mGoogleMap;
    /**
     * Place under construction, created in onCreateView; the geocoding task writes its coordinates
     * and names, and the Add button stores it.
     */
    private Place mSelectedPlace;
    /**
     * Options of the last long-pressed marker, kept so onPostExecute can add it again after
     * clearing the map.
     */
    private MarkerOptions mSelectedLocationMarkerOptions;
    private TextView mSelectedLocation;
    private LinearLayout mTapAndHoldHintLayout;
    private LinearLayout mSelectedLocationLayout;
    /**
     * Application-wide model from MoonFactsApp, assigned in onCreateView before onResume reads it
     * in onMapReady.
     */
    private DataModel mData;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A map fragment already registered under R.id.map is reused, so a second one is never
        // added on top of it.
        android.support.v4.app.FragmentManager childFragmentManager = getChildFragmentManager();
        mSupportMapFragment = (SupportMapFragment)childFragmentManager.findFragmentById(R.id.map);
        if (mSupportMapFragment == null) {
            mSupportMapFragment = SupportMapFragment.newInstance();
            // Add the new map fragment to its container
            childFragmentManager.beginTransaction().add(R.id.map, mSupportMapFragment).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater .inflate(R.layout.fragment_add_place_map, container, false);

        mSelectedLocation = (TextView) view.findViewById(R.id.selectedLocationValue);

        Button addButton = (Button) view.findViewById(R.id.addPlaceButton);
        addButton.setText(getActivity().getString(R.string.add));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time zone is derived from the place before it becomes the current place and
                // joins the place list, then the activity closes.
                mData.updateTimeZone(mSelectedPlace);
                mData.setPlace(mSelectedPlace);
                mData.addPlace(mSelectedPlace);
                getActivity().finish();
            }
        });

        mTapAndHoldHintLayout = view.findViewById(R.id.tapAndHoldHintLayout);
        mSelectedLocationLayout = view.findViewById(R.id.selectedLocationLayout);

        mData = ((MoonFactsApp) getActivity().getApplication()).getData();
        mSelectedPlace = new Place();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request is skipped once a map is held, so returning to the fragment does not
        // register the listener twice.
        if (mGoogleMap == null) {
            mSupportMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
                if (googleMap != null) {
                    mGoogleMap = googleMap;
                    mGoogleMap.setOnMapLongClickListener(AddPlaceMapFragment.this);
                    Place place = mData.getPlace();
                    // If no place has been set yet, the camera is left at the map's default view.
                    if (place.isSet()) {
                        CameraUpdate location =
                            com.google.android.gms.maps.CameraUpdateFactory.newLatLng(
                                new LatLng(
                                    place.getLatitude(),
                                    place.getLongitude()));
                        CameraUpdate zoom = com.google.android.gms.maps.CameraUpdateFactory.zoomTo(10.0f);
                        // The camera jumps to the place at once and only the zoom to level 10 is
                        // animated.
                        mGoogleMap.moveCamera(location);
                        mGoogleMap.animateCamera(zoom);
                    }
                }
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // Clearing first keeps at most one selection marker on the map.
        mGoogleMap.clear();
        mSelectedLocationMarkerOptions = new MarkerOptions();
        mSelectedLocationMarkerOptions.position(latLng);
        CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng);
        mGoogleMap.animateCamera(update);
        mGoogleMap.addMarker(mSelectedLocationMarkerOptions);
        // The result row stays hidden while geocoding runs; onPostExecute shows it again.
        mSelectedLocationLayout.setVisibility(View.GONE);
        // A new task is needed for each press, because an AsyncTask instance can be executed only
        // once.
        new ReverseGeocodingTask(getActivity()).execute(latLng);
    }

    /**
     * Takes the pressed LatLng and returns the text to display for it; only params[0] is read.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {
        Context mContext;

        public ReverseGeocodingTask(Context context){
            super();
            mContext = context;
        }

        @Override
        protected String doInBackground(LatLng... params) {
            Geocoder geocoder = new Geocoder(mContext);
            double latitude = params[0].latitude;
            double longitude = params[0].longitude;
            // Coordinates are stored before the lookup so that getFormattedLatLon can use them in
            // both fallback branches.
            mSelectedPlace.setLatitude(latitude);
            mSelectedPlace.setLongitude(longitude);
            List<Address> addresses = null;
            String addressText = "";
            try {
                // Call the synchronous getFromLocation() method
                // by passing the latitude and longitude of
                // the user's location
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {
                // Get the first address
                Address address = addresses.get(0);
                String city = address.getLocality();
                String state = address.getAdminArea();
                String country = address.getCountryName();
                // Display text: locality "Lyon" with admin area "Rhône" gives "Lyon, Rhône", a
                // locality alone gives just "Lyon", and no locality gives the formatted
                // coordinates.
                if (city != null) {
                    if (state != null) {
                        addressText = String.format("%s, %s", city, state);
                    } else {
                        addressText = city;
                    }
                } else {
                    addressText = mData.getFormattedLatLon(mSelectedPlace);
                }
                mSelectedPlace.setCity(city);
                mSelectedPlace.setState(state);
                mSelectedPlace.setCountry(country);
                // The name becomes an empty string when there is no locality, while the city field
                // itself is set to null.
                mSelectedPlace.setName((city == null) ? "" : city);
            } else {
                // No address: the names of an earlier selection go, and the coordinates are shown.
                addressText = mData.getFormattedLatLon(mSelectedPlace);
                mSelectedPlace.resetNames();
            }
            return addressText;
        }

        @Override
        protected void onPostExecute(String address) {
            // Runs on the UI thread, so the views and the map are touched only here and not in
            // doInBackground.
            mSelectedLocation.setText(address);
            mTapAndHoldHintLayout.setVisibility(View.GONE);
            mSelectedLocationLayout.setVisibility(View.VISIBLE);
            mGoogleMap.clear();
            mGoogleMap.addMarker(mSelectedLocationMarkerOptions);
        }
    }
}
