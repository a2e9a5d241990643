/*
 * Base for the moon home-screen widgets. It decides which broadcasts trigger a redraw and builds
 * each widget's RemoteViews with a click intent that opens MainActivity for that widget's place.
 * It also schedules an alarm that sends this provider an update broadcast at the next local
 * midnight. Subclasses set mClassId, mLayoutId and mWidgetId in their constructors and override
 * updateViews to fill in values. All providers share the static WidgetDataModel; onReceive
 * initializes it on first use and reloads its preferences before each update.
 */
package com.welbelia.moonfacts.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.welbelia.lunasolcallibrary.Base64;
import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.moonfacts.R;
import com.welbelia.moonfacts.model.Place;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    public static final String TAG = "MoonFactsWidget";
    public static final boolean DO_LOG = false;
    /**
     * Fully qualified provider class name, used to look up this provider's widget instances;
     * subclasses must set it, as well as mLayoutId and mWidgetId.
     */
    protected String mClassId = "";
    protected int mLayoutId = 0;
    protected int mWidgetId = 0; // widget id within layout

    static TimeZone mUTCTimeZone;
    private PendingIntent mWidgetUpdateIntent;
    /**
     * Static, so every provider subclass reads and writes the same model instance.
     */
    static WidgetDataModel mDataModel = new WidgetDataModel();

    public BaseWidgetProvider() {
        mUTCTimeZone = TimeZone.getTimeZone("UTC");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialized lazily from the first broadcast's Context, since the static model has no
        // Context of its own.
        if (! mDataModel.isInitialized()) {
            mDataModel.init(context);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName("com.welbelia.moonfacts", mClassId);
        // Every instance of this provider is refreshed below, not only the ids carried by the
        // intent.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

        // Filter for events needing widget update
        boolean needsWidgetUpdate = false;
        String intentAction = intent.getAction();
        // A date change, a time-zone change, a matching alarm_message extra, the standard update
        // action or the app's own UPDATE_WIDGET action each request a redraw; any other action
        // clears the flag.
        if (intentAction != null) {
            if (intentAction.equals(Intent.ACTION_DATE_CHANGED)) {
                needsWidgetUpdate = true;
            }
            if (intentAction.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                needsWidgetUpdate = true;
            }
            if (! needsWidgetUpdate) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String msg = (String) extras.get("alarm_message");
                    if (msg != null) {
                        if (msg.equals("UpdateMoonFactsWidget")) {
                            needsWidgetUpdate = true;
                        } else
                            needsWidgetUpdate = false;
                    }
                }
            }
            if (! needsWidgetUpdate) {
                if (intentAction.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                    needsWidgetUpdate = true;
                } else if (intentAction.equals("com.welbelia.moonfacts.UPDATE_WIDGET")) {
                    // special case, widget update without alarm-based update
                    needsWidgetUpdate = true;
                } else
                    needsWidgetUpdate = false;
            }
        }

        // Intents without an action arrive here with the flag false, so only the alarm_message
        // extra can trigger them; the alarm intent built in createUpdateAlarm has no action and is
        // handled this way.
        if (! needsWidgetUpdate) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String msg = (String) extras.get("alarm_message");
                if (msg != null) {
                    if (msg.equals("UpdateMoonFactsWidget")) {
                        needsWidgetUpdate = true;
                    } else
                        needsWidgetUpdate = false;
                }
            }
        }
        // When no widget of this provider exists, or the broadcast is not an update, the default
        // AppWidgetProvider dispatch runs instead, e.g. for deleted, enabled or disabled
        // broadcasts.
        if (needsWidgetUpdate && appWidgetIds.length > 0) {
            // Reload preferences and update each App Widget that belongs to this provider.
            mDataModel.loadPreferences();
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
        else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Re-arms the midnight alarm on every update so the daily refreshes keep following one
        // another.
        createUpdateAlarm(context);

        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(),
                mLayoutId);

        // When user clicks on widget, open up the application with the place from widget
        Intent openAppIntent = new Intent(Intent.ACTION_MAIN);
        openAppIntent.setComponent(new ComponentName("com.welbelia.moonfacts",
                "com.welbelia.moonfacts.MainActivity"));
        Place place = mDataModel.getPlaceForWidgetId(appWidgetId, context);
        if (place != null) {
            try {
                // The place is serialized with Base64.encodeObject into the "place" extra; if
                // encoding fails, a click still opens the app, just without a place.
                openAppIntent.putExtra("place", Base64.encodeObject(place));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Using the widget id as request code keeps one PendingIntent per widget; with equal
        // request codes, FLAG_UPDATE_CURRENT would overwrite the extras and every widget would
        // open the same place.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(mWidgetId, pendingIntent);

        updateViews(context, mDataModel, appWidgetId, views);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Hook for subclasses; the base draws nothing, so without an override only the layout defaults
     * show.
     */
    public void updateViews(Context context, WidgetDataModel dataModel, int appWidgetId,
                            RemoteViews views) {
    }
    /**
     * Maps a phase index 0..8 to its localized name, with 0 and 8 both meaning new moon; any other
     * index leaves id at 0, which is no valid resource id, so getString throws.
     */
    public static String moonPhaseIdx2String(Context context, int phaseIdx) {
        int id = 0;

        switch (phaseIdx) {
            case 0:
            case 8:
                id = R.string.moonPhaseNewMoon;
                break;
            case 1:
                id = R.string.moonPhaseWaxingCrescent;
                break;
            case 2:
                id = R.string.moonPhaseFirstQuarterMoon;
                break;
            case 3:
                id = R.string.moonPhaseWaxingGibbous;
                break;
            case 4:
                id = R.string.moonPhaseFullMoon;
                break;
            case 5:
                id = R.string.moonPhaseWaningGibbous;
                break;
            case 6:
                id = R.string.moonPhaseThirdQuarterMoon;
                break;
            case 7:
                id = R.string.moonPhaseWaningCrescent;
                break;
        }

        return context.getString(id);
    }

    /**
     * Color 0 is fully transparent ARGB; otherwise the background color from the shared WidgetLook
     * is applied to the given view.
     */
    void updateBackground(RemoteViews views, int id) {
        boolean transparent = mDataModel.getWidgetLook().hasTransparentBackground();
        if (transparent) {
            // Enable transparency behind widget (text still visible)
            views.setInt(id, "setBackgroundColor", 0);
        } else {
            // restore background color
            views.setInt(id, "setBackgroundColor", mDataModel.getWidgetLook().getBackgroundColorValue());
        }
    }
    /**
     * Schedules one RTC_WAKEUP alarm for the start of tomorrow in the device's default time zone,
     * e.g. at 15:20 it targets 00:00 of the next day. The UTC Calendar holds the same instant,
     * since epoch milliseconds do not depend on the zone.
     */
    public void createUpdateAlarm(Context context) {
        // Set alarm for next date change
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mWidgetUpdateIntent != null) {
            alarmManager.cancel(mWidgetUpdateIntent);
        }
        Calendar dateTime = Calendar.getInstance();
        dateTime.set(Calendar.SECOND, 0);
        dateTime.set(Calendar.MINUTE, 0);
        dateTime.set(Calendar.HOUR_OF_DAY, 0);
        // set at 00:00 tomorrow
        dateTime.add(Calendar.DAY_OF_YEAR, 1);
        // Use UTC
        Calendar UTCDateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        UTCDateTime.setTimeInMillis(dateTime.getTimeInMillis());

        Intent updateIntent = new Intent(context, this.getClass());
        updateIntent.putExtra("alarm_message", "UpdateMoonFactsWidget");
        // The intent targets this subclass with the fixed request code 1108, so it matches earlier
        // ones for the same class, and AlarmManager.set replaces that alarm instead of adding one.
        mWidgetUpdateIntent = PendingIntent.getBroadcast(context, 1108, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // set absolute time each time
        alarmManager.set(AlarmManager.RTC_WAKEUP, UTCDateTime.getTimeInMillis(), mWidgetUpdateIntent);
    }
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }
}
