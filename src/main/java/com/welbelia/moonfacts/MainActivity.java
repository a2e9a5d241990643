/*
 * Main screen: a ViewPager of fragments mirrored by action bar tabs, driven by the DataModel
 * shared through the application object. Tabs and pages stay in step both ways, and a tab's
 * position equals its page index. While resumed, the activity observes the model. Each
 * notification, menu action or resume recomputes with doCalc and refreshes only the selected
 * fragment. The options menu wires sharing, hides the map when Play services are missing, and
 * opens other screens. Permission results either start GPS or finish sharing.
 */
package com.welbelia.moonfacts;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.welbelia.lunasolcallibrary.Base64;
import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.LocationSource;
import com.welbelia.moonfacts.model.Place;
import com.welbelia.moonfacts.model.SharingHandler;
import com.welbelia.privacymanager.ConsentActivity_;
import com.welbelia.privacymanager.PrivacyManager;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * Application main activity. Hosts the tabbed sections and handles the
 * menu bar.
 */
public class MainActivity
        extends AppCompatActivity
        implements
        android.support.v7.app.ActionBar.TabListener,
        Observer {

    /**
     * Its count and titles define the tabs. Its pro flag is re-read on every resume.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    /**
     * The application-wide model. This activity loads it, observes it while resumed and asks it to
     * recalculate.
     */
    private DataModel mData;
    private SharingHandler mSharingHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "onCreate");

        // Make sure AsyncTask is loaded on the main thread
        try {
            // Class.forName runs AsyncTask's static initialisers at this point. Any failure is
            // ignored and startup continues.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mData = ((MoonFactsApp) getApplication()).getData();
        // Loaded before the pager and tabs are built. onResume loads it again.
        mData.load(this);

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // tab navigation mode
            actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_TABS);
        }

        // Create the adapter that will return a fragment for each of the
        // primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mSectionsPagerAdapter.setProVersion(((MoonFactsApp) getApplication()).isProVersion());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps the tab bar in step when the user swipes between pages. The reverse direction is
        // handled in onTabSelected.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (actionBar != null) {
                    actionBar.setSelectedNavigationItem(position);
                }
            }
        });

        if (actionBar != null) {
            updateActionBar(actionBar);
        }

        // load new place if passed by intent
        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                if (b.containsKey("place")) {
                    try {
                        // The extra holds a Base64-encoded Place. If decoding fails, the stack
                        // trace is printed and the current place stays unchanged.
                        Place place = (Place) Base64.decodeToObject(b.getString("place"), Place.class);
                        mData.setPlace(place);
                    } catch (IOException | ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "onCreate - done");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options, menu);

        // Locate the share MenuItem
        MenuItem item = menu.findItem(R.id.menu_item_share);

        // Create the sharing handler
        mSharingHandler = new SharingHandler(this, new SharingHandler.DataProvider() {
            @Override
            public String getMessage() {
                // Share text comes from the selected fragment. The handler is created only here,
                // when the menu is built.
                return getCurrentFragment().getTweet();
            }

            @Override
            public GoogleMap getGoogleMap() {
                // This screen has no map, so the handler is given none.
                return null;
            }
        });

        // Hook up with listener
        item.setOnMenuItemClickListener(mSharingHandler);

        MenuItem mapItem = menu.findItem(R.id.mymap);
        if (mapItem != null) {
            // After a failed check, the notify flag is cleared so later menu builds do not show
            // the dialog again. The map item is hidden whenever services are missing.
            if (!Helpers.checkGooglePlayServicesAvailable(this, getApplicationContext(), mData.notifyUserOfMissingPlayServices())) {
                mData.setNotifyUserOfMissingPlayServices(false);
                Log.i("MoonFacts", "No Google Play Services --> no map for you");
                mapItem.setVisible(false);
            } else {
                Log.i("MoonFacts", "Google Play Services found");
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs before each menu display, so the upgrade item disappears once the pro version is
        // detected.
        if (menu.findItem(R.id.upgrade) != null) {
            if (((MoonFactsApp) getApplication()).isProVersion()) {
                menu.removeItem(R.id.upgrade);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle the GoTo today Action Item at first because we load it dynamically and therefore can not use a case
        if (getString(R.string.goToToday).equals(item.getTitle())) {
            // Calls today() on the model and on the selected fragment, then recomputes and
            // refreshes.
            mData.today();
            getCurrentFragment().today();
            updateFields();
            return true;
        }

        switch (item.getItemId()) {
            case R.id.settings:
                this.startActivity(new Intent(this, SettingsActivity.class));
                return true;

            case R.id.changeTZ:
                SelectTimezoneActivity.SetPlace(null, true);
                this.startActivity(new Intent(this, SelectTimezoneActivity.class));
                return true;

            case R.id.updateGPSPosition:
                updateGPSLocation();
                return true;

            case R.id.myplaces:
                showPlaces();
                return true;

            case R.id.changeTime:
                new TimePickerFragment().show(getSupportFragmentManager(), "timePicker");
                return true;

            case R.id.changeDate:
                new DatePickerFragment().show(getSupportFragmentManager(), "datePicker");
                return true;

            case R.id.glossary:
                this.startActivity(new Intent(this, GlossaryActivity.class));
                return true;

            case R.id.mymap:
                this.startActivity(new Intent(this, MapActivity.class));
                return true;

            case R.id.about: {
                Intent intent = new Intent(this, AboutActivity.class);
                // tab_idx picks which AboutActivity tab opens: 0 here, 1 for the privacy entry.
                intent.putExtra("tab_idx", 0);
                this.startActivity(intent);
                return true;
            }

            case R.id.privacy: {
                Intent intent = new Intent(this, AboutActivity.class);
                intent.putExtra("tab_idx", 1);
                this.startActivity(intent);
                return true;
            }

            case R.id.upgrade: {
                Intent intent = new Intent(this, UpgradeActivity.class);
                startActivity(intent);
                return true;
            }
        }
        // Unhandled items return false so the framework can process them further.
        return false;
    }

    /**
     * Switch the view pager to the selected tab
     *
     * @param tab                    the selected Tab
     * @param fragmentTransaction    - FragmentTransaction
     */
    @Override
    public void onTabSelected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        Log.i("MoonFacts", "onTabSelected");

        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
        UpdateableFragment f = getFragment(tab.getPosition());
        if (f != null) {
            // Only a resumed fragment is refreshed here.
            if (f.isResumed()) {
                f.updateFields();
            }
        }
    }

    @Override
    public void onTabUnselected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "onTabUnselected");
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "lastSelectedTab: " + tab.getPosition());
    }

    @Override
    public void onTabReselected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // empty
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "MainActivity::onResume()");

        PrivacyManager pm = PrivacyManager.getInstance();
        // If there is no PrivacyManager instance, the consent check is skipped. Missing consent
        // opens the consent screen instead of starting GPS. Otherwise GPS starts only when the
        // source is the GPS receiver, no valid position exists yet, and location services check
        // out.
        if (pm != null && !pm.hasConsent(this)) {
        // Start privacy consent Dialog
        Intent intent = new Intent(this, ConsentActivity_.class);
        // The consent screen is opened with CLEAR_TOP and NEW_TASK, and the app name is passed as
        // its title.
        intent. addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", getString(R.string.app_name));
        startActivity(intent);
        } else {
            if (mData.getCurrentLocationSource() == LocationSource.GPS_RECEIVER && !mData.hasValidPosition() ) {
                if (mData.checkAndInitLocationServices(this)) {
                    mData.startGPS(this);
                }
            }
        }

        // load, addObserver and resume here pair with deleteObserver and pause in onPause. As a
        // result, model notifications reach this activity only between resume and pause.
        mData.load(this);
        mData.addObserver(this);
        mData.resume();

        // Compares the adapter's pro flag before and after re-reading it. On a switch, the pages
        // are invalidated and the tabs rebuilt so both match the adapter.
        boolean oldVersion = mSectionsPagerAdapter.isProVersion();
        mSectionsPagerAdapter.setProVersion(((MoonFactsApp) getApplication()).isProVersion());

        // if we switched between pro and free version, we need to update the views
        if (oldVersion != mSectionsPagerAdapter.isProVersion()) {
            mSectionsPagerAdapter.notifyDataSetChanged();
            final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                updateActionBar(actionBar);
            }
        }

        updateFields();

        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "MainActivity::onResume() - done");
    }

    @Override
    protected void onPause() {
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "MainActivity::onPause()");
        super.onPause();
        mData.deleteObserver(this);
        mData.pause();
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "MainActivity::onPause() - done");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "MainActivity::onStop");
    }

    //
    // Update all fields having changed
    //
    protected void updateFields() {
        // doCalc runs before the refresh so the fragment reads freshly computed values. With no
        // action bar or no selected tab, only the calculation happens.
        mData.doCalc();
        UpdateableFragment f = getCurrentFragment();
        if (f != null) {
            f.updateFields();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every model notification triggers a full recompute and a refresh of the selected tab.
        updateFields();
    }

    /**
     * Show tabs for current place objects
     */
    public void showPlaces() {
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Index 4 is used as the places tab and index 0 as the overview. Both rely on the tab
            // order matching the adapter's pages.
            actionBar.selectTab(actionBar.getTabAt(4));
        }
    }

    /**
     * Show sun && moon overview
     */
    public void showOverview() {
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.selectTab(actionBar.getTabAt(0));
        }
    }

    public void updateGPSLocation() {
        // When switching from another source, the place is replaced with a fresh Place that keeps
        // only the current time zone. GPS is then marked as the source and the fields are
        // refreshed before GPS starts.
        if (mData.getCurrentLocationSource() != LocationSource.GPS_RECEIVER) {
            // setPlace with timezone --> clears all data but timezone
            Place place = new Place();
            place.setTimezone(mData.getCurrentTimezone());
            mData.setPlace(place);

            mData.setCurrentLocationSource(LocationSource.GPS_RECEIVER);
            updateFields();
        }

        if (mData.checkAndInitLocationServices(this)) {
            mData.startGPS(this);
        }
        // If GPS has not started, the fields are refreshed straight away.
        if (!mData.hasStartedGPS()) {
            updateFields();
        }
    }

    private UpdateableFragment getCurrentFragment() {
        // Returns null when there is no action bar or no selected tab. The tab position doubles as
        // the page index.
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        android.support.v7.app.ActionBar.Tab tab = null;
        if (actionBar != null) {
            tab = actionBar.getSelectedTab();
            if (tab != null) {
                return getFragment(tab.getPosition());
            }
        }
        return null;
    }

    private UpdateableFragment getFragment(int index) {
        // Look up the fragment the ViewPager created under its generated tag
        String fragmentTag = "android:switcher:" + mViewPager.getId() + ":" + index;
        UpdateableFragment f = (UpdateableFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        // The fallback is whatever the adapter's getItem returns for that index, which the
        // fragment manager does not hold under the pager's tag.
        if (f == null) // fall back to the adapter
        {
            f = mSectionsPagerAdapter.getItem(index);
        }
        return f;
    }

    /**
     * Sets the according settings for each tab
     *
     * @param actionBar the action bar to enhance
     */
    private void updateActionBar(android.support.v7.app.ActionBar actionBar) {
        actionBar.setTitle(((MoonFactsApp) getApplication()).getAppName());
        // All tabs are removed first so a rebuild after a pro/free switch does not duplicate them.
        // One tab per adapter page is then added in order, each reporting to this activity.
        actionBar.removeAllTabs();

        for (int j = 0; j < mSectionsPagerAdapter.getCount(); j++) {
            android.support.v7.app.ActionBar.Tab tab =
                    actionBar.newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(this, j))
                            .setTabListener(this);
            actionBar.addTab(tab);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the first grant result is checked. A granted location permission initialises
            // providers and starts GPS. A denied or cancelled request opens manual place entry.
            case DataModel.PERMISSION_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, initLocationProviders
                    mData.initLocationProviders();
                    mData.startGPS(this);
                } else {
                    // permission denied, enter Location manually
                    Intent intent = new Intent(this, AddPlaceActivity.class);
                    startActivity(intent);
                    Log.e("MoonFacts", "Permission to get GPS/Wifi position not granted");
                }
                break;
            }
            case DataModel.PERMISSION_REQUEST_STORAGE: {
                boolean ok = false;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ok = true;
                }
                // The sharing handler gets the outcome either way. It is created in
                // onCreateOptionsMenu, so this relies on the menu having been built before the
                // request.
                mSharingHandler.doShareIntent(ok);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In the free version, pressing back on tab index 2 returns to tab 0 and consumes the
        // press. In every other case the default back handling runs.
        boolean callSuper = true;
        // When on the third tab of the free version and android back is hit,
        // we want to show the "Overview" page
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!((MoonFactsApp) getApplication()).isProVersion()) {
                final android.support.v7.app.ActionBar.Tab tab = actionBar.getSelectedTab();
                if (tab != null
                        && tab.getPosition() == 2) {
                    actionBar.selectTab(actionBar
                            .getTabAt(0));
                    callSuper = false;
                }
            }
        }
        if (callSuper) {
            super.onBackPressed();
        }
    }
}
