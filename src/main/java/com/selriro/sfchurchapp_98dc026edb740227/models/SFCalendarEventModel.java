/*
 * Builds one calendar event from JSON, URL-decoding the text fields and turning HHMM integer times
 * into a display line in mDate. 0 for both times means all day. If the end is later than the
 * start, the line reads "From ... until ..."; otherwise it reads "Starts at ...".
 */
package com.selriro.sfchurchapp_98dc026edb740227.models;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SFCalendarEventModel
{
	//********* properties *******************
	public String mTitle = "";
	public String mDescription = "";
	public String mLocation = "";
	public String mStartDate = "";
	public String mEndDate = "";
	
	public int mStartTime = 0;
	public int mEndTime = 0;
	
	public String mDate = "";
	
	public SFCalendarEventModel(JSONObject event)
	{
		try
		{
			mTitle = URLDecoder.decode(event.get("title").toString(),"UTF-8");
			mDescription = URLDecoder.decode(event.get("description").toString(), "UTF-8");

			mLocation = URLDecoder.decode(event.get("location").toString(), "UTF-8");
			mStartDate = URLDecoder.decode(event.get("start").toString(), "UTF-8");
			// The end date is taken as is, without URL decoding.
			mEndDate = (event.get("end")).toString();
			mStartTime = Integer.valueOf((event.get("startTime")).toString());
			mEndTime = Integer.valueOf((event.get("endTime")).toString());
			
			if(mStartTime == 0 && mEndTime == 0)
			{
				mDate = "\nAll Day";
			}
			else
			{ 
				String meridian;
				String subString;
				// The 24-hour start is saved because the fields below are overwritten with 12-hour
				// values.
				int startTime = mStartTime;
				if(mStartTime < 1200)
				{
					meridian = " AM ";
					if(mStartTime < 100)
					{
						// Times in the midnight hour become 12xx: 30 becomes 1230 and shows as
						// "12:30 AM".
						mStartTime += 1200;
					}
				}
				else
				{
					meridian = " PM ";
					if(mStartTime >= 1300)
					{
						// 1330 becomes 130, which shows as "1:30 PM"; 1200 to 1259 stay as they
						// are and show with PM.
						mStartTime -= 1200;
					}
				}				
				String toBeSplit = String.valueOf(mStartTime);
				// Three digits split after the first (930 gives "9:30"); four digits split after
				// the second (1015 gives "10:15").
				if(toBeSplit.length()==3)
				{
					subString = toBeSplit.substring(0,1) + ":" + toBeSplit.substring(1,3);
				}
				else
				{
					subString = toBeSplit.substring(0,2) + ":" + toBeSplit.substring(2,4);
				}
				
				
				// The 24-hour start, before the shift to 12-hour form, is compared with the 24-hour
				// end time. For example, 1400 is less than 1500.
				if(startTime < mEndTime && mEndTime != 0)
				{
					mDate = "\nFrom " + subString + meridian + " until ";
					
					if(mEndTime < 1200)
					{
						meridian = " AM ";
						if(mEndTime < 100)
						{
							mEndTime += 1200;
						}
					}
					else
					{
						meridian = " PM ";
						if(mEndTime >= 1300)
						{
							mEndTime -= 1200;
						}
					}
					toBeSplit = String.valueOf(mEndTime);
					
					if(toBeSplit.length()==3)
					{
						subString = toBeSplit.substring(0,1) + ":" + toBeSplit.substring(1,3);
					}
					else
					{
						subString = toBeSplit.substring(0,2) + ":" + toBeSplit.substring(2,4);
					}
					mDate += subString + meridian;
					
				}
				else
				{
					mDate = "\nStarts at " + subString + meridian;
				}
				
			}
		}
		catch(JSONException e1)
		{
			e1.printStackTrace();
		}
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		} 
	}//end constructor()
	
}//end class()
