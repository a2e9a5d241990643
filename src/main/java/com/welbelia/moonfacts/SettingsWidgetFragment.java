/*
 * Edits the look of the home-screen widgets held in the shared DataModel's WidgetLook: text color,
 * background and a transparency percentage. onCreateView fills two spinners from array resources
 * and the transparency field from the stored look, then broadcasts a widget update. Spinner
 * choices and the transparency value each write into the look, mark the model dirty, save it and
 * broadcast again. The transparency field is stored when it loses focus and on every pause, and
 * its controls are hidden while the transparent background is chosen.
 */
package com.welbelia.moonfacts;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.moonfacts.model.DataModel;

import java.text.NumberFormat;
import java.text.ParseException;

public class SettingsWidgetFragment extends UpdateableFragment {

    private Spinner mColorSpinner;
    private Spinner mBackgroundSpinner;
    /**
     * Label, field and percent sign are shown or hidden together by updateVisibility.
     */
    private TextView mTransparencyLabel;
    private EditText mTransparencyValue;
    private TextView mTransparencyPercent;

    public SettingsWidgetFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_widget, container, false);


        // Background
        mBackgroundSpinner = (Spinner)view.findViewById(R.id.spinnerBackground);

        // Spinner positions index the backgrounds array; idx2backgroundColor turns a position into
        // a background value.
        ArrayAdapter<CharSequence> backgroundAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.backgrounds, android.R.layout.simple_spinner_item);

        backgroundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBackgroundSpinner.setAdapter(backgroundAdapter);

        // Both spinners share handleItemSelected, which tells them apart by the parent view.
        mBackgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                handleItemSelected(parent, pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        } );

        // Label text color
        mColorSpinner = (Spinner)view.findViewById(R.id.spinnerColor);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.colors, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mColorSpinner.setAdapter(adapter);

        mColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                handleItemSelected(parent, pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        } );


        // Transparency
        mTransparencyLabel = (TextView)view.findViewById(R.id.transparencyLabel);
        mTransparencyValue = (EditText)view.findViewById(R.id.transparencyValue);
        mTransparencyPercent = (TextView)view.findViewById(R.id.transparencyPercent);
        // The typed value is stored when focus leaves the field; onPause covers a value still
        // being edited.
        mTransparencyValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    CheckAndSaveTransparencyValue();
                }
            }
        });

        // Update UI from stored values
        final Application app = getActivity().getApplication();
        final DataModel data = ((MoonFactsApp)app).getData();
        final WidgetLook look = data.getWidgetLook();
        if (look != null) {
            // The stored color id is converted to a spinner position, while the background is
            // stored directly as a position.
            final int colorPos = WidgetLook.colorEnum2colorIdx(look.getTextColorId());
            if (mColorSpinner != null) {
                mColorSpinner.setSelection(colorPos);
            }

            final int backgroundPos = look.getBackgroundColorIdx();
            if (mBackgroundSpinner != null) {
                mBackgroundSpinner.setSelection(backgroundPos);
            }

            // Converts the stored level to the percent shown, e.g. level 128 gives 50.
            final int level = (int) transparencyLevel2Percent(look.getTransparencyLevel());
            if (mTransparencyValue != null) {
                mTransparencyValue.setText(String.valueOf(level));
            }

            // Hides the transparency controls at once if the stored background is the transparent
            // one.
            updateVisibility(look.getBackgroundColor());
        }

        // Sends the widget update broadcasts once on every view creation, whether or not a value
        // changed.
        updateWidgets();

        return view;
    }

    public void handleItemSelected(AdapterView<?> parent, int pos) {
        final Application app = getActivity().getApplication();
        final DataModel data = ((MoonFactsApp)app).getData();
        final WidgetLook look = data.getWidgetLook();
        if (look != null) {
            if (parent == mColorSpinner) {
                // The spinner position goes back to a color value through colorIdx2colorEnum, the
                // reverse direction of colorEnum2colorIdx in onCreateView.
                look.setTextColorId(WidgetLook.colorIdx2colorEnum(pos));
                data.setDirtyFlag();
            }

            if (parent == mBackgroundSpinner) {
                final WidgetLook.BackgroundColor bgColor = WidgetLook.idx2backgroundColor(pos);
                // The transparent flag is derived from the chosen background, so the look's flag
                // and color agree.
                final boolean transparent = (bgColor == WidgetLook.BackgroundColor.BG_COLOR_TRANSPARENT);
                look.setTransparentBackgroundFlag(transparent);
                look.setBackgroundColor(bgColor);
                data.setDirtyFlag();
                updateVisibility(bgColor);
            }
            // Saves after either spinner, with the dirty flag raised first.
            data.save();

            updateWidgets();
        }
    }

    private void updateWidgets() {
        final Context context = getContext();
        // A detached fragment has no context, so no broadcast is sent.
        if (context != null) {

            // The app-specific update broadcast is only sent below Android 8.0
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Intent intent = new Intent("com.welbelia.moonfacts.UPDATE_WIDGET");
                context.sendBroadcast(intent);
            }

            // The standard widget update action is sent on every version.
            Intent appWidgetUpdateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            context.sendBroadcast(appWidgetUpdateIntent);
        }
    }

    public void CheckAndSaveTransparencyValue() {
        // Empty or unparsable text leaves 0, which becomes level 255.
        int percentValue = 0;

        final String s = mTransparencyValue.getText().toString();
        if (s.length() > 0) {
            try {
                // NumberFormat uses the default locale and parses the leading number, so 42abc
                // gives 42 and 12.7 gives 12.
                percentValue = NumberFormat.getInstance().parse(s).intValue();
            } catch (ParseException ignored) {
            }
        }

        // Clamped to 0..100, e.g. 150 is stored as 100 and -5 as 0.
        if (percentValue < 0) {
            percentValue = 0;
        } else if (percentValue > 100) {
            percentValue = 100;
        }

        final Application app = getActivity().getApplication();
        final DataModel data = ((MoonFactsApp)app).getData();
        final WidgetLook look = data.getWidgetLook();
        if (look != null) {
            // Percent becomes a 0..255 level, e.g. 50 percent gives round(255 - 127.5) = 128.
            look.setTransparencyLevel((int)percent2TransparencyLevel(percentValue));
            data.setDirtyFlag();
            data.save();

            updateWidgets();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the field on pause too, since leaving the page may not take focus from it first.
        CheckAndSaveTransparencyValue();
    }

    /**
     * Level 255 gives 0 percent and level 0 gives 100; level 128 gives round(100 - 50.196) = 50.
     */
    private long transparencyLevel2Percent(int transparencyLevel) {
        return Math.round(100 - (float)transparencyLevel / 2.55);
    }

    /**
     * Reverse of the conversion above, rounded to whole levels: 0 percent gives 255, 100 gives 0
     * and 50 gives 128, so level 128 survives a round trip.
     */
    private long percent2TransparencyLevel(int percentLevel) {
        return Math.round(255 - (float)percentLevel * 2.55);
    }

    private void  updateVisibility(WidgetLook.BackgroundColor bgColor) {
        final boolean transparent = (bgColor == WidgetLook.BackgroundColor.BG_COLOR_TRANSPARENT);

        // INVISIBLE keeps the controls' space in the layout, so hiding them does not change its
        // size.
        final int vis = transparent ? View.INVISIBLE : View.VISIBLE;

        mTransparencyLabel.setVisibility(vis);
        mTransparencyValue.setVisibility(vis);
        mTransparencyPercent.setVisibility(vis);
    }
}
