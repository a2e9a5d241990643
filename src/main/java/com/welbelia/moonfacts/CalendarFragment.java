/*
 * Shows a scrolling month list in a RecyclerView, with a banner for location and time zone. The
 * list is built from MonthViewData, starting at the model's current date. updateFields refreshes
 * the banner and rebuilds the current day when the model's date has moved on. It then scrolls to
 * the current day. Tapping any entry asks MainActivity to show the overview.
 */
package com.welbelia.moonfacts;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbelia.moonfacts.model.MonthViewData;

import java.util.Calendar;

public class CalendarFragment extends UpdateableFragment {

    private MonthViewEntrySelectorAdapter mMonthViewEntrySelectorAdapter;
    protected RecyclerView mEntryList;

    /**
     * Copy of the date the month view was last built for; updateFields compares it with the
     * model's date.
     */
    private Calendar mMonthViewCurrentDate;
    private MonthViewData mMonthViewData;
    private LocationBanner mLocationBanner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        initAds(view);

        // Save a few controls in helper instances for later use and for easy updates
        TextView locationTextControl = (TextView) view.findViewById(R.id.LocationText);
        TextView timezoneNameControl = (TextView) view.findViewById(R.id.TimezoneName);
        mLocationBanner = new LocationBanner(locationTextControl, timezoneNameControl, mData);

        mMonthViewData = new MonthViewData();
        mMonthViewData.init(mData.getCurrentDate());
        mMonthViewCurrentDate =
                (Calendar) mData.getCurrentDate().clone();

        mEntryList = (RecyclerView) view.findViewById(R.id.moonMonthList);
        mEntryList.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mEntryList.setLayoutManager(layoutManager);
        mMonthViewEntrySelectorAdapter =
                new MonthViewEntrySelectorAdapter(getActivity(), mData, mMonthViewData, getContext());
        mMonthViewEntrySelectorAdapter.setOnViewHolderClickListener(new MonthViewEntrySelectorAdapter.OnViewHolderClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The tapped position is not used; every entry leads to the same overview.
                MainActivity activity = (MainActivity)getActivity();
                if (activity != null) {
                    activity.showOverview();
                }
            }
        });
        mEntryList.setAdapter(mMonthViewEntrySelectorAdapter);
        FragmentActivity parentActivity = getActivity();
        if (parentActivity != null) {
            mEntryList.addItemDecoration(new DividerItemDecoration(parentActivity));
        }
        return view;
    }

    @Override
    public void updateFields() {
        mLocationBanner.update(getActivity());

        // The list is rebuilt and redrawn only when the date differs from the stored copy, not on
        // every update.
        if (!mData.isCurrentDate(mMonthViewCurrentDate)) {
            // The current date has changed. Update the month-view
            mMonthViewCurrentDate = (Calendar) mData.getCurrentDate().clone();
            mMonthViewData.updateCurrentDay(mMonthViewCurrentDate);
            mMonthViewEntrySelectorAdapter.notifyDataSetChanged();
        }

        selectCurrentDate();
    }

    private void selectCurrentDate() {
        // Scroll target is the start index of section 12 plus the current day of the month; a
        // start of 40 on day 5 scrolls to position 45.
        int idx = mMonthViewData.getMonthViewSection(12).startItemIdx + mMonthViewData.getCurrentDayOfMonth();
        mEntryList.scrollToPosition(idx);
    }
}
