/*
 * Shows the search results that AddPlaceSearchFragment fills, one two-line row each, and turns a
 * tapped row into the current place. Rows with airport codes show the codes, then the name joined
 * to the detailed name. Other rows show the name and the formatted country code. A tap builds a
 * Place, gives it a time zone, makes it current and adds it to the model, then notifies the click
 * listener.
 */
package com.welbelia.moonfacts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.welbelia.moonfacts.model.City;
import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.Place;

import java.util.ArrayList;

class CitySearchSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private final DataModel mData;
    private final Context mContext;
    /**
     * Owned and refilled by the fragment; until it is set, getItemCount reports 0.
     */
    private ArrayList<City> mSearchResults;
    private OnViewHolderClickListener mOnViewHolderClickListener;

    interface OnViewHolderClickListener {
        void onItemClick();
    }

    /**
     * Keeps the caller's list itself, so the caller must call notifyDataSetChanged after changing
     * it.
     */
    void setSearchResults(ArrayList<City> searchResults) {
        mSearchResults = searchResults;
    }

    void setOnViewHolderClickListener(OnViewHolderClickListener onViewHolderClickListener) {
        mOnViewHolderClickListener = onViewHolderClickListener;
    }

    CitySearchSelectorAdapter(Context context, DataModel data) {
        super();
        mContext = context;
        mData = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.city_search_result_cell, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder pHolder, int position) {
        ViewHolder holder = (ViewHolder)pHolder;
        City entry = mSearchResults.get(position);
        String airportCodes = entry.getAirportCodes();
        if (airportCodes.length() > 0) {
            holder.textLine1.setText(airportCodes);
            String name1 = entry.getName();
            String name2 = entry.getDetailedName();
            if (name1.length() > 0 && name2.length() > 0) {
                name1 += ", " + name2;
            }
            holder.textLine2.setText(name1);
        } else {
            holder.textLine1.setText(entry.getName());
            holder.textLine2.setText(entry.getFormattedCountryCode(mContext));
        }
    }

    @Override
    public int getItemCount() {
        if (null != mSearchResults) {
            return mSearchResults.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    /**
     * Builds the Place in the same order as the map fragment's Add button: time zone first, then
     * set it as current, then add it to the list.
     */
    private void handleClick(View v, int position) {
        City entry = mSearchResults.get(position);

        // Set up a Place object
        String name = entry.getName();
        String city = entry.getName();
        String country = entry.getCountry(mContext);
        // For airports the detailed name is split at commas; exactly two parts, as in "A, B", give
        // city "A" and country "B". Any other count keeps the entry's name as the city and the
        // entry's own country.
        if (entry.getAirportCodes().length() > 0) {
            String [] tokens = entry.getDetailedName().split(",");
            if (tokens.length == 2) {
                city = tokens[0].trim();
                country = tokens[1].trim();
            }
        }
        Place place = new Place();
        place.setCountry(country);
        place.setState(entry.getState(mContext));
        place.setCity(city);
        // The place name stays the entry name, which for an airport is the airport's name rather
        // than its city.
        place.setName(name);
        place.setLatitude(entry.getLatitude());
        place.setLongitude(entry.getLongitude());
        mData.updateTimeZone(place);
        mData.setPlace(place);
        mData.addPlace(place);

        if (mOnViewHolderClickListener != null) {
            mOnViewHolderClickListener.onItemClick();
        }
    }

    // Member classes
    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView textLine1;
        final TextView textLine2;

        ViewHolder(View v) {
            super(v);
            v.setClickable(true);
            v.setOnClickListener(this);
            textLine1 = (TextView)v.findViewById(R.id.textLine1);
            textLine2 = (TextView)v.findViewById(R.id.textLine2);
        }

        @Override
        public void onClick(View v) {
            // Taps on a row without a current adapter position, such as one being removed, are
            // ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                handleClick(v, getAdapterPosition());
            }
        }
    }
}
