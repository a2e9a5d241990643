/*
 * Shows a date picker dialog seeded with the date held in the application's shared data model and
 * limited to year 0 through year 2999. When the user confirms, it writes the chosen day back into
 * that same model and asks the hosting activity to refresh. The fragment keeps no date of its own:
 * the model is both the source and the target.
 */
package com.welbelia.moonfacts;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.welbelia.moonfacts.model.DataModel;

import java.util.Calendar;

/*
 * Implements the date picker widget
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // use the current date as the default date in the picker
        MoonFactsApp app = (MoonFactsApp) getActivity().getApplication();
        // The month comes from Calendar and is zero-based, which is the form DatePickerDialog
        // expects, so it is passed on unchanged.
        Calendar currDate = app.getData().getCurrentDate();
        int year = currDate.get(Calendar.YEAR);
        int month = currDate.get(Calendar.MONTH);
        int day = currDate.get(Calendar.DAY_OF_MONTH);

        // create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);

        // Only year, month and day are replaced, so the bound keeps the current time of day and
        // the default time zone from getInstance.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, 0);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());

        c = Calendar.getInstance();
        c.set(Calendar.YEAR, 2999);
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        datePickerDialog.getDatePicker().setMaxDate(c.getTimeInMillis());

       return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
       // update the date data model
       MoonFactsApp app = (MoonFactsApp) getActivity().getApplication();
       DataModel dataModel = app.getData();
       // Only year, month and day are changed, so the time-of-day fields of the model's current
       // date carry over into the new date.
       Calendar newCalendar = dataModel.getCurrentDate();
       newCalendar.set(Calendar.YEAR, year);
       newCalendar.set(Calendar.MONTH, month);
       newCalendar.set(Calendar.DAY_OF_MONTH, day);
       // After storing the date, the fragment casts its activity to MainActivity to refresh it, so
       // the dialog must be hosted by MainActivity or the cast throws.
       dataModel.setCurrentDate(newCalendar);
       ((MainActivity)getActivity()).updateFields();
   }
}
