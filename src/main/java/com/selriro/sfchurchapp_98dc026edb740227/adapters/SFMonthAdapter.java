package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFDayModel;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFCalendarActivity;

//////////////////////////////////////////////
//
//
//  SFMonthAdapter: custom array adapter for month
//
/////////////////////////////////////////////
public class SFMonthAdapter extends BaseAdapter {

	private SFApplication mApplication;
	private SFDayModel[] mDayModels;
	private SFConfig mConfig;
	
	static class ViewHolder {

		TextView mDayOfMonth;
		ImageView mNotification;
		ImageView mCurrentDay;
		
	}

	/**
	 * Each cell maps one-to-one to an entry of dayModels, so the array length is the grid size and
	 * every position must hold a non-null model.
	 */
	public SFMonthAdapter(SFDayModel[] dayModels) {

		this.mApplication = SFApplication.getInstance();
		this.mDayModels = dayModels;
		mConfig = new SFConfig();
	}

	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// This local config, not mConfig, supplies the accent colour for the markers drawn below.
		SFConfig config = new SFConfig();
		
		// The new holder is only kept for a fresh view; a recycled view replaces it with the one
		// stored in its tag.
		ViewHolder holder = new ViewHolder();
		
		if (convertView == null) {
			convertView = LayoutInflater.from(mApplication).inflate(R.layout.sf_calendar_item, parent, false);
			
			holder.mDayOfMonth = (TextView) convertView.findViewById(R.id.textView_day_number);
			holder.mNotification = (ImageView) convertView.findViewById(R.id.imageView_calendar_notification);
			holder.mCurrentDay = (ImageView) convertView.findViewById(R.id.imageView_current_day);
			
			convertView.setTag(holder);
		
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		//////////////////////////////////////////////////////////////////////////////////////
		//
		//	Inflate views with values
		//////////////////////////////////////////////////////////////////////////////////////
		if (holder.mDayOfMonth != null) {

			// Set day of month label (its field is stored as integer)
			holder.mDayOfMonth.setText(Integer.toString(mDayModels[position].mDayOfMonth));

			if (mDayModels[position].mIsCurrentMonth) {
			
				// Customize font color and background color for header
				String fontColor = config.customFontColorForNavColor();
				// A white accent would vanish on the light cell, so it is swapped for gray; the
				// string is compared without a leading "#", which is added before parsing.
				if (fontColor.equals("ffffff")) {
					
					fontColor = "808080"; // if white gray
				}
				// Current-month day numbers are always white whatever the accent; only the markers
				// take the accent colour.
				holder.mDayOfMonth.setTextColor(Color.WHITE);
				
				// Test for current day
				if ((mDayModels[position].mDayOfMonth == mApplication.currentDayIndex) && (mDayModels[position].mMonth == mApplication.currentMonthIndex)
						&& (mDayModels[position].mYear == mApplication.currentYearIndex)) {
					
					holder.mCurrentDay.setVisibility(View.VISIBLE);
					
					holder.mCurrentDay.setColorFilter(Color.parseColor("#" + fontColor));
					
				} else {
					
					// Hide current day flag
					holder.mCurrentDay.setVisibility(View.GONE);
				}
				
				// Test for active day
				if ((mDayModels[position].mDayOfMonth == mApplication.activeDayIndex) && (mDayModels[position].mMonth == mApplication.activeMonthIndex)
						&& (mDayModels[position].mYear == mApplication.activeYearIndex)) {
					
					// The background is reset on every bind because recycled cells keep the
					// previous day's drawable.
					holder.mDayOfMonth.setBackgroundResource(R.drawable.sf_circle_empty);
					// The cast relies on sf_circle_empty being a shape drawable; setStroke draws a
					// 2 pixel ring in the accent colour.
					GradientDrawable drawable = (GradientDrawable) holder.mDayOfMonth.getBackground();
					drawable.setStroke(2, Color.parseColor("#" + fontColor));
					
				} else {
					
					// Empty background for a day that is not active
					holder.mDayOfMonth.setBackgroundResource(R.drawable.sf_empty);
				}
				
				//Show event flag
				if (mDayModels[position].mCalendarEvents != null) {
					
					// Only mCalendarEvents decides the event dot, while a tap checks mEvents
					// first, so a dot can show on a day a tap ignores.
					holder.mNotification.setColorFilter( Color.parseColor("#" + fontColor ) );
					holder.mNotification.setVisibility(View.VISIBLE);
					
				} else {
					
					holder.mNotification.setVisibility(View.GONE);
				}
				
			} else {
				
				// Days padding out from a neighbouring month get every marker cleared, so a
				// recycled cell cannot carry over a flag.
				holder.mDayOfMonth.setTextColor(Color.GRAY);
				// Hide current day flag
				holder.mCurrentDay.setVisibility(View.GONE);
				
				// Hide event flag
				holder.mNotification.setVisibility(View.GONE);
				
				// Empty background for a day that is not active
				holder.mDayOfMonth.setBackgroundResource(R.drawable.sf_empty);
			}
		}
		//////////////////////////////////////////////////////////////////////////////////////
		//
		//	Set event for day
		//////////////////////////////////////////////////////////////////////////////////////
		convertView.setOnClickListener(new View.OnClickListener() {

			// The listener is replaced on each bind and captures this call's final position, so it
			// always reads the day now shown.
			@Override
			public void onClick(View currentView) {

				// Only set active day in current month
				if (mDayModels[position].mIsCurrentMonth) {
					
					if (mDayModels[position].mEvents != null) {
						
						// The cast assumes the foreground activity is SFCalendarActivity; any
						// other activity throws ClassCastException.
						SFCalendarActivity calendarActivity = (SFCalendarActivity) mApplication.getCurrentActivity();

						// Set active day
						mApplication.activeDayIndex = mDayModels[position].mDayOfMonth;
						mApplication.activeMonthIndex = mDayModels[position].mMonth;
						mApplication.activeYearIndex = mDayModels[position].mYear;
						
						// Activate date
						calendarActivity.mMonthAdapter.notifyDataSetChanged();
						
						// The final flag passed to populateEventList is true for a tap, while a
						// swipe through setActiveDay passes false.
						if (mDayModels[position].mCalendarEvents != null) {
							
							// Set day for calendar events
							calendarActivity.populateEventList(mDayModels[position].mCalendarEvents, true);	
						}
					}
				}
			}
		});

		return convertView;
	}
	
