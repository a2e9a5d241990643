package com.welbelia.moonfacts;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.welbelia.moonfacts.model.DataModel;

import java.util.Calendar;

/**
 * Class for configurable time picker.
 * 
 * This class shows a time in the timezone of selected location and the user
 * can choose the time to be used for calculations. After selecting a time, the
 * selected time is converted back to UTC time and becomes the current time for
 * all localized time fields.  
 */
public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    MoonFactsApp moonFactsApp = (MoonFactsApp)getActivity().getApplication();
		DataModel data = moonFactsApp.getData();
		
		// The dialog starts at the current time as seen in the selected place's timezone.
		Calendar calendar = data.utc2selectedTz(data.getCurrentTimeUTC());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

        // create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute, 
        		DateFormat.is24HourFormat(getActivity()));
    }

    /**
     * On return from time picker dialog, the selected time is converted back to 
     * UTC time and becomes the current time for all localized time fields.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	    MoonFactsApp moonFactsApp = (MoonFactsApp)getActivity().getApplication();
		DataModel data = moonFactsApp.getData();

		// Keeps the date and seconds of the current time and replaces only the hour and minute.
		Calendar calendar = data.utc2selectedTz(data.getCurrentTimeUTC());
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		// Converted back to UTC before storing, since the model keeps the current time in UTC.
		data.setCurrentTimeUTC(data.selected2utcTz(calendar));
    	
		// update fields for new time
    	((MainActivity)getActivity()).updateFields();
    }
}
