/*
 * Lists Bible versions with their abbreviation, full name and an icon that shows whether each is
 * downloaded. Tapping the icon of a version not yet downloaded starts its download, unless the
 * application's isDownloadingBible flag shows that one is already running; it also marks the
 * version downloaded at once and makes it current. handleTap returns a listener that selects a
 * version by row, and handleLongPress returns one that hands a downloaded version's file to the
 * activity for deletion. The download and tap paths then ask the current SFBibleActivity to toggle
 * the version list, update its version text and refresh.
 */
package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFBibleDownloader;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFBibleModel;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFBibleActivity;

import java.io.File;

public class SFBibleVersionAdapter extends BaseAdapter {
    private SFApplication mApplication = SFApplication.getInstance();
    private SFBibleModel[] mItems;
    private SFConfig mConfig;
    /**
     * Records folder data for a version when its download starts.
     */
    private SFAppData appData;

    public SFBibleVersionAdapter(SFBibleModel[] items) {
        mItems = items;
        mConfig = new SFConfig();
        appData = new SFAppData();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = LayoutInflater.from(mApplication).inflate(R.layout.sf_bible_version_frame, null);
            holder.versionAbreviation = (TextView) convertView.findViewById(R.id.version_abreviation_textView);
            holder.versionLong = (TextView) convertView.findViewById(R.id.version_textView);
            holder.downloadImage = (ImageView) convertView.findViewById(R.id.download_imageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SFBibleModel currentObject = mItems[position];

        if (currentObject != null) {

            if (holder.versionAbreviation != null)
                holder.versionAbreviation.setText(currentObject.mAbreviation.toUpperCase());
            if (holder.versionLong != null) {
                holder.versionLong.setText(currentObject.mFullName);
            }
            // The icon is set in both cases because a recycled row keeps the previous row's image.
            if (currentObject.mIsDownloaded) {
                holder.downloadImage.setImageResource(R.drawable.sf_circle_checkmark);
            } else {
                holder.downloadImage.setImageResource(R.drawable.sf_circle_download);
            }

            // The listener captures this bind's model, so a tap acts on the version now shown in
            // the row.
            holder.downloadImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!currentObject.mIsDownloaded) {

                        // can't start another download if one is going
                        if (mApplication.isDownloadingBible) {
                            SFApplication.makeToast(mApplication.getString(R.string.alert_wait_for_download));
                        } else {
                            // The version is marked downloaded before the transfer runs, so the
                            // row shows a checkmark and further taps on it do nothing.
                            mItems[position].mIsDownloaded = true;

                            // Update the bible folder info
                            appData.setDataForVersionDownload(mItems[position].mAbreviation);

                            // The URL is built from the base URL resource, a fixed path and the
                            // version abbreviation.
                            String url = mApplication.getString(R.string.sf_appbible_url) + "APP_ID_PLACEHOLDER/download/" + mItems[position].mAbreviation;
                            mApplication.isDownloadingBible = true;
                            // The row position becomes bibleIndex, which makes the new version
                            // current, as a row tap does in handleTap.
                            mApplication.bibleIndex = position;
                            SFBibleDownloader downloadTask = new SFBibleDownloader();
                            downloadTask.downloadBible(url);
                            mApplication.logEvent("bible_download", "download", mItems[position].mAbreviation);
                            SFBibleActivity activity = (SFBibleActivity) mApplication.getCurrentActivity();
                            activity.toggleBibleVersion();
                            activity.setVersionText();
                            activity.refreshView();
                            // Rebinding the list redraws the icons with the new downloaded state.
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    /**
     * After we figure out what version to change to we need to fire the activities that will update
     */
    public AdapterView.OnItemClickListener handleTap(final SFBibleActivity activity) {
        final SFApplication application = SFApplication.getInstance();
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int bibleIndex,
                                    long arg3) {

                // The row index becomes the current version without checking mIsDownloaded.
                application.bibleIndex = bibleIndex;
                activity.toggleBibleVersion();
                activity.setVersionText();
                activity.refreshView();
            }

        };
    }

    /**
     * Delete a bible version that has been downloaded
     */
    public AdapterView.OnItemLongClickListener handleLongPress(final SFBibleActivity activity) {
        return new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View arg1, final int position,
                                           long arg3) {
                // A long press does nothing but show a message while any download is running.
                if (mApplication.isDownloadingBible) {
                    SFApplication.makeToast("Please wait for download to finish");
                } else {
                    if (mItems[position].mIsDownloaded) {
                        // go ahead and delete the file
                        File deleteFile = new File(mApplication.getFilesDir() + "/" + mApplication.getString(R.string.sf_bibles_path) + "/" + mItems[position].mAbreviation);
                        // The activity receives the file and the row position and carries out the
                        // delete.
                        activity.deleteBibleOverlay(deleteFile, position);
                    }
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        };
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
        TextView versionAbreviation;
        TextView versionLong;
        ImageView downloadImage;
    }
}
