/*
 * Shows the chapter numbers of one book in a grid. Tapping a cell stores the book and the
 * zero-based chapter in the application, then has the current activity, cast to SFBibleActivity,
 * load the text and close the book picker. It also releases the media player and resets the play
 * button to its play icon.
 */
package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFChapterModel;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFBibleActivity;

public class SFBibleChapterAdapter extends BaseAdapter {
    private SFApplication mApplication = SFApplication.getInstance();
    private SFChapterModel[] mChapters;
    private SFConfig mConfig;
    /**
     * The book's position in the book list, given by the book adapter when it builds this grid.
     */
    private int mBookIndex;


    public SFBibleChapterAdapter(SFChapterModel[] chapters, int bookIndex) {
        mChapters = chapters;
        mBookIndex = bookIndex;
        mConfig = new SFConfig();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = LayoutInflater.from(mApplication).inflate(R.layout.sf_bible_chapter_frame, null);
            holder.mChapter = (TextView) convertView.findViewById(R.id.chapter_textView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder.mChapter != null)
            holder.mChapter.setText(Integer.toString(mChapters[position].mChapter));

        // The listener is set on every bind, so a recycled cell always reports its current
        // position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SFBibleActivity activity = (SFBibleActivity) mApplication.getCurrentActivity();
                mApplication.bookIndex = mBookIndex;
                mApplication.chapterIndex = position;
                activity.loadWebView();
                activity.toggleBookSelect();
                // Audio from the chapter shown before is released, so the button goes back to the
                // play icon.
                mApplication.releaseMediaPlayer();
                activity.mPlayButton.setImageResource(R.drawable.audio_play);
                // Padding values are in dp and each one is converted through getDP.
                activity.mPlayButton.setPadding(mApplication.getDP(20), mApplication.getDP(18), mApplication.getDP(16), mApplication.getDP(18));
            }
        });


        return convertView;
    }

    @Override
    public int getCount() {
        return mChapters.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class ViewHolder {
        TextView mChapter;
    }
}
