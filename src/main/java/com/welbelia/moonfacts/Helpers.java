/*
 * Static utilities used by the activities: saving the window as a JPEG file, checking Google Play
 * services with an optional themed resolution dialog, converting decimal hours to and from
 * hour/minute/second parts, converting a Julian date to a UTC Calendar, and formatting a
 * Calendar's instant. No state is kept. The only call between these methods is the Play services
 * check recolouring the dialog it has just shown.
 */
package com.welbelia.moonfacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Helpers {

    /**
     * Draws the root view into an RGB_565 bitmap and writes it as JPEG at quality 90 to a new,
     * uniquely named temporary file in the public Pictures directory. Any exception is logged and
     * yields null, for example when createBitmap rejects a view that has not been laid out and
     * still has zero size.
     */
    static public File takeScreenshotFile(Activity activity) {
        File imageFile = null;
        try {
            imageFile = File.createTempFile("lunasolcal", ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
            View v = activity.findViewById(android.R.id.content).getRootView();
            Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            v.draw(canvas);
            FileOutputStream fos = new FileOutputStream(imageFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.e("MoonFacts", "Failed to take or save screenshot: " + e.getMessage());
            imageFile = null;
        }
        return imageFile;
    }

    /**
     * Determine if the device has the proper google play services for our
     * application.
     *
     * @return true if Google Play services are available
     */
    static boolean hasGooglePlayServices(Context context) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Returns true only for SUCCESS. Any other status returns false. Before that, it shows the
     * platform dialog with request code 0 and a recoloured title, but only when notification is
     * requested and the error is user-resolvable.
     */
    static boolean checkGooglePlayServicesAvailable(Activity activity, Context context, boolean notifyUserOfMissingPlayServices) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            if (notifyUserOfMissingPlayServices && googleApiAvailability.isUserResolvableError(status)) {
                Dialog dialog = googleApiAvailability.getErrorDialog(activity, status, 0);
                dialog.show();
                updateTitleColor(dialog);
            }
            return false;
        }
        return true;
    }

    /**
     * Hours and minutes are truncated, while the remaining seconds are rounded to nearest with
     * +0.5 and any overflow is carried upward. Example: 1.9999 gives hours 1 and minutes 59, then
     * seconds (int)(3599.64 - 3540 + 0.5) = 60, which carries to 60 minutes and then to 2:00:00.
     */
    public static TimeComps hoursToTimeComps(double hours) {
        TimeComps timeComps = new TimeComps();
        timeComps.hours = (int) hours;
        timeComps.minutes = (int) ((hours - timeComps.hours) * 60);
        timeComps.seconds = (int) ((hours - timeComps.hours) * 3600 - (timeComps.minutes * 60) + 0.5);
        if (timeComps.seconds >= 60) {
            timeComps.minutes++;
            timeComps.seconds -= 60;
            if (timeComps.minutes >= 60) {
                timeComps.hours++;
                timeComps.minutes -= 60;
            }
        }
        return timeComps;
    }

    public static double timeCompsToHours(TimeComps timeComps) {
        return timeComps.hours + (double) timeComps.minutes / 60.0 + (double) timeComps.seconds / 3600.0;
    }

    private static void updateTitleColor(Dialog dialog) {
        Context context = dialog.getContext();

        // Looks up the framework's alert title view id by name. A result of 0 means the resource
        // was not found, and the title is then left unchanged.
        int alertTitleId = context.getResources().getIdentifier("android:id/alertTitle", null, null);
        if (alertTitleId != 0) {
            TextView alertTitle = (TextView) dialog.findViewById(alertTitleId);

            if (alertTitle != null) {
                TypedValue typedValue = new TypedValue();

                dialog.getContext().getTheme().resolveAttribute(R.attr.alert_title_color, typedValue, true);
                alertTitle.setTextColor(dialog.getContext().getResources().getColor(typedValue.resourceId));
            }
        }
    }

    /**
     * Convert from julian date to Java Calendar
     *
     * @param JD julian date number
     * @return java Calendar class set to julian date, time zone is UTC
     */
    static Calendar JD2Calendar(double JD) {
        // Converts a Julian date to a Gregorian date using floor arithmetic. N counts months from
        // March, so N below 10 means March to December and N of 10 or 11 means January or February
        // of the next year. Example: JD 2451545.0 gives C 19, D 145863, E 99, M 1535, N 10, and so
        // day 1, month 1, year 2000.
        double JDp4 = (Math.floor(JD + 0.5) - 1721119.0) * 4.0;

        double C = Math.floor((JDp4 - 1.0) / 146097.0);
        double D = Math.floor((JDp4 - (146097.0 * C + 1.0)) / 4.0) * 4.0 + 3.0;
        double E = Math.floor(D / 1461.0);
        double M = Math.floor((D - 1461.0 * E + 4.0) / 4.0) * 5.0;
        double N = Math.floor((M - 3.0) / 153.0);
        double calDay = Math.floor((M - (153.0 * N + 3.0) + 5.0) / 5.0);
        double calMonth = (N < 10) ? N + 3.0 : N - 9.0;
        double calYear = (N < 10) ? (100.0 * C + E) : (100.0 * C + E + 1.0);

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.YEAR, (int) calYear);
        calendar.set(Calendar.MONTH, (int) calMonth - 1);
        calendar.set(Calendar.DAY_OF_MONTH, (int) calDay);

        // Adding 0.5 makes the fraction measure time since midnight. For 2451545.0 the fraction is
        // 0.5, which is 43200 seconds, or 12:00:00 UTC. Seconds are truncated, not rounded.
        double JD_fractionOfDay = (JD + 0.5) - Math.floor(JD + 0.5);
        long UT_InDaySec = (long) (JD_fractionOfDay * 86400);

        calendar.set(Calendar.HOUR_OF_DAY, (int) (UT_InDaySec / 3600));
        calendar.set(Calendar.MINUTE, (int) (UT_InDaySec / 60) % 60);
        calendar.set(Calendar.SECOND, (int) (UT_InDaySec % 60));
        return calendar;
    }

    /**
     * The DateFormat renders the Calendar's instant in the formatter's own time zone, not the
     * Calendar's, so the result depends on the zone set on timeFormat.
     */
    public static String formatTime(DateFormat timeFormat, Calendar time) {
        Date timeOfDay = time.getTime();
        return timeFormat.format(timeOfDay);
    }

}
