package com.welbelia.moonfacts;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Fragment with a day-of-year seek bar and previous/next buttons that move the model's current
 * date and recalculate.
 */
public class UpdateableDateBrowserFragment extends UpdateableFragment {
    private TextView mDateView;
    private SeekBar mDateSeekBar;
    
    /**
     * Initialize views and the listeners.
     */
    protected void initViews(View view) {
        mDateView = (TextView) view.findViewById(R.id.textViewDate);
        mDateSeekBar = (SeekBar) view.findViewById(R.id.seekBarDate);
        ImageButton prevDateButton = (ImageButton) view.findViewById(R.id.prevDateImageButton);
        ImageButton nextDateButton = (ImageButton) view.findViewById(R.id.nextDateImageButton);
        
        mDateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // UpdateDateSeekBar calls setProgress with fromUser false, so redrawing the bar
                // does not trigger another recalculation.
                if (fromUser) {
                    // fromUser is true, if the change of progress value is
                    // caused by the user interacting with the SeekBar.
                    // Shift to 1-based day of year
                    mData.getCurrentDate().set(Calendar.DAY_OF_YEAR, progress + 1);
                    mData.doCalc();
                	updateFields();
                }
            }
    
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            	// ignore event
            }
    
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	// ignore event
            }
        });
        
        // add Auto Repeat button function
        prevDateButton.setOnTouchListener(
                new RepeatListener(400, 100, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UpdateCurrentDate(-1);
                    }
                }
        ));
    
        // add Auto Repeat button function
        nextDateButton.setOnTouchListener(
                new RepeatListener(400, 100, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UpdateCurrentDate(1);                	
                    }
                }
        ));
    }
    
    /**
     * Update caldate and update the user interface with criteria for the new date
     * 
     * @param delta number days added to or subtracted from current date
     */
    private void UpdateCurrentDate(int delta) {
    	// Calendar.add carries across year boundaries; for example, Dec 31 + 1 gives Jan 1 of the
    	// next year. The seek bar maximum is recomputed on the next update.
    	mData.getCurrentDate().add(Calendar.DAY_OF_YEAR, delta);
        mData.doCalc();
    	updateFields();
    }      

    /**
     * Update date seekbar and date text
     */
    protected void UpdateDateSeekBar() {
        int maxdays = mData.getCurrentDate().getActualMaximum(Calendar.DAY_OF_YEAR); // 365 days or 366 if leap
        mDateSeekBar.setMax(maxdays - 1); // 0..364 or 0..365
        // Progress is day-of-year minus 1. For example, Feb 1 is day 32, giving progress 31.
        mDateSeekBar.setProgress(mData.getCurrentDate().get(Calendar.DAY_OF_YEAR) - 1);
        
        TimeZone timeZone = mData.getPlace().getTimezone();
        // The date text is left unchanged when the place has no timezone.
        if (timeZone != null) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
            dateFormat.setTimeZone(timeZone);        
            mDateView.setText(dateFormat.format(mData.getCurrentDate().getTime()));
        }
    }  
}
