/*
 * Fills the basic moon widget once the shared model has calculated for the widget. It shows rise
 * and set times with their azimuths, the phase name, the illuminated percentage and the place. A
 * moon image chosen by hemisphere is added, then the background is applied.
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
public class MoonBasicWidgetProvider extends BaseWidgetProvider {
    public static final String TAG = "MoonBasicWidget";

    /**
     * Identity values read by BaseWidgetProvider: the class name for looking up instances, the
     * layout to inflate and the root view that takes the click intent.
     */
    public MoonBasicWidgetProvider() {
        super();
        mClassId = "com.welbelia.moonfacts.widgets.MoonBasicWidgetProvider";
        mLayoutId = R.layout.moon_basic_widget_provider;
        mWidgetId = R.id.MoonBasicWidget;
    }

    @Override
    public void updateViews(Context context, WidgetDataModel dataModel, int appWidgetId,
                            RemoteViews views) {
        super.updateViews(context, dataModel, appWidgetId, views);

        // When doCalc fails, the views keep the click intent from updateAppWidget but get no new
        // values or colors.
        if (! dataModel.doCalc(context, appWidgetId)) {
            return;
        }

        // Update text color
        WidgetLook widgetLook = mDataModel.getWidgetLook();
        // mDataModel is the static model, the same object that updateAppWidget passes in as
        // dataModel.
        views.setTextColor(R.id.MoonBasicWidgetMoonriseValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonBasicWidgetMoonsetValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonBasicWidgetMoonphaseValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonBasicWidgetVisibilityValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonBasicWidgetMoonriseAzimuthValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonBasicWidgetMoonsetAzimuthValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonBasicWidgetPlaceValue, widgetLook.getTextColorId());

        String moonrise;
        String moonset;
        String moonriseAzimuth;
        String moonsetAzimuth;
        String moonphasePercent;
        String moonphaseName;
        String place;
        // If moonset comes before moonrise, the set time and azimuth go into the rise views and
        // vice versa, so the first pair of views holds the earlier event.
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
        // E.g. 42 becomes "42% " with a trailing space.
        moonphasePercent = String.format(Locale.getDefault(), "%d%% ", dataModel.getMoonPhasePercent());
        moonphaseName = moonPhaseIdx2String(context, dataModel.getMoonPhaseIdx());
        place = dataModel.getFormattedPlace(appWidgetId, context);

        views.setTextViewText(R.id.MoonBasicWidgetMoonriseValue, moonrise);
        views.setTextViewText(R.id.MoonBasicWidgetMoonsetValue, moonset);
        views.setTextViewText(R.id.MoonBasicWidgetMoonriseAzimuthValue, moonriseAzimuth);
        views.setTextViewText(R.id.MoonBasicWidgetMoonsetAzimuthValue, moonsetAzimuth);
        views.setTextViewText(R.id.MoonBasicWidgetMoonphaseValue, moonphaseName);
        views.setTextViewText(R.id.MoonBasicWidgetVisibilityValue, moonphasePercent);
        views.setTextViewText(R.id.MoonBasicWidgetPlaceValue, place);
        // The moon image depends on the hemisphere of this widget's place.
        boolean northernHemisphere = mDataModel.isNorthernHemisphere(appWidgetId, context);
        Bitmap moonBitmap = mDataModel.getMoonBitmap(context.getResources(), northernHemisphere);
        views.setBitmap(R.id.MoonBasicWidgetMoonImage, "setImageBitmap", moonBitmap);

        updateBackground(views, R.id.MoonBasicWidget);
    }

}
