/*
 * Fills the detailed moon widget with the same rise, set, azimuth, phase, place and image values
 * as the basic widget. It adds the next full and new moon times in the order they occur.
 * updateViews runs the shared model's calculation for the widget, delegates to the static
 * updateMoonDetailsViews and then sets the background. The static method reads colors, the image
 * and the next events from the static model and the other values from its dataModel argument.
 */
package com.welbelia.moonfacts.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.moonfacts.R;

import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class MoonDetailsWidgetProvider extends BaseWidgetProvider {
    public static final String TAG = "MoonDetailsWidget";

    /**
     * Provider identity read by BaseWidgetProvider when finding instances, inflating the layout
     * and attaching the click intent.
     */
    public MoonDetailsWidgetProvider() {
        super();
        mClassId = "com.welbelia.moonfacts.widgets.MoonDetailsWidgetProvider";
        mLayoutId = R.layout.moon_detailed_widget_provider;
        mWidgetId = R.id.MoonDetailsWidget;
    }

    @Override
    public void updateViews(Context context, WidgetDataModel dataModel, int appWidgetId, RemoteViews views) {
        super.updateViews(context, dataModel, appWidgetId, views);

        // On a failed calculation, the widget keeps only the click intent set in updateAppWidget.
        if (! dataModel.doCalc(context, appWidgetId)) {
            return;
        }

        updateMoonDetailsViews(context, dataModel, appWidgetId, views);

        updateBackground(views, R.id.MoonDetailsWidget);
    }

    /**
     * Static, so it can fill views without a provider instance; the getters it calls take no
     * widget id, so doCalc must already have run for this widget.
     */
    public static void updateMoonDetailsViews(Context context, WidgetDataModel dataModel, int appWidgetId, RemoteViews views) {
        // Update text color
        WidgetLook widgetLook = mDataModel.getWidgetLook();
        views.setTextColor(R.id.MoonDetailsWidgetMoonriseValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonDetailsWidgetMoonsetValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonDetailsWidgetMoonriseAzimuthValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonDetailsWidgetMoonsetAzimuthValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonDetailsWidgetMoonphaseValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonDetailsWidgetVisibilityValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonDetailsWidgetPlaceValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.NextMoonEvent1Label, widgetLook.getTextColorId());
        views.setTextColor(R.id.NextMoonEvent1Value, widgetLook.getTextColorId());
        views.setTextColor(R.id.NextMoonEvent2Label, widgetLook.getTextColorId());
        views.setTextColor(R.id.NextMoonEvent2Value, widgetLook.getTextColorId());

        String moonrise;
        String moonset;
        String moonriseAzimuth;
        String moonsetAzimuth;
        String moonphasePercent;
        String moonphaseName;
        String place;
        // Rise and set values trade views when the set comes first, so the first pair shows the
        // earlier event.
        if (dataModel.isMoonSetBeforeMoonRise()) {
            moonriseAzimuth = dataModel.getMoonsetAzimuth();
            moonsetAzimuth = dataModel.getMoonriseAzimuth();
            moonrise = dataModel.getFormattedMoonSet();
            moonset = dataModel.getFormattedMoonRise();
        } else {
            moonriseAzimuth = dataModel.getMoonriseAzimuth();
            moonsetAzimuth = dataModel.getMoonsetAzimuth();
            moonrise = dataModel.getFormattedMoonRise();
            moonset = dataModel.getFormattedMoonSet();
        }
        // Percent text such as "87% "; the phase index becomes a name through moonPhaseIdx2String.
        moonphasePercent = String.format(Locale.getDefault(), "%d%% ", dataModel.getMoonPhasePercent());
        moonphaseName = moonPhaseIdx2String(context, dataModel.getMoonPhaseIdx());
        place = dataModel.getFormattedPlace(appWidgetId, context);

        views.setTextViewText(R.id.MoonDetailsWidgetMoonriseValue, moonrise);
        views.setTextViewText(R.id.MoonDetailsWidgetMoonsetValue, moonset);
        views.setTextViewText(R.id.MoonDetailsWidgetMoonriseAzimuthValue, moonriseAzimuth);
        views.setTextViewText(R.id.MoonDetailsWidgetMoonsetAzimuthValue, moonsetAzimuth);
        views.setTextViewText(R.id.MoonDetailsWidgetMoonphaseValue, moonphaseName);
        views.setTextViewText(R.id.MoonDetailsWidgetVisibilityValue, moonphasePercent);
        views.setTextViewText(R.id.MoonDetailsWidgetPlaceValue, place);

        boolean northernHemisphere = mDataModel.isNorthernHemisphere(appWidgetId, context);
        Bitmap moonBitmap = mDataModel.getMoonBitmap(context.getResources(), northernHemisphere);
        views.setBitmap(R.id.MoonDetailsWidgetMoonImage, "setImageBitmap", moonBitmap);

        // Whichever of the next full moon and next new moon comes sooner goes into event slot 1
        // with its matching label, e.g. a full moon in 3 days is listed before a new moon in 17
        // days.
        boolean fullMoonFirst = dataModel.isNextFullMoonBeforeNextNewMoon();
        int id1;
        int id2;
        String time1;
        String time2;
        if (fullMoonFirst) {
            // full moon first
            time1 = mDataModel.getFormattedNextFullMoon();
            time2 = mDataModel.getFormattedNextNewMoon();
            id1 = R.string.nextFullMoon;
            id2 = R.string.nextNewMoon;
        } else {
            // new moon first
            time1 = mDataModel.getFormattedNextNewMoon();
            time2 = mDataModel.getFormattedNextFullMoon();
            id1 = R.string.nextNewMoon;
            id2 = R.string.nextFullMoon;
        }
        // getText keeps any styling in the string resources, unlike getString.
        views.setTextViewText(R.id.NextMoonEvent1Label, context.getText(id1));
        views.setTextViewText(R.id.NextMoonEvent1Value, time1);
        views.setTextViewText(R.id.NextMoonEvent2Label, context.getText(id2));
        views.setTextViewText(R.id.NextMoonEvent2Value, time2);
    }

}
