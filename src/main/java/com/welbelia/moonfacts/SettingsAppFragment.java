/*
 * Shows and edits three display settings held by the shared DataModel: geographic coordinate
 * format, moon distance unit and equation-of-time format. onCreateView binds ten radio buttons to
 * one click listener, builds two button lists for the coordinate choices and fills the page once
 * through updateFields. Each click maps its button to a model setter and then refreshes, while
 * Check keeps one-of-a-group checking in code for the coordinate lists. A reset button asks for
 * confirmation, clears the stored preferences, reloads the model and refreshes the page.
 */
package com.welbelia.moonfacts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.GeoCoordinateFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * App settings page for coordinate format, moon distance unit and equation-of-time format. Radio
 * clicks write to the shared DataModel. updateFields then rebuilds every radio state and sample
 * text from the model, so the model decides what is shown.
 */
public class SettingsAppFragment extends UpdateableFragment {
    /**
     * Set in onCreateView from the application; the click listener, updateFields and the reset
     * dialog all go through it.
     */
    private DataModel mData;
    private boolean mShowingResetAlert = false;       // synchronization to ensure that the AlertDialog is only displayed once

    /**
     * These three are checked only together with mRadioGeoCoordFormatLatLon; UTM or MGRS leaves
     * all three unchecked.
     */
    private RadioButton mRadioGeoCoordLatLonFormatDMS;
    private RadioButton mRadioGeoCoordLatLonFormatMinDec;
    private RadioButton mRadioGeoCoordLatLonFormatDegDec;
    /**
     * Top-level coordinate choice of LatLon, UTM or MGRS; the LatLon button has no format of its
     * own and is stored as DMS.
     */
    private RadioButton mRadioGeoCoordFormatLatLon;
    private RadioButton mRadioGeoCoordFormatUTM;
    private RadioButton mRadioGeoCoordFormatMGRS;
    private RadioButton mRadioDistUnitKM;
    private RadioButton mRadioDistUnitMI;
    private RadioButton mRadioEotFormatDec;
    private RadioButton mRadioEotFormatMS;
    /**
     * Sample texts show a value rendered with the current setting, re-read from the model on each
     * refresh.
     */
    private TextView mGeoFormatSampleTextView;
    private TextView mDistUnitSampleTextView;
    private TextView mEotFormatSampleTextView;
    /**
     * Button lists handed to Check, which leaves exactly one or none checked in each.
     */
    private List<RadioButton> mRadioGroupGeoCoordLatLon;
    private List<RadioButton> mRadioGroupGeoCoordFormat;

    /**
     * Shared by all ten radio buttons; comparison by reference picks the setter, so a view that
     * matches none of them only triggers a refresh.
     */
    private View.OnClickListener radioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton rb = (RadioButton)v;

            // UTM and MGRS are whole formats and are tested first; the lat/lon sub-formats follow.
            if (rb == mRadioGeoCoordFormatUTM) {
                mData.setGeoCoordFormat(GeoCoordinateFormatter.Format.UTM);
            } else if (rb == mRadioGeoCoordFormatMGRS) {
                mData.setGeoCoordFormat(GeoCoordinateFormatter.Format.MGRS);
            } else if ((rb == mRadioGeoCoordLatLonFormatDMS) || (rb == mRadioGeoCoordFormatLatLon)) {
                mData.setGeoCoordFormat(GeoCoordinateFormatter.Format.DMS);
            } else if (rb == mRadioGeoCoordLatLonFormatMinDec) {
                mData.setGeoCoordFormat(GeoCoordinateFormatter.Format.MinDec);
            } else if (rb == mRadioGeoCoordLatLonFormatDegDec) {
                mData.setGeoCoordFormat(GeoCoordinateFormatter.Format.DegDec);
            } else if (rb == mRadioDistUnitKM) {
                mData.setDistUnit(DataModel.DistUnit.KM);
            } else if (rb == mRadioDistUnitMI) {
                mData.setDistUnit(DataModel.DistUnit.MI);
            } else if (rb == mRadioEotFormatDec) {
                mData.setEotFormat(DataModel.EOTFormat.Dec);
            } else if (rb == mRadioEotFormatMS) {
                mData.setEotFormat(DataModel.EOTFormat.MS);
            }

