/*
 * Backs a list of video streams, each row showing a title, a description, a thumbnail loaded from
 * a URL, a date label and a status badge. Rows use one of three templates chosen through SFAppData
 * for the current video stream position, and the shared ViewHolder class caches their subviews.
 * The badge is hidden for archived streams, reads UPCOMING for upcoming ones and LIVE for any
 * other type. The date label shows only when no image URL is set.
 */
package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFImageLoaderFromURL;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFVideoStreamModel;

public class SFVideoStreamAdapter extends BaseAdapter {

    private SFVideoStreamModel[] mItems;
    private BitmapFactory.Options mOptions;
    private SFAppData mAppData;

    /**
     * Static and shared by all instances. Each constructor replaces it with a new, empty cache
     * sized from the heap class.
     */
    private static LimitedMapCache<String, Bitmap> mBitMapCache;
    public SFConfig mConfig;

    /**
     * Field initializers run before the constructor body, so the constructor can already use
     * mApplication to reach the ActivityManager.
     */
    private SFApplication mApplication = SFApplication.getInstance();

    public SFVideoStreamAdapter(SFVideoStreamModel[] items) {
        mItems = items;

        mOptions = SFUtil.commonImgOpt();
        mAppData = new SFAppData();
        mConfig = new SFConfig();

        int memClass = ((ActivityManager) mApplication.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        mBitMapCache = new LimitedMapCache<String, Bitmap>(memClass / 2);
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void clearCache() {
        mBitMapCache.clear();
    }

    private View getLayout(LayoutInflater inflater, int layout) {
        View result = null;

        if (layout == 0)
            result = inflater.inflate(R.layout.sf_gamut_item, null);
        else if (layout == 1)
            result = inflater.inflate(R.layout.sf_nook_item, null);
        else if (layout == 2)
            result = inflater.inflate(R.layout.sf_reveal_item, null);

        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {

            // The template comes from the video stream position rather than the playlist position,
            // and recycled views keep the layout they were inflated with.
            convertView = getLayout(LayoutInflater.from(mApplication), mAppData.getLayout(mApplication.currentVideoStreamPosition));

            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.imgFile = null;

            viewHolder.titleView = (TextView) convertView.findViewById(R.id.title_textView);
            viewHolder.excerptView = (TextView) convertView.findViewById(R.id.content_textView);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.date_textView);

            viewHolder.status = (TextView) convertView.findViewById(R.id.sf_textview_status);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SFVideoStreamModel item = mItems[position];
        viewHolder.position = position;

        if (item != null) {
            String titleText = SFUtil.stripHtml(item.mTitle).toString();
            // The date is made visible first, then hidden again below when an image URL is
            // present.
            viewHolder.dateView.setVisibility(View.VISIBLE);

            // Display title if it's enabled
            // or the thumbnail is empty
            if (viewHolder.titleView != null && mAppData.getIsTitleEnabled(mApplication.currentVideoStreamPosition)) {
                viewHolder.titleView.setText(titleText);
                viewHolder.titleView.setVisibility(View.VISIBLE);
            }
            else if (viewHolder.titleView != null && item.mImageURL.length()<1) {
                viewHolder.titleView.setText(titleText);
                viewHolder.titleView.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.titleView.setVisibility(View.GONE);
            }

            if (viewHolder.excerptView != null) {
                viewHolder.excerptView.setText(item.mDescription);
            }

            if (item.mImageURL.length() > 0) {
                try{
                    // Loading is handed to SFImageLoaderFromURL for the row's ImageView. The date
                    // hides once the call returns, and an OutOfMemoryError skips hiding it.
                    new SFImageLoaderFromURL().loadImageFromURL(item.mImageURL, viewHolder.imageView);
                    viewHolder.dateView.setVisibility(View.GONE);
                }
                catch (OutOfMemoryError e) {
                    System.gc();
                    Log.e("Error", "Error: OutOfMemory");
                }

            } else {
                // Clears the image so a recycled row does not keep the previous stream's
                // thumbnail.
                viewHolder.imageView.setImageDrawable(null);
                viewHolder.dateView.setVisibility(View.VISIBLE);
            }

            // mType must be non-null. Any value other than "archive" or "upcoming" is shown as
            // LIVE.
            if(item.mType.equals("archive")) {
                viewHolder.status.setVisibility(View.GONE);
            }
            else if(item.mType.equals("upcoming")) {
                viewHolder.status.setText("UPCOMING");
                viewHolder.status.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.status.setText("LIVE");
                viewHolder.status.setVisibility(View.VISIBLE);
            }

            convertView.setTag(viewHolder);
        }

        return convertView;
    }

}
