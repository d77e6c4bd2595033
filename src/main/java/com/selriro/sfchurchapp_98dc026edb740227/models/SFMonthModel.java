/*
 * Builds the day cells of a calendar grid for one month. The constructor reads the month and year
 * from the given Calendar and collects that month's events from a JSON string. It then counts the
 * leading and trailing days borrowed from the neighbouring months and fills mDayModels in three
 * passes. Every step moves the one shared Calendar, so events are filtered while it still points
 * at the target month, and setTime puts it back at the end.
 */
package com.selriro.sfchurchapp_98dc026edb740227.models;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class SFMonthModel {


    private Calendar mCalendar;
    private int mMonthIndex, mYearIndex;
    public int mPreMonthDays;
    private int mPostMonthDays;
    private Date mDate;
    private String mEventData;
    private HashMap<String, String> monthEvents = new HashMap<>();

    public SFDayModel[] mDayModels;

    public SFMonthModel(Calendar calendar, String events) {
        // Save the date info
        mEventData = events;
        mCalendar = calendar;
        mMonthIndex = mCalendar.get(Calendar.MONTH);
        mYearIndex = mCalendar.get(Calendar.YEAR);
        mDate = mCalendar.getTime();

        getMonthEvents();
        setMonthDays();
        populateMonth();

        // Reset date to original position
        mCalendar.setTime(mDate);
    }

    private void setMonthDays() {

        // Count the days shown from the neighbouring months
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        // Calendar.SUNDAY is 1, so a month starting on Wednesday (4) gets 3 leading days.
        mPreMonthDays = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        // Saturday is 7, so a month ending on Thursday (5) gets 2 trailing days, which keeps the
        // grid a whole number of weeks.
        mPostMonthDays = 7 - mCalendar.get(Calendar.DAY_OF_WEEK);

    }

    private void populateMonth() {
        // For example, 3 + 30 + 2 gives 35 cells.
        mDayModels = new SFDayModel[mPreMonthDays + mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) + mPostMonthDays];
        populatePreDays();
        populateCurrentMonth();
        populatePostDays();
    }

    private void populatePreDays() {
        // The calendar was left on the last day of the target month, and stepping back a month
        // clamps the day to that month's length.
        mCalendar.add(Calendar.MONTH, -1);
        int maxDay = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // With 31 days and 3 leading days, this starts at 29 and fills 29, 30 and 31.
        mCalendar.set(Calendar.DAY_OF_MONTH, maxDay - (mPreMonthDays - 1));

        for (int i = 0; i < mPreMonthDays; i++) {
            mDayModels[i] = new SFDayModel(mCalendar.get(Calendar.DAY_OF_MONTH)
                    , mCalendar.get(Calendar.DAY_OF_WEEK) - 1
                    , false
                    , mCalendar.get(Calendar.MONTH)
                    , mCalendar.get(Calendar.YEAR)
                    , null);
            mCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void populateCurrentMonth() {
        // Month and year are reset because the previous pass moved the calendar into the prior
        // month, possibly the prior year.
        mCalendar.set(Calendar.MONTH, mMonthIndex);
        mCalendar.set(Calendar.YEAR, mYearIndex);
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        int maxDay = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        maxDay += mPreMonthDays;

        for (int i = mPreMonthDays; i < maxDay; i++) {
            mDayModels[i] = new SFDayModel(mCalendar.get(Calendar.DAY_OF_MONTH)
                    , mCalendar.get(Calendar.DAY_OF_WEEK) - 1
                    , true
                    , mCalendar.get(Calendar.MONTH)
                    , mCalendar.get(Calendar.YEAR)
                    , monthEvents.get(String.valueOf(mCalendar.get(Calendar.DAY_OF_MONTH))));
            mCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void populatePostDays() {
        mCalendar.set(Calendar.YEAR, mYearIndex);
        // For December this sets month 12, and a lenient Calendar rolls it over to January of the
        // next year.
        mCalendar.set(Calendar.MONTH, mMonthIndex + 1);
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = mDayModels.length - mPostMonthDays; i < mDayModels.length; i++) {
            mDayModels[i] = new SFDayModel(mCalendar.get(Calendar.DAY_OF_MONTH)
                    , mCalendar.get(Calendar.DAY_OF_WEEK) - 1
                    , false
                    , mCalendar.get(Calendar.MONTH)
                    , mCalendar.get(Calendar.YEAR)
                    , null);
            mCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void getMonthEvents() {

        try {
            JSONObject object = new JSONObject(mEventData);
            if (object.has("ordereditems")) {
                object = (JSONObject) object.get("ordereditems");

                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // The key is read by position: characters 0–3 are the year, 5–6 the month, and
                    // 8 onward the day, so "2024-03-05" stores day "5".
                    int year = Integer.valueOf(key.substring(0, 4));
                    int month = Integer.valueOf(key.substring(5, 7));
                    String day = String.valueOf(Integer.valueOf(key.substring(8)));

                    // Calendar.MONTH is zero-based, hence the +1.
                    if (mCalendar.get(Calendar.MONTH) + 1 == month && mCalendar.get(Calendar.YEAR) == year) {
                        monthEvents.put(day, object.get(key).toString());
                    }
                }

            }
        }
        catch (Exception e) {
            // A parse error stops the scan, and the days not yet read get null events.
            e.printStackTrace();
        }
    }

}
