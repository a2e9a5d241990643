/*
 * Searches an airport database and a city database as the user types, and fills a result list
 * shared with CitySearchSelectorAdapter. Any text of two or more characters triggers doSearch.
 * doSearch clears the list, adds airport matches first, then adds city matches sorted by name and
 * by descending population, with at most 100 rows examined in total. The last search string is
 * kept in a static field, so a new instance pre-fills the box and repeats the search in onResume.
 * The databases are opened in onCreateView, closed in onStop and reopened by doSearch when needed.
 */
package com.welbelia.moonfacts;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welbelia.moonfacts.logging.FileLog;
import com.welbelia.moonfacts.model.AirportDatabase;
import com.welbelia.moonfacts.model.City;
import com.welbelia.moonfacts.model.CityDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class AddPlaceSearchFragment extends UpdateableFragment implements TextWatcher {
    private static final String LOG_TAG = "MoonFacts";
    private static final String TAG = "AddPlaceSearchFragment";
    /**
     * This cap limits the rows examined and also marks when the count label switches to the limit
     * wording.
     */
    private static final int MAX_SEARCH_RESULT_COUNT = 100;
    /**
     * Static, so it outlives this fragment instance within the process; it is reset to empty when
     * the text drops below two characters.
     */
    private static String gLastSearchString = "";
    private EditText mSearchString;
    private CityDatabase mCityDB;
    private AirportDatabase mAirportDB;
    private TextView mResultCountView;
    private int mResultCount;
    private CitySearchSelectorAdapter mCitySearchSelectorAdapter;
    /**
     * The same list object is handed to the adapter, so doSearch refills it in place and then
     * calls notifyDataSetChanged.
     */
    private ArrayList<City> mSearchResults;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater .inflate(R.layout.fragment_add_place_search, container, false);

        mSearchString = (EditText) view.findViewById(R.id.searchString);
        // The text is restored before the watcher is attached, so restoring it starts no search
        // here; onResume runs the search instead.
        mSearchString.setText(gLastSearchString);
        mSearchString.addTextChangedListener(this);
        mResultCountView = (TextView) view.findViewById(R.id.resultCount);

        // The result is ignored here; a failure only shows a toast.
        InitDatabases();

        RecyclerView recyclerView = view.findViewById(R.id.resultList);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        Activity activity = getActivity();
        if (activity != null)  {
            mCitySearchSelectorAdapter = new CitySearchSelectorAdapter(
                    getActivity(),
                    ((MoonFactsApp)activity.getApplication()).getData());
            mCitySearchSelectorAdapter.setOnViewHolderClickListener(new CitySearchSelectorAdapter.OnViewHolderClickListener() {
                @Override
                public void onItemClick() {
                    // By the time this runs, the adapter has already stored the chosen place.
                    getActivity().finish();
                }
            });
        }
        recyclerView.setAdapter(mCitySearchSelectorAdapter);
        mSearchResults = new ArrayList<City>(MAX_SEARCH_RESULT_COUNT);
        mCitySearchSelectorAdapter.setSearchResults(mSearchResults);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the stored search, for example after onStop closed the databases; doSearch
        // reopens them.
        if (gLastSearchString.length() > 0) {
            doSearch(gLastSearchString);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both databases are closed here; doSearch reopens both through InitDatabases once
        // mCityDB is null.
        if (mCityDB != null) {
            mCityDB.close();
            mCityDB = null;
        }
        if (mAirportDB != null) {
            mAirportDB.close();
            mAirportDB = null;
        }
    }

    // Implementation of UpdateableFragment
    @Override
    public void hideKeyboard() {
        try {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The keyboard is hidden through the search field's window token; any exception is
                // written to the file log instead of being thrown.
                imm.hideSoftInputFromWindow(mSearchString.getWindowToken(), 0);
            }
        } catch (Exception e) {
            FileLog.e(LOG_TAG, "Exception in hideKeyboard: " + e.getMessage());
            FileLog.e(LOG_TAG, Log.getStackTraceString(e));
        }
    }

    // Abstract methods of TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // "Pa" starts a search; "P" or an empty box clears the list, sets the count to 0 and
        // forgets the stored string.
        if (s.length() > 1) {
            String searchString = s.toString();
            doSearch(searchString);
        } else {
            mSearchResults.clear();
            mResultCount = 0;
            mCitySearchSelectorAdapter.notifyDataSetChanged();
            gLastSearchString = "";
        }
        // A count of 100 or more selects the limit wording, for example 100 shows the limit text
        // and 37 the normal text; the count is formatted into the chosen string.
        int resourceId = ((mResultCount >= MAX_SEARCH_RESULT_COUNT) ?
                R.string.searchResultCountLimit :
                R.string.searchResultCount);
        mResultCountView.setText(String.format(getString(resourceId), mResultCount));
    }

    // Private helpers

    private boolean InitDatabases() {
        // Both databases are always attempted, even when the first fails, and the result is false
        // if either one failed.
        boolean success = true;
        mCityDB = new CityDatabase(getActivity());
        if (!mCityDB.init(false)) {
            Toast.makeText(getActivity(),
                    "Failed to create cities database", Toast.LENGTH_LONG).show();
            success = false;
        }
        mAirportDB = new AirportDatabase(getActivity());
        if (!mAirportDB.init(false)) {
            Toast.makeText(getActivity(),
                    "Failed to create aiports database", Toast.LENGTH_LONG).show();
            success = false;
        }
        return success;
    }

    /**
     * Reads each match row's code (column 0), position id (column 1) and a table flag (column 2).
     * It resolves the position, name, description and both codes, and adds one City per named
     * airport.
     */
    private void searchAirports(String searchString) {
        if (MoonFactsApp.DO_LOG) {
            Log.i(TAG, "searchAirports");
        }
        Cursor cursor = mAirportDB.searchAirport(searchString);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                try {
                    final String myLanguage = Locale.getDefault().getLanguage();
                    cursor.moveToFirst();
                    // Airports are searched first on a freshly cleared list, so the full cap is
                    // available to them.
                    int maxSearchResultsLeft = MAX_SEARCH_RESULT_COUNT;
                    int min = Math.min(maxSearchResultsLeft, cursor.getCount());
                    for (int i = 0; i < min; i++) {
                        int positionId = cursor.getInt(1);
                        Cursor airportPositionCursor = mAirportDB.getPosition(positionId);
                        if (null != airportPositionCursor) {
                            if (airportPositionCursor.getCount() > 0) {
                                airportPositionCursor.moveToFirst();

                                String airportCode = cursor.getString(0);
                                int addtlTableID = cursor.getInt(2);

                                int latitude = airportPositionCursor.getInt(1);
                                double real_lat = IntCoord2Double(latitude);
                                int longitude = airportPositionCursor.getInt(2);
                                double real_lon = IntCoord2Double(longitude);

                                Cursor airportNameCursor = mAirportDB.getName(positionId);
                                String airportName = null;

                                if (null != airportNameCursor) {
                                    if (airportNameCursor.getCount() > 0) {
                                        // Name choice: the first row listing an empty or "en"
                                        // language supplies a fallback, and any row listing the
                                        // device language overrides it, the last such row winning;
                                        // for a "de" device, rows ("X","en") and ("Y","de") give
                                        // "Y".
                                        for (boolean moreData = airportNameCursor.moveToFirst();
                                             moreData; moreData = airportNameCursor.moveToNext()) {
                                            String columnValue = airportNameCursor.getString(2);
                                            String [] languages = columnValue.split(",");
                                            for (String language : languages) {
                                                if (null == airportName &&
                                                        (language.length() == 0 || language.equals("en"))) {
                                                    airportName = airportNameCursor.getString(1);
                                                } else if (language.equals(myLanguage)) {
                                                    airportName = airportNameCursor.getString(1);
                                                    break;
                                                }
                                            }
                                        }

                                        // Airports for which no acceptable name was found are left
                                        // out.
                                        if (null != airportName) {
                                            String airportDescription = "";
                                            Cursor cityCursor = mAirportDB.getCity(positionId);

                                            if (null != cityCursor) {
                                                if (cityCursor.getCount() > 0) {
                                                    if (cityCursor.moveToFirst()) {
                                                        // The description joins the city cursor's two text
                                                        // columns with ", ", so "A" and "B" give "A, B" and
                                                        // "" and "B" give "B"; the adapter later splits this
                                                        // text at the comma.
                                                        airportDescription = cityCursor.getString(1);
                                                        String airportCityName = cityCursor.getString(2);
                                                        if (airportCityName.length() > 0) {
                                                            if (airportDescription.length() > 0) {
                                                                airportDescription += ", ";
                                                            }
                                                            airportDescription += airportCityName;
                                                        }
                                                    }
                                                }
                                                cityCursor.close();
                                            }

                                            String icaoCode;
                                            String iataCode;
                                            // A flag of 0 means the matched code is the IATA code
                                            // and the ICAO code is looked up; any other value
                                            // means the reverse.
                                            if (addtlTableID == 0) {
                                                icaoCode = mAirportDB.getIcaoCode(positionId);
                                                iataCode = airportCode;
                                            } else {
                                                iataCode = mAirportDB.getIataCode(positionId);
                                                icaoCode = airportCode;
                                            }
                                            // Airport entries carry an empty third field and a
                                            // population of 0.
                                            mSearchResults.add(new City(
                                                    airportName, airportDescription,
                                                    "", iataCode, icaoCode,
                                                    real_lat, real_lon, 0.0));
                                        }
                                    }
                                    airportNameCursor.close();
                                }
                            }
                            airportPositionCursor.close();
                        }
                        cursor.moveToNext();
                    }
                } catch (Exception e) {
                    // A failure is logged and the loop stops; airports already added stay in the
                    // list, and the outer cursor is still closed below.
                    FileLog.e(LOG_TAG, String.format(Locale.getDefault(), "Failed to search for airport - %s", searchString));
                    FileLog.e(LOG_TAG, e.getMessage());
                }
            }
            cursor.close();
        }
        if (MoonFactsApp.DO_LOG) {
            Log.i(TAG, "searchAirports - done");
        }
    }

    private void doSearch(String searchString) {
        boolean databasesOk = false;
        // onStop sets both fields to null, so a search after that reopens the databases first.
        if ((null != mCityDB) && (null != mAirportDB)) {
            databasesOk = true;
        } else {
            databasesOk = InitDatabases();
        }
        if (databasesOk) {
            // Clearing before the airport search keeps airport rows ahead of city rows.
            mSearchResults.clear();
            searchAirports(searchString);
            // Search for cities

            ArrayList<City> cities = new ArrayList<City>();
            Cursor cursor = mCityDB.searchCity(searchString);
            if (null != cursor) {
                try {
                    final String myLanguage = Locale.getDefault().getLanguage();
                    cursor.moveToFirst();
                    // Remaining capacity: 30 airports leave at most 70 city rows to examine. Rows
                    // whose language does not match, or which are skipped, add nothing, so fewer
                    // cities than that can appear.
                    int maxSearchResultsLeft = MAX_SEARCH_RESULT_COUNT - mSearchResults.size();
                    int min = Math.min(maxSearchResultsLeft, cursor.getCount());
                    for (int i = 0; i < min; i++) {
                        Cursor cityPositionCursor = mCityDB.getPosition(cursor.getInt(2));
                        if (null != cityPositionCursor) {
                            if (cityPositionCursor.getCount() > 0) {
                                cityPositionCursor.moveToFirst();

                                String cityName = cursor.getString(0);

                                // Handle multiple languages
                                String [] languages = cursor.getString(1).split(",", -1);
                                // Splitting with -1 keeps trailing empty entries, so "en," yields
                                // "en" and an empty entry, and the empty entry counts as any
                                // language.
                                for (String language : languages) {

                                    // Accepted when any listed language is empty, matches the
                                    // device language or is "en"; the break then adds the city
                                    // only once.
                                    if (language.length() == 0 || language.equals(myLanguage) || language.equals("en")) {
                                        String countryCode = cityPositionCursor.getString(3);
                                        // The country code is the same for every language entry,
                                        // so continue ends up skipping the whole city.
                                        if (countryCode.equals("GB_BI")) {
                                            continue;
                                        }

                                        int latitude = cityPositionCursor.getInt(1);
                                        double real_lat = IntCoord2Double(latitude);
                                        int longitude = cityPositionCursor.getInt(2);
                                        double real_lon = IntCoord2Double(longitude);
                                        // The population is read as an int and stored as a double,
                                        // which the sort below compares.
                                        double population = cityPositionCursor.getInt(4);

                                        cities.add(new City(cityName, "", countryCode, "", "",
                                                real_lat, real_lon, population));
                                        break;
                                    }
                                }
                            }
                            cityPositionCursor.close();
                        }
                        cursor.moveToNext();
                    }
                } catch (Exception e) {
                    FileLog.e(LOG_TAG, String.format(Locale.getDefault(), "Failed to search for city - %s", searchString));
                    FileLog.e(LOG_TAG, e.getMessage());
                }
                cursor.close();
                // Cities are sorted by name with case-sensitive String.compareTo; equal names put
                // the larger population first, so "Springfield" with 150000 comes before
                // "Springfield" with 60000. Airports are not sorted.
                Collections.sort(cities, new Comparator<City>() {
                    @Override
                    public int compare(City city1, City city2) {
                        int comparisonResult = city1.getName().compareTo(city2.getName());

                        // Sort descending by population
                        if (comparisonResult == 0) {
                            comparisonResult = Double.compare(city2.getPopulation(), city1.getPopulation());
                        }

                        return comparisonResult;
                    }
                });
                mSearchResults.addAll(cities);
            }
        }
        // When the databases could not be opened, the list is left as it was, but the count and
        // the stored string are still updated.
        mResultCount = mSearchResults.size();
        mCitySearchSelectorAdapter.notifyDataSetChanged();
        gLastSearchString = searchString;
    }

    /**
     * Unpacks a non-negative coordinate packed as degrees·10⁷ + minutes·10⁵ + seconds·10³,
     * dropping the last three digits. For example, 483512345 gives 48°, 35′ and 12″, which is 48 +
     * 35/60 + 12/3600 ≈ 48.5867.
     */
    private double IntCoord2Double(int intCoord) {
        int degree = (int)(Math.floor((double)intCoord / 10000000));
        intCoord -= (10000000 * degree);
        int minutes = (int)Math.floor((double)intCoord/ 100000);
        intCoord -= (100000 * minutes);
        int seconds = (int)Math.floor((double)intCoord / 1000);
        return ((double)degree + (double)minutes / 60.0 + (double)seconds / 3600.0);
    }
}
