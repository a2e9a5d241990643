/*
 * A tab fragment that lists favorite places and handles adding, selecting, editing and removing
 * them. Tapping a row makes that place current in the shared DataModel, recalculates, and switches
 * to the overview. The add button sends free users with three or more places to an upgrade prompt
 * instead of the add screen. Long-press context actions use the row position the adapter recorded
 * during the long press. updateFields refreshes the date seek bar, the list and the hint after
 * data changes.
 */
package com.welbelia.moonfacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbelia.moonfacts.model.LocationSource;
import com.welbelia.moonfacts.model.MoonImages;
import com.welbelia.moonfacts.model.Place;

import java.util.Locale;

public class PlacesFragment extends UpdateableDateBrowserFragment {

    /**
     * Guards against stacking several limit dialogs when the add button is tapped repeatedly; it
     * is cleared by either dialog button or when building the dialog fails.
     */
    private boolean mShowingProVersionAlert = false;

    private PlaceEntrySelectorAdapter mEntrySelectorAdapter;
    private TextView mTapAndHoldHint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_places, container, false);
        initViews(rootView);
        initAds(rootView);

        Button addButton = (Button) rootView.findViewById(R.id.addButton);
        addButton.setText(getString(R.string.addPlace));

        mTapAndHoldHint = (TextView) rootView.findViewById(R.id.tapAndHoldHint);

        RecyclerView entryList;

        entryList = (RecyclerView) rootView.findViewById(R.id.favoritiesEntryList);
        // Declares that the RecyclerView's own size does not depend on the adapter contents, so
        // changes to the list do not force a re-measure of the RecyclerView.
        entryList.setHasFixedSize(true);
        entryList.setLayoutManager(new LinearLayoutManager(getActivity()));

        mEntrySelectorAdapter = new PlaceEntrySelectorAdapter(mData);
        mEntrySelectorAdapter.setOnViewHolderClickListener(new PlaceEntrySelectorAdapter.OnViewHolderClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Place place = mData.getFavoritePlaces().get(position);
                // The model is updated before doCalc() so the calculation uses the selected place
                // and source, and before showOverview() so the overview shows the new results.
                mData.setSelectedFavoriteIndex(position);
                mData.setPlace(place);
                mData.setCurrentLocationSource(LocationSource.LOCATION_PLACES);
                mData.doCalc();
                ((MainActivity)getActivity()).showOverview();
            }
        });
        mEntrySelectorAdapter.setUpdateMoonImageListener(new PlaceEntrySelectorAdapter.UpdateMoonImageListener() {
            @Override
            public void updateMoonImage(ImageView image, double moonAge, boolean northHemisphere) {
                MoonImages.setMoonPhaseImage(getContext(), image, moonAge, northHemisphere);
            }
        });
        entryList.setAdapter(mEntrySelectorAdapter);

        entryList.addItemDecoration(new DividerItemDecoration(getActivity()));
        // Registering the list lets long-pressed rows open the context menu that
        // onContextItemSelected handles.
        registerForContextMenu(entryList);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Free users may keep up to three favorites: with 2 saved the add screen opens,
                // and with 3 or more the limit dialog appears instead.
                if (!((MoonFactsApp) getActivity().getApplication()).isProVersion() && mData.getFavoritePlaces().size() >= 3) {
                    if (!mShowingProVersionAlert) { // show only one alert at a time
                        mShowingProVersionAlert = true;
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setMessage(R.string.placesLimit);
                            builder.setPositiveButton(R.string.upgradePro, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int which) {
                                    mShowingProVersionAlert = false;
                                    getActivity().startActivity(new Intent(getActivity(), UpgradeActivity.class));
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int which) {
                                    mShowingProVersionAlert = false;
                                }
                            });

                            builder.setTitle(R.string.limitTitle);

                            builder.show();

                        } catch (Exception e) {
                            mShowingProVersionAlert = false;
                            Log.e("MoonFacts", String.format(Locale.getDefault(), "exception in position alert dialog - %s", e.getMessage()));
                        }
                    }
                } else {
                    getActivity().startActivity(new Intent(v.getContext(), AddPlaceActivity.class));
                }
            }
        });

        return rootView;
    }

    @Override
    public void updateFields() {
        UpdateDateSeekBar();

        mEntrySelectorAdapter.notifyDataSetChanged();

        // The hint about long-pressing rows appears only when at least one place exists.
        mTapAndHoldHint.setVisibility(mData.getFavoritePlaces().size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the position stored by the adapter's long-click listener, since the context menu
        // callback does not identify the row itself.
        int pos = mEntrySelectorAdapter.getPosition();

        if (pos != -1) {
            int id = item.getItemId();
            switch (id){
                case R.id.editPlace:
                    // The place and its index are passed through a static setter before the
                    // activity starts, so EditPlaceActivity can read them when it is created.
                    EditPlaceActivity.SetPlace(mData.getFavoritePlaces().get(pos), pos);
                    startActivity(new Intent(this.getContext(), EditPlaceActivity.class));
                    return true;

                case R.id.removePlace:
                    mData.removeFavorite(pos);
                    // Refreshes the list and the hint after removal, so the count and the rows
                    // match the model.
                    updateFields();
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return false;
        }
    }

}
