/*
 * Hosts the settings screen as two action-bar tabs, app and widgets, backed by a ViewPager whose
 * adapter makes one fragment per page. A page swipe selects the matching tab and a tab selection
 * moves the pager, so either control keeps the other in step. A reset request asks for
 * confirmation, wipes the stored preferences, reloads the shared DataModel and then asks the
 * fragment on the selected tab to refresh its fields.
 */
package com.welbelia.moonfacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.welbelia.moonfacts.model.DataModel;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity implements android.support.v7.app.ActionBar.TabListener {

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Shared model taken from the application in onCreate; the YES branch of the reset dialog
     * reloads it.
     */
    private DataModel mData;
    /**
     * Kept so the YES callback can hand this activity to reload, since this inside that anonymous
     * listener is the listener itself.
     */
    private Activity mActivity;

    private boolean mShowingResetAlert = false;       // synchronization to ensure that the AlertDialog is only displayed once

    /**
     * Supplies the pages: position 0 is the app settings fragment and 1 the widget fragment.
     * getCount fixes the page count at two, which also sets how many tabs onCreate adds.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0..1 fall through to default and yield null.
            Fragment fragment = null;
            switch(position) {
                case 0:
                    fragment = new SettingsAppFragment();
                    break;
                case 1:
                    fragment = new SettingsWidgetFragment();
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The resource text is upper-cased with the device's default locale; positions other
            // than 0 and 1 get a null title.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.app).toUpperCase(l);
                case 1:
                    return getString(R.string.widgets).toUpperCase(l);
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The fragments read the model through getData on the application as well.
        mData = ((MoonFactsApp)getApplication()).getData();
        mActivity = this;

        // Tab navigation with the home button shown as "up"
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Swiping to a page selects its tab; onTabSelected below does the reverse, so tab bar and
        // pager stay aligned.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // Tab label titles are defined in the mSectionsPagerAdapter object
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // One tab per adapter page, titled by getPageTitle; this activity is each tab's
            // listener, so onTabSelected drives the pager.
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button, shown as up, goes to the parent activity declared for this one rather
        // than just finishing.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it matches the shape of a click handler; it only forwards to
     * handleResetRequest.
     */
    public void buttonReset(View view) {
        handleResetRequest();
    }

    @Override
    public void onTabSelected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Tab positions equal page positions because both come from the same loop over the
        // adapter.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Refreshes only the fragment on the selected tab, found by that tab's position; the reset
     * dialog's YES branch calls it after reloading the model.
     */
    public void updateFields() {
        final UpdateableFragment fragment = getFragment(getSupportActionBar().getSelectedTab().getPosition());
        fragment.updateFields();
    }

    private UpdateableFragment getFragment(int position) {
        UpdateableFragment f;
        // FragmentPagerAdapter tags each fragment it adds as android:switcher:<pager
        // id>:<position>, so this finds the live instance, e.g. pager id 42 and position 1 give
        // android:switcher:42:1.
        String name = "android:switcher:" + mViewPager.getId() + ":" + position;
        // The cast holds for both pages, since both fragment classes extend UpdateableFragment.
        f = (UpdateableFragment)getSupportFragmentManager().findFragmentByTag(name);
        // When the pager has not created that page yet, a fresh instance from the adapter is used;
        // it is not added to the fragment manager here.
        if(f == null) {
            f = (UpdateableFragment)mSectionsPagerAdapter.getItem(position);
        }
        return f;
    }

    /**
     * The flag is raised before the dialog is shown. It is cleared by NO, by cancelling the dialog
     * or by a YES that completes, so taps while it is raised are ignored.
     */
    public void handleResetRequest() {
        if (!mShowingResetAlert) {
            mShowingResetAlert = true;
            new AlertDialog.Builder(this)
                    .setMessage(R.string.confirmReset)
                    .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   try {
                                       // Clearing comes before reload so the model re-reads with
                                       // the stored values gone; apply changes the in-memory
                                       // preferences at once and writes to disk in the background.
                                       SharedPreferences.Editor editor = getSharedPreferences("Overview", Context.MODE_PRIVATE).edit();
                                       editor.clear();
                                       editor.apply();

                                       mData.reload(mActivity);

                                       // The refresh runs after reload so the selected page shows
                                       // the reloaded values.
                                       updateFields();
                                       mShowingResetAlert = false;
                                   } catch (Exception e) {
                                       final String msg = String.format(Locale.getDefault(), "exception in AlertDialog::onClick() - %s", e.getMessage());
                                       if (MoonFactsApp.DO_LOG) Log.e("MoonFacts", msg);
                                   }
                               }
                           }

                    )
                    .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mShowingResetAlert = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mShowingResetAlert = false;
                        }
                    })
                    .show();
        }
    }
}