            // The refresh re-derives every check from the model, e.g. with MinDec stored, tapping
            // LatLon stores DMS and moves the check from MinDec to DMS.
            updateFields();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_app, container, false);

        Activity activity = getActivity();
        // mData stays unset when no activity is attached. updateFields and the radio listener both
        // read it.
        if (activity != null) {
            mData = ((MoonFactsApp) activity.getApplication()).getData();
        }

        // Geo Coord Format
        mGeoFormatSampleTextView = (TextView)view.findViewById(R.id.geoCoordFormatSample);
        mRadioGeoCoordLatLonFormatDMS = (RadioButton) view.findViewById(R.id.radioGeoCoordLatLonFormatDMS);
        mRadioGeoCoordLatLonFormatMinDec = (RadioButton) view.findViewById(R.id.radioGeoCoordLatLonFormatMinDec);
        mRadioGeoCoordLatLonFormatDegDec = (RadioButton) view.findViewById(R.id.radioGeoCoordLatLonFormatDegDec);
        mRadioGeoCoordFormatLatLon = (RadioButton) view.findViewById(R.id.radioGeoCoordFormatLatLon);
        mRadioGeoCoordFormatUTM = (RadioButton) view.findViewById(R.id.radioGeoCoordFormatUTM);
        mRadioGeoCoordFormatMGRS = (RadioButton) view.findViewById(R.id.radioGeoCoordFormatMGRS);

        mRadioGeoCoordLatLonFormatDMS.setOnClickListener(radioListener);
        mRadioGeoCoordLatLonFormatMinDec.setOnClickListener(radioListener);
        mRadioGeoCoordLatLonFormatDegDec.setOnClickListener(radioListener);
        mRadioGeoCoordFormatLatLon.setOnClickListener(radioListener);
        mRadioGeoCoordFormatUTM.setOnClickListener(radioListener);
        mRadioGeoCoordFormatMGRS.setOnClickListener(radioListener);

        // Moon Distance Format
        mDistUnitSampleTextView = (TextView)view.findViewById(R.id.distUnitSample);
        mRadioDistUnitKM = (RadioButton) view.findViewById(R.id.radioDistUnitKM);
        mRadioDistUnitMI = (RadioButton) view.findViewById(R.id.radioDistUnitMI);

        mRadioDistUnitKM.setOnClickListener(radioListener);
        mRadioDistUnitMI.setOnClickListener(radioListener);

        // Equation of Time Format
        mEotFormatSampleTextView = (TextView)view.findViewById(R.id.eotFormatSample);
        mRadioEotFormatDec = (RadioButton) view.findViewById(R.id.radioEotFormatDec);
        mRadioEotFormatMS = (RadioButton) view.findViewById(R.id.radioEotFormatMS);

        mRadioEotFormatDec.setOnClickListener(radioListener);
        mRadioEotFormatMS.setOnClickListener(radioListener);

        // These lists serve only Check. They must exist before the updateFields call below.
        mRadioGroupGeoCoordLatLon = new ArrayList<>();
        mRadioGroupGeoCoordLatLon.add(mRadioGeoCoordLatLonFormatDMS);
        mRadioGroupGeoCoordLatLon.add(mRadioGeoCoordLatLonFormatMinDec);
        mRadioGroupGeoCoordLatLon.add(mRadioGeoCoordLatLonFormatDegDec);

        mRadioGroupGeoCoordFormat = new ArrayList<>();
        mRadioGroupGeoCoordFormat.add(mRadioGeoCoordFormatLatLon);
        mRadioGroupGeoCoordFormat.add(mRadioGeoCoordFormatUTM);
        mRadioGroupGeoCoordFormat.add(mRadioGeoCoordFormatMGRS);

        // Reset button
        View button = view.findViewById(R.id.resetButton);
        // Tapping reset goes through handleResetRequest, whose flag stops a second dialog on a
        // quick double tap.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleResetRequest();
            }
        });

        // Fills checks and samples from the model before the view is returned; this needs mData
        // set above.
        updateFields();


        return view;
    }

    /**
     * Checks rb and unchecks the rest of the list; rb null unchecks every button, as used for UTM
     * and MGRS. The test is by reference, so an rb not in the list also clears the whole list.
     */
    private void Check(List<RadioButton> radioButtons, RadioButton rb) {
        for (RadioButton r : radioButtons) {
            r.setChecked(r == rb);
        }
    }

    public void updateFields() {
        // Each of the five cases sets both groups, the sub-format list and the top-level list, so
        // the pair shown matches the stored format.
        switch (mData.getGeoCoordFormat()) {
            case DMS:
                Check(mRadioGroupGeoCoordLatLon, mRadioGeoCoordLatLonFormatDMS);
                Check(mRadioGroupGeoCoordFormat, mRadioGeoCoordFormatLatLon);
                break;
            case MinDec:
                Check(mRadioGroupGeoCoordLatLon, mRadioGeoCoordLatLonFormatMinDec);
                Check(mRadioGroupGeoCoordFormat, mRadioGeoCoordFormatLatLon);
                break;
            case DegDec:
                Check(mRadioGroupGeoCoordLatLon, mRadioGeoCoordLatLonFormatDegDec);
                Check(mRadioGroupGeoCoordFormat, mRadioGeoCoordFormatLatLon);
                break;
            case MGRS:
                // UTM and MGRS have no lat/lon sub-format, so that whole list is unchecked.
                Check(mRadioGroupGeoCoordLatLon,null);
                Check(mRadioGroupGeoCoordFormat, mRadioGeoCoordFormatMGRS);
                break;
            case UTM:
                Check(mRadioGroupGeoCoordLatLon, null);
                Check(mRadioGroupGeoCoordFormat, mRadioGeoCoordFormatUTM);
                break;
        }

        // Here only the matching button is set checked; the other unit button is not unchecked by
        // this code.
        switch (mData.getDistUnit()) {
            case KM:
                mRadioDistUnitKM.setChecked(true);
                break;
            case MI:
                mRadioDistUnitMI.setChecked(true);
                break;
        }

        switch (mData.getEotFormat()) {
            case Dec:
                mRadioEotFormatDec.setChecked(true);
                break;
            case MS:
                mRadioEotFormatMS.setChecked(true);
                break;
        }

        // Samples come from the model in its current formats, so they follow each click, e.g.
        // switching KM to MI changes the moon distance text on that click's refresh.
        mGeoFormatSampleTextView.setText(mData.getFormattedCurrentLatLon());
        mEotFormatSampleTextView.setText(mData.getEquationOfTime());
        mDistUnitSampleTextView.setText(mData.getMoonDistance());
    }


    /**
     * Same one-dialog rule as the activity, kept per fragment instance. The flag is raised only
     * when an activity is attached and the dialog is built. NO, cancelling the dialog, or a YES
     * that completes, lowers it.
     */
    public void handleResetRequest() {
        if (!mShowingResetAlert) {
            // getActivity is null while the fragment is detached; then the request is dropped and
            // the flag stays down.
            FragmentActivity activity = getActivity();

            if (activity != null) {

                mShowingResetAlert = true;
                new android.support.v7.app.AlertDialog.Builder(activity)
                        .setMessage(R.string.confirmReset)
                        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       try {
                                           // Clears the same preferences file as the activity's
                                           // reset, fetched through the activity again at click
                                           // time.
                                           SharedPreferences.Editor editor = getActivity().getSharedPreferences("Overview", Context.MODE_PRIVATE).edit();
                                           editor.clear();
                                           editor.apply();

                                           // Reload runs after clearing so the model re-reads
                                           // without the old values; apply has already updated the
                                           // in-memory preferences.
                                           mData.reload(getActivity());

                                           // Only this fragment is refreshed here.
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

}
