/*
 * One calendar cell: its date fields plus the events parsed from a JSON array string. A null or
 * empty string leaves mCalendarEvents null.
 */
package com.selriro.sfchurchapp_98dc026edb740227.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFDayModel
{
	//********* properties *******************
	public int mDayOfMonth;
	public int mDayOfWeek;
	public boolean mIsCurrentMonth;
	public JSONArray mEvents;
	public SFCalendarEventModel[] mCalendarEvents;
	private JSONObject mEvent;
	public int mMonth;
	public int mYear;
	public SFDayModel(int dayOfMonth, int dayOfWeek, boolean isCurrentMonth, int month, int year, String json_data)
	{
		mDayOfMonth = dayOfMonth;
		mDayOfWeek = dayOfWeek;
		mIsCurrentMonth = isCurrentMonth;
		mMonth = month;
		mYear = year;
		
		if(json_data!=null)
		{		
			if(json_data.length() > 0)
			{
				try
				{
					mEvents = new JSONArray(json_data);
					mCalendarEvents = new SFCalendarEventModel[mEvents.length()];
				 	for(int l=0; l<mEvents.length(); l++)
				 	{		
				 		// Each element is reparsed into its own JSONObject before being built into
				 		// an event model.
				 		mEvent = new JSONObject(mEvents.get(l).toString());
					 	mCalendarEvents[l] = new SFCalendarEventModel(mEvent);
				 	}
				}
				catch(JSONException e1)
				{
					// A JSON error stops the loop, leaving the remaining array slots null. If the
					// array itself fails to parse, mCalendarEvents stays null.
					e1.printStackTrace();
				}
			}
			else
			{
				mCalendarEvents = null;
			}
		}
		else
		{
			mCalendarEvents = null;
		}
	}//end constructor()
	
}//end class()
