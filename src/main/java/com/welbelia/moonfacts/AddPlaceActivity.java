package com.welbelia.moonfacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Action bar tabs and ViewPager pages are kept in step both ways. Selecting a tab moves the pager,
 * and swiping the pager selects the tab.
 */
public class AddPlaceActivity extends AppCompatActivity implements ActionBar.TabListener {
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_place);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // One tab is added per page, in order, so a tab's position equals its page index. There
        // are 2 or 3 tabs, depending on Play services.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener(this));
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void updateFields() {
        ActionBar actionBar = getSupportActionBar();
        // Refreshes the page that belongs to the currently selected tab.
        getFragment(actionBar.getSelectedTab().getPosition()).updateFields();
    }

    private UpdateableFragment getFragment(int position) {
        // Looks the page fragment up by tag, for example "android:switcher:<pager id>:1" for page
        // 1.
        String name = "android:switcher:" + mViewPager.getId() + ":" + position;
        UpdateableFragment fragment = (UpdateableFragment) getSupportFragmentManager().findFragmentByTag(name);
        if (fragment == null) {
            // The fallback is a new instance that is not added to the fragment manager. The casts
            // require every page fragment to implement UpdateableFragment.
            fragment = (UpdateableFragment) mSectionsPagerAdapter.getItem(position);
        }
        return fragment;
    }

    @Override public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Hides the keyboard of the page being left.
        UpdateableFragment fragment = getFragment(tab.getPosition());
        if (fragment != null) {
            fragment.hideKeyboard();
        }
    }

    @Override public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public Fragment getItem(int position) {
            Fragment f = null;
            switch (position) {
                case 0:
                    f = new AddPlaceSearchFragment();
                    break;
                case 1:
                    // Page 1 is the map only when Play services are present, otherwise the
                    // coordinates form. Case 2 is reachable only when getCount returns 3.
                    f = Helpers.hasGooglePlayServices(getApplicationContext()) ? new AddPlaceMapFragment()
                            : new AddPlaceGeoCoordinatesFragment();
                    break;
                case 2:
                    f = new AddPlaceGeoCoordinatesFragment();
                    break;
            }

            return f;
        }

        @Override public int getCount() {
            // getItem and getPageTitle repeat this check, so all three must use the same
            // condition.
            return Helpers.hasGooglePlayServices(getApplicationContext()) ? 3 : 2;
        }

        @Override public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return AddPlaceActivity.this.getString(R.string.searchCity).toUpperCase(l);
                case 1:
                    return Helpers.hasGooglePlayServices(getApplicationContext()) ? AddPlaceActivity.this.getString(R.string.map).toUpperCase(l)
                        : AddPlaceActivity.this.getString(R.string.placeCoords).toUpperCase(l);
                case 2:
                    return AddPlaceActivity.this.getString(R.string.placeCoords).toUpperCase(l);
            }

            return null;
        }
    }
}
