/*
 * Backs a grid or list of sermon series, each row showing a thumbnail, a date label, a description
 * (or preacher) and an optional title. The row layout is one of three templates, picked through
 * SFAppData for the current playlist position when a row is first inflated. Thumbnails are read
 * from files under the custom asset path and decoded bitmaps are kept in a static size-limited
 * cache keyed by absolute path. The date label appears only when no thumbnail file is shown.
 */
package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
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
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFSermonSeriesModel;

import java.io.File;

public class SFSermonAdapter extends BaseAdapter {

	private SFSermonSeriesModel[] mItems;

	private SFApplication mApplication;
    private BitmapFactory.Options mOptions;
    public SFConfig mConfig;
    private SFAppData mAppData;

    /**
     * Static, so all instances share one cache. Each constructor replaces it with a new, empty
     * cache.
     */
    private static LimitedMapCache<String, Bitmap> mBitMapCache;
	
	public SFSermonAdapter(Context context, SFSermonSeriesModel[] items) {

        this.mApplication = SFApplication.getInstance();
		
		mItems = items;
        mConfig = new SFConfig();
        mAppData = new SFAppData();
        mOptions = SFUtil.commonImgOpt();



        // getMemoryClass gives the app's heap class in megabytes. Half of it is passed as the
        // cache limit; for example, 64 gives 32.
        int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        mBitMapCache = new LimitedMapCache<String, Bitmap>(memClass / 2);


	}

    /**
     * position records the row this holder was last bound to, which lets late image results check
     * they still belong to it.
     */
    private static class ViewHolder {
        public TextView titleView;
        public TextView contentView;
        public TextView dateView;
        public ImageView imageView;
        public File imageFile;
        public int position;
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

    /**
     * Maps layout codes 0, 1 and 2 to the gamut, nook and reveal templates. The code supplied by
     * SFAppData must be one of these for getView to find its subviews.
     */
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
            // The template is fixed when a row is first inflated. Recycled views keep their
            // original layout even if the playlist position changes.
            convertView = getLayout(LayoutInflater.from(mApplication), mAppData.getLayout(mApplication.currentPlaylistPosition));

            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.dateView = (TextView)  convertView.findViewById(R.id.date_textView);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.title_textView);
            viewHolder.contentView = (TextView) convertView.findViewById(R.id.content_textView);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SFSermonSeriesModel item = mItems[position];
        viewHolder.position = position;

        if (item != null) {


            File imgFile = new File(mConfig.mCustomAssetPath + item.mThumbnail);

            // The thumbnail is used only when a name is set and the file exists. Otherwise the
            // image is cleared so a recycled row drops its old bitmap, and the date shows instead.
            if (item.mThumbnail.length()>0 && imgFile.exists()) {

                viewHolder.imageFile = imgFile;

                String path = imgFile.getAbsolutePath();
                Bitmap bm = mBitMapCache.get(path);

                if (bm == null) {

                    try {
                        // A cache miss decodes the file with the shared options and stores the
                        // result. After an OutOfMemoryError, the decode is attempted again after
                        // requesting garbage collection, and that result is not cached.
                        bm = BitmapFactory.decodeFile(path, mOptions);
                        mBitMapCache.add(path, bm);
                    }
                    catch (OutOfMemoryError ex) {
                        System.gc();
                        bm = BitmapFactory.decodeFile(path, mOptions);
                    }
                }

                viewHolder.imageView.setImageBitmap(bm);
                viewHolder.dateView.setVisibility(View.GONE);
            }
            else {
                viewHolder.imageView.setImageBitmap(null);
                viewHolder.dateView.setVisibility(View.VISIBLE);
            }

            if (viewHolder.contentView != null) {
                // The description is shown unless it is exactly empty, in which case the preacher
                // name fills the field.
                if(!"".equals(item.mDescription)) {
                    viewHolder.contentView.setText(item.mDescription);
                }
                else {
                    viewHolder.contentView.setText(item.mPreacher);
                }

            }

            // Display title if it's enabled
            // or the thumbnail is empty
            if (viewHolder.titleView != null && mAppData.getIsTitleEnabled(mApplication.currentPlaylistPosition)) {
                String titleText = SFUtil.stripHtml(item.mShowSeriesTitle).toString();
                viewHolder.titleView.setText(titleText);
                viewHolder.titleView.setVisibility(View.VISIBLE);
            }
            else if (viewHolder.titleView != null && item.mThumbnail.length()<1) {
                String titleText = SFUtil.stripHtml(item.mShowSeriesTitle).toString();
                viewHolder.titleView.setText(titleText);
                viewHolder.titleView.setVisibility(View.VISIBLE);
            }
            else if (viewHolder.titleView != null) {
                viewHolder.titleView.setVisibility(View.GONE);
            }


        }

        return convertView;
    }
	
	/**
	 * Decodes the file off the main thread. onPostExecute sets the bitmap only if the holder is
	 * still bound to the same position, so a scrolled-away row does not receive another row's
	 * image.
	 */
	private class LoadImage extends AsyncTask<Void, Void, String> {

		public LoadImage(int position, ViewHolder holder, String file) {
			mPosition = position;
			mHolder = holder;
			mFile = file;
		}

		private int mPosition;
		private ViewHolder mHolder;
		private String mFile;
		private Bitmap mBitmap;

		@Override
		protected String doInBackground(Void... params) {
			mBitmap = BitmapFactory.decodeFile(mFile,SFUtil.commonImgOpt());
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if (mHolder.position == mPosition) {
				mHolder.imageView.setImageBitmap(mBitmap);
			}
		}

	}

}
