/*
 * Lets the user enter a name and a position for a new place, using whichever coordinate format the
 * shared DataModel selects: degrees-minutes-seconds, decimal minutes, decimal degrees, UTM or
 * MGRS. Only the layout group for that format is shown. A working Place starts with the current
 * place's coordinates. When a listened field loses focus or Enter is released, updateLatLon parses
 * the visible fields into the Place and updateFields redraws them from it, so typed values come
 * back normalised. The Add button parses once more and only stores the place and closes the
 * activity if parsing threw nothing.
 */
package com.welbelia.moonfacts;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbelia.geocoordinateconverter.GeoCoordinateConverter;
import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.GeoCoordinateFormatter;
import com.welbelia.moonfacts.model.Place;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Screen that builds a Place from user-entered coordinates; relies on DataModel for the chosen
 * format and the shared coordinate formatter.
 */
public class AddPlaceGeoCoordinatesFragment extends UpdateableFragment {

    private DataModel mData;

    /**
     * Working copy of the place being entered; the parser writes into it and the redraw methods
     * read from it.
     */
    private Place mNewPlace;
    private EditText mPlaceNameEdit;
    private EditText mLatitudeDegreesEdit, mLatitudeMinutesEdit, mLatitudeSecondsEdit, mLatitudeDirectionEdit;
    private EditText mLongitudeDegreesEdit, mLongitudeMinutesEdit, mLongitudeSecondsEdit, mLongitudeDirectionEdit;
    private EditText mLatitudeDegreesMinDecEdit, mLatitudeMinutesMinDecEdit, mLatitudeDirectionMinDecEdit;
    private EditText mLongitudeDegreesMinDecEdit, mLongitudeMinutesMinDecEdit, mLongitudeDirectionMinDecEdit;
    private EditText mLatitudeDegreesDegDecEdit, mLatitudeDirectionDegDecEdit;
    private EditText mLongitudeDegreesDegDecEdit, mLongitudeDirectionDegDecEdit;
    private RelativeLayout mGeoCoordFormatDMS, mGeoCoordFormatMinDec, mGeoCoordFormatDegDec, mGeoCoordFormatUTMMGRS;
    private TextView mUTMMGRSLabel, mHint;
    private EditText mUTMMGRSEdit;
    /**
     * Set when parsing throws and the error hint is shown; the text watcher on the UTM/MGRS field
     * clears it and the hint on the next edit.
     */
    private boolean mInErrorState = false;

