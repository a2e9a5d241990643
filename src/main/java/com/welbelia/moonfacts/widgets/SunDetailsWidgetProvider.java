/*
 * Fills the detailed sun widget. It shows sunrise, sunset and day length; astronomical, nautical
 * and civil dawn and dusk; noon and its altitude; and the place. The inherited update runs first.
 * If doCalc succeeds, every label and value gets the look's text color, then its formatted text,
 * and finally the root background is updated.
 */
package com.welbelia.moonfacts.widgets;

import android.content.Context;
import android.widget.RemoteViews;

import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.moonfacts.R;

public class SunDetailsWidgetProvider extends BaseWidgetProvider {
    public static final String TAG = "SunDetailsWidget";

    /**
     * Inherited identity fields for the details variant: class name, layout and root view id.
     */
    public SunDetailsWidgetProvider() {
        mClassId = "com.welbelia.moonfacts.widgets.SunDetailsWidgetProvider";
        mLayoutId = R.layout.sun_details_widget_provider;
        mWidgetId = R.id.SunDetailsWidget;
    }

    @Override
    public void updateViews(Context context, WidgetDataModel dataModel, int appWidgetId, RemoteViews views) {
        super.updateViews(context, dataModel, appWidgetId, views);
         // A false result from doCalc skips all coloring and text below. The views then stay as
         // the inherited updateViews left them.
         if (dataModel.doCalc(context, appWidgetId)) {
             WidgetLook widgetLook = mDataModel.getWidgetLook();

             views.setTextColor(R.id.SunDetailsWidgetSunriseValue, widgetLook.getTextColorId());
             views.setTextColor(R.id.SunDetailsWidgetSunsetValue, widgetLook.getTextColorId());
             views.setTextColor(R.id.SunDetailsWidgetDayLengthValue, widgetLook.getTextColorId());

             // Unlike the basic widget, this layout also colors the static TwilightLabel and
             // NoonLabel captions, not only the value fields.
             views.setTextColor(R.id.TwilightLabel, widgetLook.getTextColorId());
             views.setTextColor(R.id.TwilightAstroDawnValue, widgetLook.getTextColorId());
             views.setTextColor(R.id.TwilightAstroDuskValue, widgetLook.getTextColorId());
             views.setTextColor(R.id.TwilightNautDawnValue, widgetLook.getTextColorId());
             views.setTextColor(R.id.TwilightNautDuskValue, widgetLook.getTextColorId());
             views.setTextColor(R.id.TwilightCivilDawnValue, widgetLook.getTextColorId());
             views.setTextColor(R.id.TwilightCivilDuskValue, widgetLook.getTextColorId());

             views.setTextColor(R.id.NoonLabel, widgetLook.getTextColorId());
             views.setTextColor(R.id.NoonValue, widgetLook.getTextColorId());
             views.setTextColor(R.id.NoonAltitudeValue, widgetLook.getTextColorId());

             views.setTextColor(R.id.SunDetailsWidgetPlaceValue, widgetLook.getTextColorId());

             views.setTextViewText(R.id.SunDetailsWidgetSunriseValue, dataModel.getFormattedSunRise());
             views.setTextViewText(R.id.SunDetailsWidgetSunsetValue, dataModel.getFormattedSunSet());
             views.setTextViewText(R.id.SunDetailsWidgetDayLengthValue, dataModel.getFormattedDayLength());

             // Each twilight pair takes its dawn and dusk strings from separate data-model
             // getters. Any new twilight field needs both a color line above and a text line here.
             views.setTextViewText(R.id.TwilightAstroDawnValue, dataModel.getFormattedTwilightAstroDawn());
             views.setTextViewText(R.id.TwilightAstroDuskValue, dataModel.getFormattedTwilightAstroDusk());
             views.setTextViewText(R.id.TwilightNautDawnValue, dataModel.getFormattedTwilightNautDawn());
             views.setTextViewText(R.id.TwilightNautDuskValue, dataModel.getFormattedTwilightNautDusk());
             views.setTextViewText(R.id.TwilightCivilDawnValue, dataModel.getFormattedTwilightCivilDawn());
             views.setTextViewText(R.id.TwilightCivilDuskValue, dataModel.getFormattedTwilightCivilDusk());

             views.setTextViewText(R.id.NoonValue, dataModel.getFormattedNoon());
             views.setTextViewText(R.id.NoonAltitudeValue, dataModel.getFormattedNoonAltitude());

             views.setTextViewText(R.id.SunDetailsWidgetPlaceValue, dataModel.getFormattedPlace(appWidgetId, context));

             // The background is updated on the root id only after all text is set, matching the
             // other sun widgets.
             updateBackground(views, R.id.SunDetailsWidget);
        }
    }
}
