package com.welbelia.moonfacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.i;
import android.support.v4.app.l;
import android.support.v4.app.m;
import android.support.v4.app.r;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.a;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Action bar tabs and ViewPager pages are kept in step both ways. Selecting a tab moves the pager,
 * and swiping the pager selects the tab.
 */
public class AddPlaceActivity extends AppCompatActivity implements a.d {
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_place);
        final a actionBar = getSupportActionBar();
        actionBar.b(2/*ActionBar.NAVIGATION_MODE_TABS*/);
        actionBar.a(true);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.i() {
            @Override
            public void onPageSelected(int position) {
                actionBar.a(position);
            }
        });

        // One tab is added per page, in order, so a tab's position equals its page index. There
        // are 2 or 3 tabs, depending on Play services.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.a(actionBar.b().a(mSectionsPagerAdapter.getPageTitle(i)).a(this));
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                r.a(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void updateFields() {
        a actionBar = getSupportActionBar();
        // Refreshes the page that belongs to the currently selected tab.
        getFragment(actionBar.d().a()).updateFields();
    }

    private UpdateableFragment getFragment(int position) {
        // Looks the page fragment up by tag, for example "android:switcher:<pager id>:1" for page
        // 1.
        String name = "android:switcher:" + mViewPager.getId() + ":" + position;
        UpdateableFragment fragment = (UpdateableFragment) getSupportFragmentManager().a(name);
        if (fragment == null) {
            // The fallback is a new instance that is not added to the fragment manager. The casts
            // require every page fragment to implement UpdateableFragment.
            fragment = (UpdateableFragment) mSectionsPagerAdapter.getItem(position);
        }
        return fragment;
    }

    @Override public void onTabSelected(a.c tab, m ft) {
        mViewPager.setCurrentItem(tab.a());
    }

    @Override public void onTabUnselected(a.c tab, m ft) {
        // Hides the keyboard of the page being left.
        UpdateableFragment fragment = getFragment(tab.a());
        if (fragment != null) {
            fragment.hideKeyboard();
        }
    }

    @Override public void onTabReselected(a.c tab, m ft) {
    }

    public class SectionsPagerAdapter extends l {
        public SectionsPagerAdapter(i fm) {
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
