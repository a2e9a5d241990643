/*
 * Feeds a RecyclerView with a month-by-month list in which each month starts with a header row and
 * each following row is one day. Row kind, the mapping from position to section, and the item
 * count all come from MonthViewData. For each day row, the adapter builds a noon calendar for that
 * date, asks DataModel to compute the moon data into one reused CalcMoonResult, and fills the row,
 * adding a hint when daylight-saving time changes before the next day. A click on a day row makes
 * that date the model's current date, recalculates, updates the month data's current day and then
 * notifies the optional listener.
 */
package com.welbelia.moonfacts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbelia.moonfacts.model.CalcMoonResult;
import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.MonthViewData;
import com.welbelia.moonfacts.model.MonthViewSection;
import com.welbelia.moonfacts.model.MoonImages;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class MonthViewEntrySelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable
{
	// -----------------------------------------------------------------------
	// inner classes
	
	interface OnViewHolderClickListener {
	   /**
	    * Called only after the model has been moved to the clicked date and recalculated, so the
	    * listener can read the new state.
	    */
	   void onItemClick(View view, int position);
	}
	
	// simple item - two line
	private class ViewHolderItem
		extends RecyclerView.ViewHolder
		implements View.OnClickListener
	{
		TextView mvDay;
		TextView mvMoonrise;
		TextView mvMoonset;
		TextView mvPhase;
		TextView mvWeekday;
		TextView mvMoonriseAzimuth;
		TextView mvMoonsetAzimuth;
		TextView mvVisibilityAge;
		ImageView mvMoonphaseImageView;
		LinearLayout mvLinearLayout;
		final LinearLayout mvDSTSwitch;
		final TextView mvDSTLabel;
		
		ViewHolderItem(View itemView) {
			super(itemView);
			
			// Each day row sends its clicks to the adapter's handleClick; header rows register no
			// listener, so taps on them do nothing.
			itemView.setClickable(true);
			itemView.setOnClickListener(this);
			
			mvDay = itemView.findViewById(R.id.mvDay);
			mvMoonrise = itemView.findViewById(R.id.mvMoonrise);
			mvMoonset = itemView.findViewById(R.id.mvMoonset);
			mvPhase = itemView.findViewById(R.id.mvPhase);
			mvWeekday = itemView.findViewById(R.id.mvWeekday);
			mvMoonriseAzimuth = itemView.findViewById(R.id.mvMoonriseAzimuth);
			mvMoonsetAzimuth = itemView.findViewById(R.id.mvMoonsetAzimuth);
			mvVisibilityAge = itemView.findViewById(R.id.mvVisibilityAge);
			mvMoonphaseImageView = itemView.findViewById(R.id.mvMoonPhaseImage);
			mvLinearLayout = itemView.findViewById(R.id.twoLineItem);
			mvDSTSwitch = itemView.findViewById(R.id.DSTSwitch);
			mvDSTLabel = itemView.findViewById(R.id.DSTSwitchLabel);
		}

		@Override
		public void onClick(View view)
		{
			// The position is read at click time rather than stored at bind time, so it follows
			// inserts and moves in the list.
			handleClick(view, getAdapterPosition());
		}
	}

	// simple section 
	private class ViewHolderSection extends RecyclerView.ViewHolder
	{
		TextView sectionMonth;
		TextView sectionYear;
		
		ViewHolderSection(View itemView) {
			super(itemView);
			
			sectionMonth = itemView.findViewById(R.id.mvSectionMonth);
			sectionYear = itemView.findViewById(R.id.mvSectionYear);
		}
	}
	
	// -----------------------------------------------------------------------
	// members
	final Activity mActivity;
	/**
	 * Shared model that supplies the location, the current date and the moon calculations; a click
	 * on a day row changes it.
	 */
	protected DataModel mData;
	private MonthViewData mMonthViewData;
	private DateFormatSymbols mDateFormatSymbols;
	/**
	 * One result object is reused for every bound row: doCalcMoon overwrites it and its texts are
	 * copied into the views right away.
	 */
	private CalcMoonResult mCalcResult;
	private Context mContext; 
	
	private OnViewHolderClickListener mOnViewHolderClickListener;

	// allows clicks events to be caught
	void setOnViewHolderClickListener(OnViewHolderClickListener onViewHolderClick) {
	    this.mOnViewHolderClickListener = onViewHolderClick;
	}	

	// -----------------------------------------------------------------------
	
	MonthViewEntrySelectorAdapter(Activity activity, DataModel data, MonthViewData monthViewData, Context context) {
		mActivity = activity;
		mData = data;
		mMonthViewData = monthViewData;
		mDateFormatSymbols = new DateFormatSymbols();
		mCalcResult = new CalcMoonResult();
		mContext = context;
	}

	// -----------------------------------------------------------------------
	// RecyclerView methods
	
	@Override
	public int getItemViewType(int position) {
		// 0 marks a month header and 1 a day row; onCreateViewHolder relies on exactly these two
		// values.
		return mMonthViewData.isSectionHeader(position) ? 0 : 1; 
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int layout = viewType==0 ? R.layout.moon_month_view_section : R.layout.moon_month_view_item;
		View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
		
		return viewType==0 ? new ViewHolderSection(view) : new ViewHolderItem(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// When no section is found for the position, the row is left as it was.
		MonthViewSection section = mMonthViewData.getMonthViewSectionForIdx(position);

		if (section != null) {
			if (mMonthViewData.isSectionHeader(position)) {
		        ViewHolderSection viewHolderSection = (ViewHolderSection)holder;
		        
		        // section.month is used as a Calendar month index, so 0 selects the first short
		        // month name.
		        viewHolderSection.sectionMonth.setText(mDateFormatSymbols.getShortMonths()[section.month]);
		        viewHolderSection.sectionYear.setText(String.format(Locale.getDefault(), "%d", section.year));
			}
			else {
		        ViewHolderItem viewHolderItem = (ViewHolderItem)holder;

				// Without a valid position no moon data can be computed, so the moon fields show
				// dashes and the DST hint is hidden.
				if (mData.hasValidPosition())	{
		        	// Uses the device's default time zone, whereas handleClick builds its calendar
		        	// in the place's time zone.
		        	Calendar localNow = Calendar.getInstance();
		        	// The day number is the offset from the section's start index: with
		        	// startItemIdx 40, position 45 gives day 5.
		        	localNow.set(Calendar.DAY_OF_MONTH, position - section.startItemIdx);
		        	localNow.set(Calendar.MONTH, section.month);
		        	localNow.set(Calendar.YEAR, section.year);
		        	// always set to 12:00 - we do not care for exact hour and minutes here
		        	localNow.set(Calendar.HOUR_OF_DAY, 12);
		        	localNow.set(Calendar.MINUTE, 0);
		        	localNow.set(Calendar.SECOND, 0);

		        	viewHolderItem.mvDay.setText(String.format(Locale.getDefault(), "%d.", localNow.get(Calendar.DAY_OF_MONTH)));
		        	viewHolderItem.mvWeekday.setText(mDateFormatSymbols.getShortWeekdays()[localNow.get(Calendar.DAY_OF_WEEK)]);
		        	// Highlights the row for the model's current date, and sets recycled rows back
		        	// to white otherwise.
		        	if (mData.isCurrentDate(localNow))
		        		viewHolderItem.mvLinearLayout.setBackgroundColor(Color.LTGRAY);
		        	else
		        		viewHolderItem.mvLinearLayout.setBackgroundColor(Color.WHITE);
		        	
		        	mData.doCalcMoon(localNow, mCalcResult);
		        	viewHolderItem.mvMoonrise.setText(mCalcResult.moonrise);
		        	viewHolderItem.mvMoonset.setText(mCalcResult.moonset);
		        	viewHolderItem.mvPhase.setText(mCalcResult.phase);
		        	
		        	viewHolderItem.mvMoonriseAzimuth.setText(mCalcResult.moonriseAzimuth);
		        	viewHolderItem.mvMoonsetAzimuth.setText(mCalcResult.moonsetAzimuth);
		        	viewHolderItem.mvVisibilityAge.setText(mCalcResult.visibilityAge);
		        	// The hemisphere flag is passed along, so the phase image can differ between
		        	// the northern and southern hemispheres.
		        	MoonImages.setMoonPhaseImage(mContext, viewHolderItem.mvMoonphaseImageView, mCalcResult.moonAge, mData.northernHemisphere());		        	
		          	
      		        // Must stay last, because updateDSTHint moves localNow forward by one day.
      		        updateDSTHint(localNow, viewHolderItem.mvDSTSwitch, viewHolderItem.mvDSTLabel);
				}
				else {
		        	viewHolderItem.mvMoonrise.setText("-");
		        	viewHolderItem.mvMoonset.setText("-");
		        	viewHolderItem.mvPhase.setText("-");
  		        	viewHolderItem.mvMoonriseAzimuth.setText("-");
				  	viewHolderItem.mvMoonsetAzimuth.setText("-");
				  	viewHolderItem.mvVisibilityAge.setText("-");
		        	viewHolderItem.mvDSTSwitch.setVisibility(View.GONE);					
				}
			}
		}
	}
	
	@Override
	public int getItemCount() {
		// Counts header rows and day rows together, which matches the positions used in
		// getItemViewType and onBindViewHolder.
		return mMonthViewData.getEntryCount();
	}

	// -----------------------------------------------------------------------
	
	private void handleClick(View view, int position) {
		// Rebuilds the same date that onBindViewHolder shows for this position, but in the place's
		// time zone, so the model receives noon local to the chosen location.
		MonthViewSection section = mMonthViewData.getMonthViewSectionForIdx(position);

		if (section != null)
		{
			if (!mMonthViewData.isSectionHeader(position)) {
				// it's an item;
				
				Calendar localNow = Calendar.getInstance(mData.getPlace().getTimezone());
	        	localNow.set(Calendar.DAY_OF_MONTH, position - section.startItemIdx);
	        	localNow.set(Calendar.MONTH, section.month);
	        	localNow.set(Calendar.YEAR, section.year);
	        	// always set to 12:00 - we do not care for exact hour and minutes here
	        	localNow.set(Calendar.HOUR_OF_DAY, 12);
	        	localNow.set(Calendar.MINUTE, 0);
	        	localNow.set(Calendar.SECOND, 0);

	        	// The order matters: the model date is set before doCalc, and both happen before
	        	// the listener runs, so the listener sees recalculated data.
	        	mData.setCurrentDate(localNow);
	        	mData.doCalc();
	        	mMonthViewData.updateCurrentDay(localNow);
	        	if (mOnViewHolderClickListener != null)
					mOnViewHolderClickListener.onItemClick(view, position);
			}
		}
	}
	
	private void updateDSTHint(Calendar localNow, LinearLayout dstSwitch, TextView dstLabel)
	{
		// When the place has no time zone, the hint's visibility is left unchanged.
		TimeZone timezone = mData.getPlace().getTimezone();
		
		if (timezone != null) {
			Date date1 = localNow.getTime();
			// Compares this day with the same clock time on the next day; if the DST state
			// differs, a switch happens within that span.
			localNow.add(Calendar.DATE, 1);
			Date date2 = localNow.getTime();
			
			boolean inDaylightSavingTime1 = timezone.inDaylightTime(date1);
			boolean inDaylightSavingTime2 = timezone.inDaylightTime(date2);
			
			if (inDaylightSavingTime1!=inDaylightSavingTime2)
			{
				dstSwitch.setVisibility(View.VISIBLE);
				
				int offset1 = timezone.getOffset(date1.getTime());
				int offset2 = timezone.getOffset(date2.getTime());
				// Offsets are in milliseconds: going from 3600000 to 7200000 gives +1.0 hours,
				// shown as +1h and labelled with beginDST, while a negative delta selects endDST.
				double deltaHours = (offset2-offset1) / (1000.0*3600);
				// The part after the semicolon formats negative values, so -1.0 becomes -1h; at
				// most one decimal digit appears, as in +0.5h.
				DecimalFormat df = new DecimalFormat("+#.#h;-#.#h");
				String formattedHours = df.format(deltaHours);
				// The chosen string resource serves as the format pattern, with the formatted
				// hours passed as its argument.
				dstLabel.setText(String.format(Locale.getDefault(), mActivity.getString(deltaHours>0 ? R.string.beginDST : R.string.endDST), formattedHours));

			}
			else
				dstSwitch.setVisibility(View.GONE);
		}
	}
	
	// -----------------------------------------------------------------------
	// Filterable interface implementation
	@Override
	public Filter getFilter() {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
}
