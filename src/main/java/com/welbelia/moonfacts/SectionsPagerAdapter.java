/*
 * Maps the five main tabs to their fragments and titles. Positions 0 through 4 are Overview, Moon,
 * Sun, Calendar and Places, and getItem and getPageTitle must use the same order. The pro flag is
 * stored for callers to query; it does not change which pages or titles are returned.
 */
package com.welbelia.moonfacts;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.Locale;

/**
 * A pager adapter that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private boolean mProVersion = false;

    SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public boolean isProVersion() {
        return mProVersion;
    }

    void setProVersion(boolean proVersion) {
        mProVersion = proVersion;
    }

    @Override
    public UpdateableFragment getItem(int position) {
        UpdateableFragment fragment = null;
        // Only positions 0 to 4 create a fragment; any other value returns null, and getCount
        // keeps the pager within that range.
        switch (position) {
            case 0:
                fragment = new OverviewFragment();
                break;
            case 1:
                fragment = new DetailsMoonFragment();
                break;
            case 2:
                fragment =  new DetailsFragment();
                break;
            case 3:
                fragment =  new CalendarFragment();
                break;
            case 4:
                fragment = new PlacesFragment();
                break;
        }
        return fragment;
    }

    CharSequence getPageTitle(Activity context, int position) {
        Locale locale = Locale.getDefault();
        String title = "";
        switch (position) {
            case 0:
                title = context.getString(R.string.overview);
                break;
            case 1:
                title = context.getString(R.string.moon);
                break;
            case 2:
                title = context.getString(R.string.sun);
                break;
            case 3:
                title = context.getString(R.string.calendar);
                break;
            case 4:
                title = context.getString(R.string.places);
                break;
        }

        // Uses the device's default locale so the case conversion follows that language's rules.
        return title.toUpperCase(locale);
    }
    @Override
    public int getCount() {
        // Must match the number of cases in getItem and getPageTitle.
        return 5;
    }

    @Override
    public int getItemPosition(Object object) {
        // position none: pages are always recreated
        return POSITION_NONE;
    }
}
