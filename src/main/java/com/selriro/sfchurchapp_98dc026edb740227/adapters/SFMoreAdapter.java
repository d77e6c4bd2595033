package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.selriro.sfchurchapp_98dc026edb740227.models.SFMoreModel;

import java.io.File;

//////////////////////////////////////////////
//
//
//		SFMoreAdapter
//
//////////////////////////////////////////////
public class SFMoreAdapter extends BaseAdapter {
	
	private SFApplication mApplication;
	private SFAppData mAppData;
	private SFMoreModel[] mItems;
	private SFConfig mConfig;
	
	// Static so they're shared across all instances of the adapter
	private static LimitedMapCache<String, Bitmap> mBitMapCache;
	private BitmapFactory.Options mOptions;


	//============================================
	//
	//	Constructor
	//
	//============================================
	public SFMoreAdapter(SFMoreModel[] items) {

		mApplication = SFApplication.getInstance();

		mItems = items;
		mAppData = new SFAppData();
		
		mOptions = SFUtil.commonImgOpt(); 

		mConfig = new SFConfig();

		// Init bitmap cache
		ActivityManager am = (ActivityManager) mApplication.getSystemService(Context.ACTIVITY_SERVICE);
		int memClass = am.getMemoryClass();
		// The limit is half the memory class, which is given in megabytes; for example, a 64 MB
		// class gives a limit of 32 in whatever unit LimitedMapCache counts.
		mBitMapCache = new LimitedMapCache<String, Bitmap>(memClass / 2);		
	}

	
	
	//###################################################################
	//
	//		[getView]
	//
	//	Renders view for single more item
	//
	//###################################################################
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		if (convertView == null) {
			
			//+++++++++++++++++++++
			//
			// After get layout from Data system
			//+++++++++++++++++++++
			LayoutInflater inflater = LayoutInflater.from(mApplication);
			// The layout type is read from the current More section when a row is first inflated;
			// recycled rows keep whichever layout they were built with.
			convertView = getLayout(inflater, mAppData.getLayout(mApplication.currentMorePosition));
			holder = new ViewHolder();
			
			// Store references to important views for later
			
			// Store a reference to the image view resource
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.imgFile = null;
			
			// Store a reference to the post title resource
			holder.titleView = (TextView) convertView.findViewById(R.id.title_textView);
			
			// Store a reference to the post excerpt resource
			holder.excerptView = (TextView) convertView.findViewById(R.id.content_textView);
			
			// Store a reference to the post date resource
			holder.dateView = (TextView) convertView.findViewById(R.id.date_textView);
			
			convertView.setTag(holder);
			
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		SFMoreModel item = mItems[position];
	
		// The file path is built before the null check below, so a null entry throws here first.
		File imageFile = new File(mConfig.mCustomAssetPath + item.mThumbnailPath);
	
		if (item != null) {
			
			String postTitle = SFUtil.stripHtml(item.mTitle).toString();
		
			// The title shows if the section enables titles or the item has no thumbnail;
			// otherwise it is hidden, and that branch needs titleView to exist.
			if ((holder.titleView != null) && (mAppData.getIsTitleEnabled(mApplication.currentMorePosition) == true)) {

				holder.titleView.setText(postTitle);
				holder.titleView.setVisibility(View.VISIBLE);
				
			} else if ((holder.titleView != null) && (item.mThumbnailPath.length() < 1)) { 
			
				holder.titleView.setText(postTitle);
				holder.titleView.setVisibility(View.VISIBLE);

			} else {

				// Otherwise hide title (if there is a thumbnail with a title)
				holder.titleView.setVisibility(View.GONE);
			}
		
			if ((item.mThumbnailPath.length() > 0) && (imageFile.exists())) {

				//============================================
				// Attempt to use bitmap from cache
				//============================================
				holder.imgFile = imageFile;
				String imagePath = imageFile.getAbsolutePath();
				// Bitmaps are keyed by absolute path, so the same file shown in two rows is
				// decoded once.
				Bitmap result = mBitMapCache.get(imagePath);
			
				// If not in cache...
				if (result == null) {
					
					try {
						result = BitmapFactory.decodeFile(imagePath, mOptions);
						mBitMapCache.add(imagePath, result);
					
					} catch (OutOfMemoryError e) {
						
						// After an out-of-memory error the decode is retried once without caching,
						// and a second failure propagates.
						System.gc();
						result = BitmapFactory.decodeFile(imagePath, mOptions);
					}
				}
			
				// The date view is hidden here but never shown again in this adapter, so a
				// recycled row keeps it hidden.
				holder.imageView.setImageBitmap(result);
			
				// Hide date title
				holder.dateView.setVisibility(View.GONE);

			} else {

				// Set bitmap to null
				holder.imageView.setImageBitmap(null);
			}
		
			//-----------------------
			// Store view according to holder model 
			//-----------------------
			convertView.setTag(holder);
		}

		return convertView;
	}
	
	//#######################################################################
	//
	//		[getCount]
	//
	// ###################################################################
	@Override
	public int getCount() {

		return mItems.length;
	}

	//#######################################################################
	//
	//		{getItem}
	//
	// ###################################################################
	@Override
	public Object getItem(int arg0) {

		return null;
	}

	//#######################################################################
	//
	//		{getItemId}
	//
	// ###################################################################
	@Override
	public long getItemId(int arg0) {

		return 0;
	}
	
	
	//####################################################
	//
	// [ClearCache] 
	//
	// Clears cached bitmaps
	//
	//####################################################
	public void clearCache() {

		mBitMapCache.clear();
	}
	

	// ###################################################################
	//
	// {private} 
	//
	// [Get Layout For Item]
	//
	// @param1 shared inflater instance
	// @param2 int enum layout type 
	// @return inflated item view, or null for an unknown layout type
	//
	// ###################################################################
	private View getLayout(LayoutInflater inflater, int layoutType) {

		View resultView = null;

		// Types 1 and 2 both use the nook layout; any other value returns null and the callers
		// fail when they look up views.
		if (layoutType == 0) {

			resultView = inflater.inflate(R.layout.sf_gamut_item, null);

		} else if (layoutType == 1) {

			resultView = inflater.inflate(R.layout.sf_nook_item, null);

		} else if (layoutType == 2) {

			resultView = inflater.inflate(R.layout.sf_nook_item, null);
		}

		return resultView;
	}



}