    /**
     * Enter is handled on ACTION_UP so one key press parses once rather than on both down and up;
     * returning false lets the default key handling continue.
     */
    private View.OnKeyListener mEditTextKey = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                updateLatLon();
                updateFields();
            }
            return false;
        }
    };

    /**
     * Leaving a field commits its value: parse, then redraw so out-of-range or invalid entries
     * show up as the values actually stored.
     */
    private View.OnFocusChangeListener mEditTextFocusChanged = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                updateLatLon();
                updateFields();
            }
            // The example hint is blanked while the UTM/MGRS field is focused and restored, in the
            // active format, when focus leaves.
            if (v == mUTMMGRSEdit) {
                if (mData.getGeoCoordFormat() == GeoCoordinateFormatter.Format.MGRS)
                    mUTMMGRSEdit.setHint(hasFocus ? "" : "18TWL8765024145");
                else if (mData.getGeoCoordFormat() == GeoCoordinateFormatter.Format.UTM)
                    mUTMMGRSEdit.setHint(hasFocus ? "" : "18 T 587650 4524145");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_place_coords, container, false);

        // mData stays null if there is no activity, and later lines such as the Place setup below
        // use it without a check.
        Activity activity = getActivity();
        if (activity != null) {
            mData = ((MoonFactsApp) activity.getApplication()).getData();
        }

        mGeoCoordFormatDMS = (RelativeLayout)rootView.findViewById(R.id.geoCoordFormatDMS);
        mGeoCoordFormatMinDec = (RelativeLayout)rootView.findViewById(R.id.geoCoordFormatMinDec);
        mGeoCoordFormatDegDec = (RelativeLayout)rootView.findViewById(R.id.geoCoordFormatDegDec);
        mGeoCoordFormatUTMMGRS = (RelativeLayout)rootView.findViewById(R.id.geoCoordFormatUTMMGRS);
        mLongitudeDegreesEdit = (EditText)rootView.findViewById(R.id.longitudeDegreesEntry);
        mLongitudeMinutesEdit = (EditText)rootView.findViewById(R.id.longitudeMinutesEntry);
        mLongitudeSecondsEdit = (EditText)rootView.findViewById(R.id.longitudeSecondsEntry);
        mLongitudeDirectionEdit = (EditText)rootView.findViewById(R.id.longitudeDirectionEntry);
        mLatitudeDegreesEdit = (EditText)rootView.findViewById(R.id.latitudeDegreesEntry);
        mLatitudeMinutesEdit = (EditText)rootView.findViewById(R.id.latitudeMinutesEntry);
        mLatitudeSecondsEdit = (EditText)rootView.findViewById(R.id.latitudeSecondsEntry);
        mLatitudeDirectionEdit = (EditText)rootView.findViewById(R.id.latitudeDirectionEntry);
        mLatitudeDegreesMinDecEdit = (EditText)rootView.findViewById(R.id.latitudeDegreesEntryMinDec);
        mLatitudeMinutesMinDecEdit = (EditText)rootView.findViewById(R.id.latitudeMinutesEntryMinDec);
        mLatitudeDirectionMinDecEdit = (EditText)rootView.findViewById(R.id.latitudeDirectionEntryMinDec);
        mLongitudeDegreesMinDecEdit = (EditText)rootView.findViewById(R.id.longitudeDegreesEntryMinDec);
        mLongitudeMinutesMinDecEdit = (EditText)rootView.findViewById(R.id.longitudeMinutesEntryMinDec);
        mLongitudeDirectionMinDecEdit = (EditText)rootView.findViewById(R.id.longitudeDirectionEntryMinDec);
        mLatitudeDegreesDegDecEdit = (EditText)rootView.findViewById(R.id.latitudeDegreesEntryDegDec);
        mLatitudeDirectionDegDecEdit = (EditText)rootView.findViewById(R.id.latitudeDirectionEntryDegDec);
        mLongitudeDegreesDegDecEdit = (EditText)rootView.findViewById(R.id.longitudeDegreesEntryDegDec);
        mLongitudeDirectionDegDecEdit = (EditText)rootView.findViewById(R.id.longitudeDirectionEntryDegDec);
        mUTMMGRSLabel = (TextView)rootView.findViewById(R.id.geoCoordUTMMGRSLabel);
        mUTMMGRSEdit = (EditText)rootView.findViewById(R.id.geoCoordUTMMGRSValue);
        mHint = (TextView)rootView.findViewById(R.id.geoCoordHint);
        mPlaceNameEdit = (EditText)rootView.findViewById(R.id.placeNameEntry);

        // Only the DMS fields, the UTM/MGRS field and the name field get these listeners here.
        mLongitudeDegreesEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mLongitudeDegreesEdit.setOnKeyListener(mEditTextKey);
        mLongitudeMinutesEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mLongitudeMinutesEdit.setOnKeyListener(mEditTextKey);
        mLongitudeSecondsEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mLongitudeSecondsEdit.setOnKeyListener(mEditTextKey);
        mLongitudeDirectionEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mLongitudeDirectionEdit.setOnKeyListener(mEditTextKey);
        mLatitudeDegreesEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mLatitudeDegreesEdit.setOnKeyListener(mEditTextKey);
        mLatitudeMinutesEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mLatitudeMinutesEdit.setOnKeyListener(mEditTextKey);
        mLatitudeSecondsEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mLatitudeSecondsEdit.setOnKeyListener(mEditTextKey);
        mLatitudeDirectionEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mLatitudeDirectionEdit.setOnKeyListener(mEditTextKey);
        mUTMMGRSEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mUTMMGRSEdit.setOnKeyListener(mEditTextKey);
        mUTMMGRSEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mInErrorState) {
                    mHint.setText("");
                    mInErrorState = false;
                }
            }
        });

        mPlaceNameEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mPlaceNameEdit.setOnKeyListener(mEditTextKey);

        // Clicking parses the fields first; updateLatLon returns false after any exception, so a
        // bad UTM/MGRS string leaves the screen open with the error hint.
        Button addPlaceButton = (Button)rootView.findViewById(R.id.addPlaceButton);
        addPlaceButton.setText(getString(R.string.add));
        addPlaceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (updateLatLon()) {
                    // The time zone is updated before the place becomes current and is added, so
                    // both steps receive the updated Place.
                    mData.updateTimeZone(mNewPlace);
                    mData.setPlace(mNewPlace);
                    mData.addPlace(mNewPlace);
                    getActivity().finish();
                }
            }
        });

        // Seeded with the current place's latitude and longitude so the fields start from a known
        // position rather than zero.
        mNewPlace = new Place();
        mNewPlace.setLatitude(mData.getPlace().getLatitude());
        mNewPlace.setLongitude(mData.getPlace().getLongitude());

        return rootView;
    }

    @Override
    public void hideKeyboard() {
        Activity activity = this.getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPlaceNameEdit.getWindowToken(), 0);
        }
    }

    @Override
    public void updateFields() {
        switch (mData.getGeoCoordFormat()) {
            case MGRS:
                updateMGRSEdit();
                break;
            case UTM:
                updateUTMEdit();
                break;
            case DMS:
                updateLatLonEditDMS();
                break;
            case MinDec:
                updateLatLonEditMinDec();
                break;
            case DegDec:
                updateLatLonEditDegDec();
                break;
            default:
                break;
        }
    }

    /**
     * Only switches the shared UTM/MGRS group to MGRS wording; the entry text is not refilled from
     * mNewPlace.
     */
    private void updateMGRSEdit() {
        mGeoCoordFormatDMS.setVisibility(View.GONE);
        mGeoCoordFormatMinDec.setVisibility(View.GONE);
        mGeoCoordFormatDegDec.setVisibility(View.GONE);
        mGeoCoordFormatUTMMGRS.setVisibility(View.VISIBLE);
        mUTMMGRSEdit.setHint("18TWL8765024145");
        mUTMMGRSLabel.setText(R.string.geoCoordFormatMGRSLabel);
    }

    private void updateUTMEdit() {
        mGeoCoordFormatDMS.setVisibility(View.GONE);
        mGeoCoordFormatMinDec.setVisibility(View.GONE);
        mGeoCoordFormatDegDec.setVisibility(View.GONE);
        mGeoCoordFormatUTMMGRS.setVisibility(View.VISIBLE);
        mUTMMGRSEdit.setHint("18 T 587650 4524145");
        mUTMMGRSLabel.setText(R.string.geoCoordFormatUTMLabel);
    }

    /**
     * The components array and direction buffer are fetched once and read after each split call,
     * so the displayed values depend on the split methods filling these same objects; latitude
     * must be copied into its fields before splitLongitude runs, or latitude would show
     * longitude's parts.
     */
    private void updateLatLonEditDMS() {
        mGeoCoordFormatDMS.setVisibility(View.VISIBLE);
        mGeoCoordFormatMinDec.setVisibility(View.GONE);
        mGeoCoordFormatDegDec.setVisibility(View.GONE);
        mGeoCoordFormatUTMMGRS.setVisibility(View.GONE);

        GeoCoordinateFormatter formatter = mData.getGeoCoordinatesFormatter();
        Double[] components = formatter.getComponents();
        StringBuffer direction = formatter.getDirection();

        formatter.splitLatitude(mNewPlace.getLatitude());
        // "%.0f" rounds to whole numbers, so fractional seconds are dropped from the display.
        mLatitudeDegreesEdit.setText(String.format(Locale.getDefault(), "%.0f", components[0]),
                TextView.BufferType.EDITABLE);
        mLatitudeMinutesEdit.setText(String.format(Locale.getDefault(), "%.0f", components[1]),
                TextView.BufferType.EDITABLE);
        mLatitudeSecondsEdit.setText(String.format(Locale.getDefault(), "%.0f", components[2]),
                TextView.BufferType.EDITABLE);
        mLatitudeDirectionEdit.setText(direction, TextView.BufferType.EDITABLE);

        formatter.splitLongitude(mNewPlace.getLongitude());
        mLongitudeDegreesEdit.setText(String.format(Locale.getDefault(), "%.0f", components[0]),
                TextView.BufferType.EDITABLE);
        mLongitudeMinutesEdit.setText(String.format(Locale.getDefault(), "%.0f", components[1]),
                TextView.BufferType.EDITABLE);
        mLongitudeSecondsEdit.setText(String.format(Locale.getDefault(), "%.0f", components[2]),
                TextView.BufferType.EDITABLE);
        mLongitudeDirectionEdit.setText(direction, TextView.BufferType.EDITABLE);
    }

    /**
     * Minutes are the fractional part of the absolute value times 60: if getLatDeg returns 33 for
     * a latitude of -33.5, the minutes field shows (33.5 - 33) * 60 = 30. The sign is carried only
     * by the direction field.
     */
    private void updateLatLonEditMinDec() {
        mGeoCoordFormatDMS.setVisibility(View.GONE);
        mGeoCoordFormatMinDec.setVisibility(View.VISIBLE);
        mGeoCoordFormatDegDec.setVisibility(View.GONE);
        mGeoCoordFormatUTMMGRS.setVisibility(View.GONE);

        mLatitudeDegreesMinDecEdit.setText(String.format(Locale.getDefault(), "%d", mNewPlace.getLatDeg()),
                TextView.BufferType.EDITABLE);
        mLatitudeMinutesMinDecEdit.setText(GeoCoordinateFormatter.formatDouble(
                (Math.abs(mNewPlace.getLatitude())-mNewPlace.getLatDeg()) * 60.),
                TextView.BufferType.EDITABLE);
        mLongitudeDegreesMinDecEdit.setText(String.format(Locale.getDefault(), "%d", mNewPlace.getLonDeg()),
                TextView.BufferType.EDITABLE);
        mLongitudeMinutesMinDecEdit.setText(GeoCoordinateFormatter.formatDouble(
                (Math.abs(mNewPlace.getLongitude())-mNewPlace.getLonDeg()) * 60.),
                TextView.BufferType.EDITABLE);

        // The formatter is used here only for the direction text; each direction field is set
        // right after the matching split call, while the buffer holds that axis's value.
        GeoCoordinateFormatter formatter = mData.getGeoCoordinatesFormatter();
        StringBuffer direction = formatter.getDirection();
        formatter.splitLatitude(mNewPlace.getLatitude());
        mLatitudeDirectionMinDecEdit.setText(direction, TextView.BufferType.EDITABLE);
        formatter.splitLongitude(mNewPlace.getLongitude());
        mLongitudeDirectionMinDecEdit.setText(direction, TextView.BufferType.EDITABLE);
    }

    /**
     * Decimal degrees are shown as absolute values; the hemisphere is shown only in the direction
     * fields.
     */
    private void updateLatLonEditDegDec() {
        mGeoCoordFormatDMS.setVisibility(View.GONE);
        mGeoCoordFormatMinDec.setVisibility(View.GONE);
        mGeoCoordFormatDegDec.setVisibility(View.VISIBLE);
        mGeoCoordFormatUTMMGRS.setVisibility(View.GONE);

        mLatitudeDegreesDegDecEdit.setText(GeoCoordinateFormatter.formatDouble(
                Math.abs(mNewPlace.getLatitude())),
                TextView.BufferType.EDITABLE);
        mLongitudeDegreesDegDecEdit.setText(GeoCoordinateFormatter.formatDouble(
                Math.abs(mNewPlace.getLongitude())),
                TextView.BufferType.EDITABLE);

        GeoCoordinateFormatter formatter = mData.getGeoCoordinatesFormatter();
        StringBuffer direction = formatter.getDirection();
        formatter.splitLatitude(mNewPlace.getLatitude());
        mLatitudeDirectionDegDecEdit.setText(direction, TextView.BufferType.EDITABLE);
        formatter.splitLongitude(mNewPlace.getLongitude());
        mLongitudeDirectionDegDecEdit.setText(direction, TextView.BufferType.EDITABLE);
    }

    /**
     * The allowed range is [-90, 90) for latitude and [-180, 180) for longitude; values outside it
     * become 0.
     */
    private double getDegreesValue(EditText valueEdit, boolean isLatitude) {
        return getValue(valueEdit, isLatitude ? -90 : -180, isLatitude ? 90 : 180);
    }

    private double getMinutesValue(EditText valueEdit) {
        return getValue(valueEdit, 0, 60);
    }

    private double getSecondsValue(EditText valueEdit) {
        return getValue(valueEdit, 0, 60);
    }

    /**
     * Returns 0 when the field is empty, when parsing fails, or when the value lies outside [min,
     * max); max is exclusive, so "60" minutes reads as 0.
     */
    private double getValue(EditText valueEdit, double min, double max) {
        String value = valueEdit.getText().toString();
        double ret = 0.;
        if (value.length() > 0) {
            try {
                // NumberFormat.getInstance() follows the default locale, so the decimal separator
                // is the local one; parse reads from the start of the text and stops at the first
                // character it cannot use, so "12abc" yields 12.
                ret = NumberFormat.getInstance().parse(value).doubleValue();
            } catch (ParseException e) {
                // do nothing
            }
            // A failed parse leaves ret at 0, which passes this range check when min is not above
            // 0.
            if ((ret < min) || (ret >= max)) {
                ret = 0.;
            }
        }
        return ret;
    }

    /**
     * Parses the visible fields for the active format into mNewPlace and copies the name. Returns
     * true on success; any exception, for example from the UTM or MGRS converter, is logged when
     * logging is on, sets the error state and hint, and yields false, and then the name is not
     * copied.
     */
    private boolean updateLatLon() {
        boolean ret = false;
        try {
            // The hint is cleared at the start so an earlier error message does not outlive a
            // parse that succeeds.
            mHint.setText("");
            switch (mData.getGeoCoordFormat()) {
                case DMS: {
                    double degrees = getDegreesValue(mLatitudeDegreesEdit, true);
                    double minutes = getMinutesValue(mLatitudeMinutesEdit);
                    double seconds = getSecondsValue(mLatitudeSecondsEdit);
                    String direction = mLatitudeDirectionEdit.getText().toString();

                    // The direction is normalised before use, and the field is rewritten so the
                    // user sees the direction that was applied.
                    direction = verifyDirection(direction, true);
                    mLatitudeDirectionEdit.setText(direction, TextView.BufferType.EDITABLE);

                    mNewPlace.setLatitude(DMS2DecimalDegrees(degrees, minutes, seconds, direction));

                    degrees = getDegreesValue(mLongitudeDegreesEdit, false);
                    minutes = getMinutesValue(mLongitudeMinutesEdit);
                    seconds = getSecondsValue(mLongitudeSecondsEdit);
                    direction = mLongitudeDirectionEdit.getText().toString();

                    direction = verifyDirection(direction, false);
                    mLongitudeDirectionEdit.setText(direction, TextView.BufferType.EDITABLE);

                    mNewPlace.setLongitude(DMS2DecimalDegrees(degrees, minutes, seconds, direction));
                    break;
                }

                case MinDec: {
                    double degrees = getDegreesValue(mLatitudeDegreesMinDecEdit, true);
                    double minutes = getMinutesValue(mLatitudeMinutesMinDecEdit);
                    String direction = mLatitudeDirectionMinDecEdit.getText().toString();

                    direction = verifyDirection(direction, true);
                    mLatitudeDirectionMinDecEdit.setText(direction, TextView.BufferType.EDITABLE);

                    // Decimal minutes go through the same conversion with seconds 0: 40 degrees
                    // and 30.5 minutes give 40 + 1830/3600 = 40.5083.
                    mNewPlace.setLatitude(DMS2DecimalDegrees(degrees, minutes, 0, direction));

                    degrees = getDegreesValue(mLongitudeDegreesMinDecEdit, false);
                    minutes = getMinutesValue(mLongitudeMinutesMinDecEdit);
                    direction = mLongitudeDirectionMinDecEdit.getText().toString();

                    direction = verifyDirection(direction, false);
                    mLongitudeDirectionMinDecEdit.setText(direction, TextView.BufferType.EDITABLE);

                    mNewPlace.setLongitude(DMS2DecimalDegrees(degrees, minutes, 0, direction));
                    break;
                }

                case DegDec: {
                    double degrees = getDegreesValue(mLatitudeDegreesDegDecEdit, true);
                    String direction = mLatitudeDirectionDegDecEdit.getText().toString();

                    direction = verifyDirection(direction, true);
                    mLatitudeDirectionDegDecEdit.setText(direction, TextView.BufferType.EDITABLE);

                    // With minutes and seconds 0 the conversion only applies the sign from the
                    // direction.
                    mNewPlace.setLatitude(DMS2DecimalDegrees(degrees, 0, 0, direction));

                    degrees = getDegreesValue(mLongitudeDegreesDegDecEdit, false);
                    direction = mLongitudeDirectionDegDecEdit.getText().toString();

                    direction = verifyDirection(direction, false);
                    mLongitudeDirectionDegDecEdit.setText(direction, TextView.BufferType.EDITABLE);

                    mNewPlace.setLongitude(DMS2DecimalDegrees(degrees, 0, 0, direction));
                    break;
                }

                case MGRS: {
                    String mgrs = mUTMMGRSEdit.getText().toString();
                    // An empty UTM/MGRS field leaves the previous coordinates unchanged rather
                    // than failing.
                    if (mgrs.length() > 0) {
                        // The converter returns latitude at index 0 and longitude at index 1, as
                        // the two setters below read them.
                        double[] latlon = new GeoCoordinateConverter().mgrs2LatLon(mgrs);
                        mNewPlace.setLatitude(latlon[0]);
                        mNewPlace.setLongitude(latlon[1]);
                    }
                    break;
                }

                case UTM: {
                    String utm = mUTMMGRSEdit.getText().toString();
                    if (utm.length() > 0) {
                        double[] latlon = new GeoCoordinateConverter().utm2LatLon(utm);
                        mNewPlace.setLatitude(latlon[0]);
                        mNewPlace.setLongitude(latlon[1]);
                    }
                    break;
                }

                default:
                    break;
            }
            mNewPlace.setName(mPlaceNameEdit.getText().toString());
            ret = true;
        } catch (Exception e) {
            if (MoonFactsApp.DO_LOG)
                Log.e("MoonFacts",
                        String.format(Locale.getDefault(), "exception in updateLatLon() - %s",
                                e.getMessage()));
            mInErrorState = true;
            mHint.setText(R.string.geoCoordFormatError);
        }

        return ret;
    }

    /**
     * Adds minutes and seconds as a fraction of a degree, then negates for west or south. Example:
     * 40, 30, 36 north gives 40 + (30 * 60 + 36) / 3600 = 40 + 1836 / 3600 = 40.51; with south it
     * gives -40.51.
     */
    private double DMS2DecimalDegrees(double degrees, double minutes, double seconds, String direction) {
        // Both hemisphere tests run for either axis; verifyDirection has already limited latitude
        // to north/south and longitude to west/east.
        boolean isWest = isWest(direction);
        boolean isSouth = isSouth(direction);
        double val = degrees + (minutes * 60. + seconds) / 3600.;
        return (isWest || isSouth) ? -val : val;
    }

    private boolean isWest(String direction) {
        // Compares without case against the localized direction string, so the accepted letters
        // follow the app's string resources.
        return direction.compareToIgnoreCase(getString(R.string.west)) == 0;
    }

    private boolean isSouth(String direction) {
        return direction.compareToIgnoreCase(getString(R.string.south)) == 0;
    }

    /**
     * Keeps the typed text, with its case, when it matches one of the axis's two localized
     * directions ignoring case; anything else, including an empty field, becomes north for
     * latitude or west for longitude.
     */
    private String verifyDirection(String direction, boolean lat) {
        String north = getString(R.string.north);
        String south = getString(R.string.south);
        String west = getString(R.string.west);
        String east = getString(R.string.east);
        boolean isValid = true;

        if (lat) {
            isValid = direction.compareToIgnoreCase(north) == 0 ||
                    direction.compareToIgnoreCase(south) == 0;
        } else {
            isValid = direction.compareToIgnoreCase(west) == 0 ||
                    direction.compareToIgnoreCase(east) == 0;
        }

        if (!isValid) {
            direction = lat ? north : west;
        }
        return direction;
    }
}
