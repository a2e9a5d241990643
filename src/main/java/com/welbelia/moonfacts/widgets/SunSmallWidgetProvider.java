/*
 * Fills the small sun widget with sunrise, sunset and place only. It uses the same flow as the
 * other sun providers: the inherited update, then a doCalc check, then text colors, values and
 * finally the root background.
 */
package com.welbelia.moonfacts.widgets;

import android.content.Context;
import android.widget.RemoteViews;

import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.moonfacts.R;

public class SunSmallWidgetProvider extends BaseWidgetProvider {
    public static final String TAG = "SunBasicWidget";

    public SunSmallWidgetProvider() {
        mClassId = "com.welbelia.moonfacts.widgets.SunSmallWidgetProvider";
        mLayoutId = R.layout.sun_small_widget_provider;
        mWidgetId = R.id.SunSmallWidget;
    }

    @Override
    public void updateViews(Context context, WidgetDataModel dataModel, int appWidgetId, RemoteViews views) {
        super.updateViews(context, dataModel, appWidgetId, views);
        // When doCalc returns false, the three fields keep the state set by the inherited
        // updateViews.
        if (dataModel.doCalc(context, appWidgetId)) {
            WidgetLook widgetLook = mDataModel.getWidgetLook();

            views.setTextColor(R.id.SunSmallWidgetSunriseValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunSmallWidgetSunsetValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunSmallWidgetPlaceValue, widgetLook.getTextColorId());

            views.setTextViewText(R.id.SunSmallWidgetSunriseValue, dataModel.getFormattedSunRise());
            views.setTextViewText(R.id.SunSmallWidgetSunsetValue, dataModel.getFormattedSunSet());
            views.setTextViewText(R.id.SunSmallWidgetPlaceValue, dataModel.getFormattedPlace(appWidgetId, context));
            updateBackground(views, R.id.SunSmallWidget);
        }
    }
}
