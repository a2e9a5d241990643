/*
 * Lists the time zones in TimeZones.selectedTimeZones, one row per index, each with its city and
 * the UTC offset on the model's current date, and highlights the zone found at construction. A tap
 * looks up that row's zone and writes it either to the model's current place or to the place being
 * edited, where it is also marked as set by the user. The registered listener is told afterwards.
 * Filtering is not supported.
 */
package com.welbelia.moonfacts;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbelia.lunasolcallibrary.timezones.TimeZones;
import com.welbelia.lunasolcallibrary.timezones.ZoneInfoDB;
import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.Place;

import java.util.TimeZone;

/**
 * Adapter to display timezones in a recycle view for timezone selection.
 */
class TimezoneEntrySelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Filterable {

    /**
     * Click listener for the list. 
     */
    private OnViewHolderClickListener mOnViewHolderClickListener;
    
    private final Context mContext;
    private final DataModel mData;

    private final Place mPlaceToEdit;
    /**
     * True means a tap changes the model's current place; false means it changes mPlaceToEdit.
     */
    private final boolean mUpdateCurrentPlace;
    
    /**
     * Row highlighted in onBindViewHolder; it is fixed at construction, so a tap alone does not
     * move the highlight.
     */
    private final int mCurrentIdx;
    
    interface OnViewHolderClickListener {
        void onItemClick(View view, int position);
    }

    void setOnViewHolderClickListener(OnViewHolderClickListener onViewHolderClickListener) {
        this.mOnViewHolderClickListener = onViewHolderClickListener;
    }
    
    TimezoneEntrySelectorAdapter(Context context, DataModel data, Place placeToEdit, boolean updateCurrentPlace) {
        mContext = context;
        mData = data;
        mPlaceToEdit = placeToEdit;
        mUpdateCurrentPlace = updateCurrentPlace;
        
        if (mUpdateCurrentPlace) {
            mCurrentIdx = TimeZones.getTzIdx(mData.getPlace().getTimezoneId());
        } else {
            // placeToEdit is dereferenced here when updateCurrentPlace is false, so it must not be
            // null in that case.
            mCurrentIdx = TimeZones.getTzIdx(placeToEdit.getTimezoneId());            
        }        
    }  
   
    private class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView textLine1;
        TextView textLine2;
        LinearLayout twoLineItem;
  
        ViewHolder(View v) {
            super(v);
            // Click Listener
            v.setClickable(true);
            v.setOnClickListener(this);
            // Child views are looked up once per holder and reused on every bind.
            textLine1 = (TextView) v.findViewById(R.id.textLine1);
            textLine2 = (TextView) v.findViewById(R.id.textLine2);
            twoLineItem = (LinearLayout) v.findViewById(R.id.twoLineItem);
        }
        
        @Override
        public void onClick(View v) {
            handleClick(v, getAdapterPosition());
        }
    };
    
    /**
     * Create a new ViewHolder for a list item
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_tzitem_two_lines, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String city = TimeZones.getTimeZoneCity(position, mContext);
        String id = TimeZones.getTimeZoneId(position);
        TimeZone timezone = ZoneInfoDB.getZoneInfoDB().getTimeZone(id); 
        // The offset is computed for the model's current date rather than the present moment.
        String utcOffset = TimeZones.getOffset(timezone, mData.getCurrentDate());
        
        ViewHolder viewHolder = (ViewHolder) holder;
        setText(viewHolder, city, utcOffset);
        
        // Set background color (i.e., default white or highlight color for
        // the current timezone) of the layout and both text lines.
        int backgroundColor = (position == mCurrentIdx) ? Color.LTGRAY : Color.WHITE;
        // Every bind sets all three colours, so a recycled row that was highlighted goes back to
        // white.
        viewHolder.twoLineItem.setBackgroundColor(backgroundColor);
        viewHolder.textLine1.setBackgroundColor(backgroundColor);
        viewHolder.textLine2.setBackgroundColor(backgroundColor);
    }
    
    @Override
    public int getItemCount() {
        // One row per entry of the selected time zone list.
        return TimeZones.selectedTimeZones.length;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    private void setText(ViewHolder holder, String city, String offset) {
        // Each line is set only if the layout provides that view.
        if (holder.textLine1 != null)
            holder.textLine1.setText(city);
        if (holder.textLine2 != null)
            holder.textLine2.setText(offset);
    }    
    
    private void handleClick(View v, int position) {
        String id = TimeZones.getTimeZoneId(position);
        TimeZone timezone = ZoneInfoDB.getZoneInfoDB().getTimeZone(id); 

        // The flag chosen at construction decides whether the model's current place or the edited
        // place receives the zone.
        if (mUpdateCurrentPlace) {
            mData.setCurrentPlaceTimeZone(timezone);
        } else {
            if (mPlaceToEdit != null) {
                mPlaceToEdit.setTimezone(timezone);
                mPlaceToEdit.setTimezoneSetByUser(true);
            }
        }

        // The listener runs after the zone has been stored, so it sees the new value.
        if (mOnViewHolderClickListener != null) {
            mOnViewHolderClickListener.onItemClick(v, position);
        }
    }
    
    /**
     * No filtering is applied to the data of the Adapter.
     */
    @Override
    public Filter getFilter() {
        return null;
    }
}
