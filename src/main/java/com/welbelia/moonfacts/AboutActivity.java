package com.welbelia.moonfacts;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.welbelia.privacymanager.AboutImprintFragment_;
import com.welbelia.privacymanager.AboutPrivacyFragment_;

import java.util.Locale;

/**
 * Tabbed about screen with four pages. A caller can choose the starting page with the int extra
 * "tab_idx".
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Create the adapter that will return a fragment for each of the primary sections of the
        // activity.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(sectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tabs take their titles from the adapter's getPageTitle, so the adapter must be set
        // on the pager first.
        tabLayout.setupWithViewPager(viewPager);

        Bundle b = getIntent().getExtras();
        // With no extras, or no "tab_idx" key (getInt then returns 0), the first page is shown.
        // The index is not checked against getCount.
        int idx = b == null ? 0 : b.getInt("tab_idx");

        // Passing false jumps straight to the page without a scroll animation.
        viewPager.setCurrentItem(idx, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Only the home item is handled here. Every other item goes to the superclass.
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, but returning true still lets the menu be shown.
        return true;
    }

    /**
     * A fragment pager adapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.

            Fragment f = null;

            // Positions 0 to 3 must match getCount and the title order in getPageTitle. Any other
            // position returns null.
            switch (position) {
                case 0:
                    f = new AboutInfoFragment();
                    break;
                case 1:
                    f = new AboutPrivacyFragment_();
                    break;
                case 2:
                    f = new AboutImprintFragment_();
                    break;
                case 3:
                    f = new AboutCreditsFragment();
                    break;
            }

            return f;
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale so the casing follows the user's
            // language.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return AboutActivity.this.getString(R.string.about).toUpperCase(l);
                case 1:
                    return AboutActivity.this.getString(R.string.privacy_title).toUpperCase(l);
                case 2:
                    return AboutActivity.this.getString(R.string.imprint_title).toUpperCase(l);
                case 3:
                    return AboutActivity.this.getString(R.string.credits).toUpperCase(l);
            }
            return null;
        }
    }
}
