/*
 * Lists Bible books, each row a title with a hidden chapter grid beneath it. Tapping a title hides
 * any grid opened earlier, builds chapter models numbered from one, hands them to the application
 * and shows this row's grid sized to hold every row of cells. The open book's position is kept in
 * the application's positionOfOpenBook, while lastClicked and isChapterPickerOpen follow the
 * visible grid across taps. After each tap the list rebinds, and getView hides the grid of any
 * recycled row at another position.
 */
package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFBookModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFChapterModel;

public class SFBibleBookAdapter extends BaseAdapter {
    private SFApplication mApplication = SFApplication.getInstance();
    private SFBookModel[] mItems;
    private SFConfig mConfig;
    /**
     * True while a chapter grid is showing; a second tap on the open book sets it false.
     */
    private boolean isChapterPickerOpen;
    /**
     * The grid shown last, which the next tap empties and hides before anything else happens.
     */
    private GridView lastClicked;

    public SFBibleBookAdapter(SFBookModel[] items) {
        mItems = items;
        mConfig = new SFConfig();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // This fresh holder is replaced by the stored tag when a row is recycled.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = LayoutInflater.from(mApplication).inflate(R.layout.sf_bible_book_frame, null);
            holder.mBookLong = (TextView) convertView.findViewById(R.id.book_textView);
            holder.mChapterList = (GridView) convertView.findViewById(R.id.chapter_gridView);
            // New rows start with the grid hidden; only a title tap shows one.
            holder.mChapterList.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row keeps whatever grid state it had, so grids at other positions are
            // hidden here on each bind.
            if (position != mApplication.positionOfOpenBook) {
                holder.mChapterList.setVisibility(View.GONE);
            }
        }

        final SFBookModel currentObject = mItems[position];
        if (currentObject != null) {
            if (holder.mBookLong != null)
                holder.mBookLong.setText(currentObject.mFullname.toUpperCase());
            final ViewHolder finalHolder = holder;
            holder.mBookLong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // if another book already open
                    if (lastClicked != null) {
                        // Removing the adapter drops the old book's chapter cells before its grid
                        // is hidden.
                        lastClicked.setAdapter(null);
                        lastClicked.setVisibility(View.GONE);
                    }

                    // Tapping the open book again only closes it; its grid was already hidden
                    // above. The position tells the book, since a recycled row keeps its grid.
                    if (position == mApplication.positionOfOpenBook && isChapterPickerOpen) {
                        isChapterPickerOpen = false;
                    } else {
                        isChapterPickerOpen = true;
                        mApplication.positionOfOpenBook = position;
                        lastClicked = finalHolder.mChapterList;
                        // setup grid view
                        final SFChapterModel[] chapters = new SFChapterModel[mItems[position].mNumChapters];
                        for (int i = 0; i < mItems[position].mNumChapters; i++) {
                            chapters[i] = new SFChapterModel(i + 1);
                        }
                        mApplication.setChapters(chapters);
                        SFBibleChapterAdapter adapter = new SFBibleChapterAdapter(chapters, position);
                        finalHolder.mChapterList.setAdapter(adapter);
                        ViewGroup.LayoutParams params = finalHolder.mChapterList.getLayoutParams();
                        // Height comes from getGridHeight in dp and passes through getDP before it
                        // is set on the layout params.
                        params.height = mApplication.getDP(getGridHeight(mItems[position].mNumChapters));
                        finalHolder.mChapterList.setLayoutParams(params);
                        finalHolder.mChapterList.setVisibility(View.VISIBLE);
                    }
                    // Rebinding the list runs getView again, which hides the grids of rows at
                    // other positions.
                    notifyDataSetChanged();
                }
            });
        }
        return convertView;
    }

    /* Calculates the height of the chapter grid
		 * from the number of chapters, using 80dp cells,
		 * before the gridView is modified
		 * */
    private int getGridHeight(int numOfObjects) {
        // With screenWidthDp 360 there are 4 columns; 50 chapters give 12 full rows plus a
        // remainder of 2, so 13 rows and a height of 1040.
        int columns = mApplication.getResources().getConfiguration().screenWidthDp / 80;
        int height = numOfObjects / columns;
        if (numOfObjects % columns != 0)
            height++;
        return height * 80;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows read mItems directly, so getItem and getItemId are not used to look items up.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Holds a row's views in its tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView mBookLong;
        GridView mChapterList;
    }
}
