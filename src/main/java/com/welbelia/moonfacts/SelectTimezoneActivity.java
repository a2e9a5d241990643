/*
 * A screen that lists time zones for a place, titled with the current model date. The place and an
 * update flag are handed in through the static SetPlace before the activity starts, and onCreate
 * passes them to the list adapter. Choosing an entry closes the screen. On create and on resume,
 * the list scrolls to the time zone of the model's current place.
 */
package com.welbelia.moonfacts;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.welbelia.lunasolcallibrary.timezones.TimeZones;
import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.Place;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class SelectTimezoneActivity extends AppCompatActivity {

    /**
     * Static so SetPlace can set these before the activity exists; they keep their values until
     * the next SetPlace call.
     */
    private static Place mPlaceToEdit;
    private static boolean mUpdateCurrentPlace;

    private RecyclerView mEntryList;
    private DataModel mData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_timezone);

        // Show the Up button in the action bar.
        setupActionBar();

        mData = ((MoonFactsApp) getApplication()).getData();

        // The title date uses the device's medium date format, giving a title like "Timezones
        // (date)".
        String dateString = DateFormat.getDateInstance(DateFormat.MEDIUM).format(mData.getCurrentDate().getTime());
        setTitle(String.format(Locale.getDefault(), "%s (%s)", getString(R.string.timezones), dateString));


        mEntryList = (RecyclerView) findViewById(R.id.entryList);
        mEntryList.setHasFixedSize(true);
        mEntryList.setLayoutManager(new LinearLayoutManager(this));

        // Passes the place and flag from SetPlace to the adapter, so SetPlace must be called
        // before this activity is started.
        TimezoneEntrySelectorAdapter listViewAdapter = new TimezoneEntrySelectorAdapter(this, mData, mPlaceToEdit, mUpdateCurrentPlace);
        listViewAdapter.setOnViewHolderClickListener(new TimezoneEntrySelectorAdapter.OnViewHolderClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The tap only closes the screen; the adapter handles the item itself.
                finish();
            }
        });
        mEntryList.setAdapter(listViewAdapter);


        // set the selected timezone entry
        TimeZone timezone = mData.getPlace().getTimezone();
        if (timezone != null) {
            String id = timezone.getID();
            // The list index comes from the zone ID's position in the TimeZones list.
            mEntryList.scrollToPosition(TimeZones.getTzIdx(id));
        }

    }

    /**
     * Set up the action bar.
     */
    private void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        int idx = TimeZones.getTzIdx(mData.getPlace().getTimezoneId());
        if (idx != -1) {
            // Scrolls two entries past the match so it does not sit at the very top: index 10
            // scrolls to 8, and indices 0 and 1 scroll to the entry itself.
            mEntryList.scrollToPosition(idx >= 2 ? idx - 2 : idx);
        }
    }

    public static void SetPlace(Place place, boolean updateCurrentPlace) {
        mPlaceToEdit = place;
        mUpdateCurrentPlace = updateCurrentPlace;
    }
}
