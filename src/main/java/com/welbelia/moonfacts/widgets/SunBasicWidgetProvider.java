/*
 * Fills the basic sun widget's RemoteViews with sunrise, sunset, day length, sunrise and sunset
 * azimuth, and the place. The inherited update runs first. The fields are then tinted with the
 * widget look's text color and filled with the data model's formatted values. The root background
 * is refreshed last.
 */
package com.welbelia.moonfacts.widgets;

import android.content.Context;
import android.widget.RemoteViews;

import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.moonfacts.R;

public class SunBasicWidgetProvider extends BaseWidgetProvider {
    public static final String TAG = "SunBasicWidget";

    /**
     * Sets the inherited class name, layout resource and root view id for this widget. The other
     * sun providers set their own values in the same way.
     */
    public SunBasicWidgetProvider() {
        mClassId = "com.welbelia.moonfacts.widgets.SunBasicWidgetProvider";
        mLayoutId = R.layout.sun_basic_widget_provider;
        mWidgetId = R.id.SunBasicWidget;
    }

    @Override
    public void updateViews(Context context, WidgetDataModel dataModel, int appWidgetId, RemoteViews views) {
        super.updateViews(context, dataModel, appWidgetId, views);
        // Nothing below runs unless doCalc returns true. On a false result the views keep whatever
        // the inherited updateViews set, so no color, text or background is applied here.
        if (dataModel.doCalc(context, appWidgetId)) {
            WidgetLook widgetLook = mDataModel.getWidgetLook();

            views.setTextColor(R.id.SunBasicWidgetSunriseValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunBasicWidgetSunsetValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunBasicWidgetDayLengthValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunBasicWidgetSunriseAzimuthValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunBasicWidgetSunsetAzimuthValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunBasicWidgetPlaceValue, widgetLook.getTextColorId());

            views.setTextViewText(R.id.SunBasicWidgetSunriseValue, dataModel.getFormattedSunRise());
            views.setTextViewText(R.id.SunBasicWidgetSunsetValue, dataModel.getFormattedSunSet());
            views.setTextViewText(R.id.SunBasicWidgetSunriseAzimuthValue, dataModel.getSunriseAzimuth());
            views.setTextViewText(R.id.SunBasicWidgetSunsetAzimuthValue, dataModel.getSunsetAzimuth());
            views.setTextViewText(R.id.SunBasicWidgetDayLengthValue, dataModel.getFormattedDayLength());
            views.setTextViewText(R.id.SunBasicWidgetPlaceValue, dataModel.getFormattedPlace(appWidgetId, context));
            updateBackground(views, R.id.SunBasicWidget);
        }
    }
}