	//################################################################################
	//
	//	Activate a day: Mark as active day and list calendar events (if any)
	//	(from swipe)
	//
	//	setActiveDay
	//
	//################################################################################
	public void setActiveDay(int position, int listHeaderOffset) {

		// The swipe position is shifted by the header offset to land on a grid cell; for example,
		// an offset of 3 with position 4 reads index 7, and the sum must stay below the array
		// length.
		int offset = listHeaderOffset +position;
		
		// Only set active day in current month
		if (mDayModels[offset].mIsCurrentMonth) {
			
			if (mDayModels[offset].mEvents != null) {
				
				// Same activity cast and state update as the tap handler, so both paths mark the
				// active day the same way.
				SFCalendarActivity calendarActivity = (SFCalendarActivity) mApplication.getCurrentActivity();

				// Set active day
				mApplication.activeDayIndex = mDayModels[offset].mDayOfMonth;
				mApplication.activeMonthIndex = mDayModels[offset].mMonth;
				mApplication.activeYearIndex = mDayModels[offset].mYear;
				
				// Activate date
				calendarActivity.mMonthAdapter.notifyDataSetChanged();
				
				if (mDayModels[offset].mCalendarEvents != null) {
					
					// Set day for calendar events
					calendarActivity.populateEventList(mDayModels[offset].mCalendarEvents, false);	
				}
			}
		}
	}

	@Override
	public int getCount() {
		return mDayModels.length;
	}

	@Override
	public Object getItem(int position) {
		// No item or id is exposed; callers read the day models directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
}
