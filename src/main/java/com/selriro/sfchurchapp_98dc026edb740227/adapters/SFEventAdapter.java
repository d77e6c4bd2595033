/*
 * Lists calendar events by title and description, reusing recycled rows through a ViewHolder kept
 * in each row's tag. Tapping a row makes SFCalendarActivity, which must be the current activity,
 * show that event's details, and hides its event list.
 */
package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFCalendarEventModel;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFCalendarActivity;

public class SFEventAdapter extends BaseAdapter{
    private SFCalendarEventModel[] mEventModels;
    private SFApplication mApplication = SFApplication.getInstance();

    public SFEventAdapter(SFCalendarEventModel[] events){
        mEventModels = events;
    }

    @Override
    public int getCount() {
        return mEventModels.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // This holder is used only for a new row; for a recycled row it is replaced by the holder
        // stored in the row's tag.
        ViewHolder viewHolder = new ViewHolder();
        View rowView = view;
        if (rowView == null){
            LayoutInflater inflater = LayoutInflater.from(mApplication);
            // Inflating with the parent but with attachToRoot false lets the row keep the layout
            // parameters declared in sf_event_item.
            rowView = inflater.inflate(R.layout.sf_event_item, viewGroup, false);
            viewHolder.mTitle = (TextView)rowView.findViewById(R.id.textView_title);
            viewHolder.mDescription = (TextView)rowView.findViewById(R.id.textView_description);
            rowView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)rowView.getTag();
        }

        // The null checks let rows bind even if the layout lacks either text view.
        if (viewHolder.mTitle != null){
            viewHolder.mTitle.setText(mEventModels[position].mTitle);
        }
        if (viewHolder.mDescription != null){
            viewHolder.mDescription.setText(mEventModels[position].mDescription);
        }
        // The listener is set on every bind because a recycled row now stands for a different
        // position.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SFCalendarActivity activity = (SFCalendarActivity) mApplication.getCurrentActivity();
                activity.populateEventDetails(mEventModels[position]);
                activity.mEventListContainer.setVisibility(View.INVISIBLE);
            }
        });
        return rowView;
    }

    /**
     * Being a static nested class, a holder keeps no reference to the adapter.
     */
    static class ViewHolder {
        TextView mTitle;
        TextView mDescription;
    }
}
