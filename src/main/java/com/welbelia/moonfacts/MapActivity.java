/*
 * Full-screen map of the shared DataModel, hosted by a MapFragment, with an up button and a share
 * action. At share time, the sharing handler asks the fragment for its GoogleMap and whether sun
 * or moon info is shown, then picks the matching text from the model. Menu actions go to the
 * fragment, and the storage permission result goes to the handler.
 */
package com.welbelia.moonfacts;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.SharingHandler;

public class MapActivity extends AppCompatActivity {

    /**
     * Shared model from the application, read here only for share texts.
     */
    private DataModel mData;
    private SharingHandler mSharingHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        mData = ((MoonFactsApp) getApplication()).getData();

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map, menu);

        // Locate the share MenuItem
        MenuItem item = menu.findItem(R.id.menu_item_share);

        // Create the sharing handler
        mSharingHandler = new SharingHandler(this, new SharingHandler.DataProvider() {
            @Override
            public String getMessage() {
                // The fragment is looked up on each call. If it is missing, the message is empty.
                // Otherwise the sun or moon text is built with the argument true.
                MapFragment f = ((MapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment));
                if (f != null) {
                    return (f.isShowSunInfo())
                            ? mData.getTweetSun(true)
                            : mData.getTweetMoon(true);
                }
                return "";
            }

            @Override
            public GoogleMap getGoogleMap() {
                MapFragment f = ((MapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment));
                if (f != null) {
                    return f.getGoogleMap();
                }
                return null;
            }
        });
        // Hook up with listener
        item.setOnMenuItemClickListener(mSharingHandler);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the today action and up navigation need the fragment to exist. Without it, every
        // item returns false, including home.
        MapFragment f = ((MapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment));
        if (f != null) {
            // Handle the GoTo today Action Item at first because we load it
            // dynamically and therefore can not use a case
            if (getString(R.string.goToToday).equals(item.getTitle())) {
                f.today();
                return true;
            } else if (item.getItemId() == android.R.id.home) {
                // navigate up to the parent activity
                NavUtils.navigateUpFromSameTask(this);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case DataModel.PERMISSION_REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Sharing continues only when the first result is a grant. A denial or cancel
                    // does not call the handler, whereas MainActivity passes false.
                    mSharingHandler.doShareIntent(true);
                }
                break;
            }
        }
    }
}
