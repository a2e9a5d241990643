/*
 * A RecyclerView adapter that shows each favorite place from the DataModel as a row with its name,
 * location, coordinates, moon rise and set times, and a moon phase image. Each bind runs a fresh
 * calculation for that place into a new CalcResult, so rows show values computed at bind time.
 * Taps pass through handleClick to an optional click listener. A long press records the row
 * position in mPosition, which the hosting fragment reads when a context menu item is chosen.
 * Drawing the phase image is handed to a separate listener, so the adapter itself does not depend
 * on image resources.
 */
package com.welbelia.moonfacts;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbelia.moonfacts.model.CalcResult;
import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.Place;

class PlaceEntrySelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Row index of the last long-pressed item; it starts at 0 and changes only when a row is
     * long-pressed or setPosition is called.
     */
    private int mPosition;

    interface OnViewHolderClickListener {
        void onItemClick(View view, int position);
    }
    interface UpdateMoonImageListener {
        /**
         * Sets the phase image for a row from the moon age and the hemisphere of the place.
         */
        void updateMoonImage(ImageView image, double moonAge, boolean northHemisphere);
    }

    private UpdateMoonImageListener mUpdateMoonImageListener;
    private OnViewHolderClickListener mOnViewHolderClickListener;

    void setOnViewHolderClickListener(OnViewHolderClickListener onViewHolderClickListener) {
        mOnViewHolderClickListener = onViewHolderClickListener;
    }
    void setUpdateMoonImageListener(UpdateMoonImageListener updateMoonImageListener) {
        mUpdateMoonImageListener = updateMoonImageListener;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        TextView textLine1;
        TextView textLine2;
        TextView textLine3;
        TextView favMoonRiseValue;
        TextView favMoonSetValue;
        ImageView favMoonPhaseImage;

        ViewHolder(View view) {
            super(view);

            view.setClickable(true);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);

            textLine1 = (TextView) view.findViewById(R.id.textLine1);
            textLine2 = (TextView) view.findViewById(R.id.textLine2);
            textLine3 = (TextView) view.findViewById(R.id.textLine3);

            favMoonRiseValue = (TextView) view.findViewById(R.id.FavItemMoonriseValue);
            favMoonSetValue = (TextView) view.findViewById(R.id.FavItemMoonsetValue);
            favMoonPhaseImage = (ImageView) view.findViewById(R.id.favMoonPhaseImage);

        }

        @Override
        public void onClick(View v) {
            // Passes the current adapter position, so a click still maps to the right entry after
            // the list has changed.
            handleClick(v, getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(android.view.ContextMenu menu, View view, android.view.ContextMenu.ContextMenuInfo menuInfo) {
            // Each long-pressed row inflates the same places menu; the chosen item is handled by
            // the fragment's onContextItemSelected.
            MenuInflater inflater = new MenuInflater(view.getContext());
            inflater.inflate(R.menu.places_context_menu, menu);
        }
    }

    private final DataModel mData;

    PlaceEntrySelectorAdapter(DataModel data) {
        mData = data;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_favitem_three_lines_rise_set, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolder vh = (ViewHolder) holder;
        vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Records the row before the context menu opens; returning false leaves the long
                // press unconsumed, so the view goes on to create the context menu.
                mPosition = vh.getLayoutPosition();
                return false;
            }
        });

        Place entry = mData.getFavoritePlaces().get(position);

        CalcResult res = new CalcResult();

        // Fills res with the rise and set strings, their order and the moon age for this entry.
        mData.doCalc(entry, res);

        // Arrows mark the direction, so each time still reads correctly after the swap below.
        res.moonrise = res.moonrise + "\u2191";
        res.moonset = res.moonset + "\u2193";

        // Puts whichever event comes first in the first column: if the moon sets before it rises,
        // the set time with its down arrow is shown in the moonrise slot.
        if (!res.moonriseBeforeMoonset) {
            String moonset = res.moonset;
            res.moonset = res.moonrise;
            res.moonrise = moonset;
        }

        // set textviews
        setText(vh, entry.getName(), mData.getFormattedLocation(entry), mData.getFormattedLatLon(entry), res.moonrise, res.moonset);

        // With no listener set, the phase image keeps whatever it last showed.
        if (mUpdateMoonImageListener != null) {
            mUpdateMoonImageListener.updateMoonImage(vh.favMoonPhaseImage, res.moonAge, entry.northernHemisphere());
        }
    }

    @Override
    public int getItemCount() {
        // The count is read from the model on every call, so callers must notify the adapter after
        // adding or removing favorites.
        return mData.getFavoritePlaces().size();
    }

    private void setText(ViewHolder vh, String text1, String text2, String text3, String entryMoonRise, String entryMoonSet) {
        setTextViewText(vh.textLine1, text1);
        setTextViewText(vh.textLine2, text2);
        setTextViewText(vh.textLine3, text3);
        setTextViewText(vh.favMoonRiseValue, entryMoonRise);
        setTextViewText(vh.favMoonSetValue, entryMoonSet);
    }

    private void setTextViewText(TextView textView, String str) {
        // A view missing from the inflated layout is skipped instead of causing a null pointer
        // exception.
        if (textView != null) {
            textView.setText(str);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Removes the listener set in onBindViewHolder so a recycled view holds no handler tied to
        // its earlier binding.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    private void handleClick(View view, int position) {
        if (mOnViewHolderClickListener != null) {
            mOnViewHolderClickListener.onItemClick(view, position);
        }
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
