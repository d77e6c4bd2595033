package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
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
import com.selriro.sfchurchapp_98dc026edb740227.base.SFImageLoader;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFPostModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

//////////////////////////////////////////////
//
//
//		SFPostAdapter
//
//////////////////////////////////////////////
public class SFPostAdapter extends BaseAdapter {

	private SFAppData mAppData;
	private SFApplication mApplication;
	private SFPostModel[] mItems;
	public Context mContext;
	public SFConfig mConfig;
	
	// Static so they're shared across all instances of the adapter
	private static LimitedMapCache<String, Bitmap> mBitMapCache;
	private  BitmapFactory.Options mOptions;

	private Typeface headerFace;
	private Typeface myFace;
	
	
	//============================================
	//
	//	Constructor
	//
	//============================================
	public SFPostAdapter(Context context, SFPostModel[] posts) {
		
		mAppData = new SFAppData();
		mApplication = SFApplication.getInstance();
		mItems = posts;
		mContext = context;
		mOptions = SFUtil.commonImgOpt();
		mConfig = new SFConfig();

		// Init bitmap cache
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		int memClass = am.getMemoryClass();
		mBitMapCache = new LimitedMapCache<String, Bitmap>(memClass / 2);
	}
	
	//###################################################################
	//
	//		[getView]
	//	
	//	Renders view for a single post item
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
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// The layout type comes from the current post section when a row is first inflated;
			// recycled rows keep their original layout.
			convertView = getLayout(inflater, mAppData.getLayout(mApplication.currentPostPosition));
			holder = new ViewHolder();
			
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

		SFPostModel post = mItems[position];
		
		// The row's position is recorded on the holder on every bind, including for recycled rows.
		holder.position = position;
		
		if (post != null) {
			
			File imageFile = new File(mConfig.mCustomAssetPath + post.mThumbnail);

			// Test and set title
			String postTitle = SFUtil.stripHtml(post.mTitle).toString();
			
			
			// The title shows when the section enables titles or the post has no thumbnail;
			// otherwise it is hidden. A layout without a title view skips all three.
			if ((holder.titleView != null) && (mAppData.getIsTitleEnabled(mApplication.currentPostPosition) == true)) {

				holder.titleView.setText(postTitle);
				holder.titleView.setVisibility(View.VISIBLE);
				
			} else if ((holder.titleView != null) && (post.mThumbnail.length() < 1)) { 
			
				holder.titleView.setText(postTitle);
				holder.titleView.setVisibility(View.VISIBLE);

			} else if (holder.titleView != null) {

				// Otherwise hide title (if there is a thumbnail with a title)
				holder.titleView.setVisibility(View.GONE);
			}
			
			// Test and set excerpt
			
			if (holder.excerptView != null) {
					
				holder.excerptView.setText( post.mExcerpt );

			}

			// Load image
			if ((post.mThumbnail.length() > 0) && (imageFile.exists())) {
				
				holder.imgFile = imageFile;
				String imagePath = imageFile.getAbsolutePath();
					
					try {
						
						// Loading is handed to SFImageLoader with the target view, and this
						// adapter's bitmap cache is not used.
						new SFImageLoader().loadImage(imagePath, holder.imageView);
						
					} catch (OutOfMemoryError e) {
						
						System.gc();
						Log.e("Error", "Error: OutOfMemory");
						// The retry decodes the image straight into the row.
						holder.imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath, mOptions));
					}
				
				// Hide date title
				holder.dateView.setVisibility(View.GONE);
				
			} else {
				
				
				 // mPostDate is in epoch seconds; multiplying by 1000L in long arithmetic gives
				 // milliseconds without int overflow, so 1700000000 becomes 1700000000000.
				 Date date = new Date(post.mPostDate * 1000L);
				
				 // the format of your date
				 SimpleDateFormat sdf = new SimpleDateFormat("MMMM d\ny");

				// Set bitmap to null
				holder.imageView.setImageBitmap(null);
				// Set the post date
				holder.dateView.setText( sdf.format(date).toUpperCase() );
				holder.dateView.setVisibility(View.VISIBLE);
			}
			
			
			// Store view according to holder model 
			convertView.setTag(holder);
		}
		
		return convertView;
	}

	// ###################################################################
	//
	// [get Count]
	//
	// @param -- none
	// @return -- int count of items in list
	//
	// ###################################################################
	@Override
	public int getCount() {
		return mItems.length;
	}

	// ###################################################################
	//
	// [get Item]
	//
	// @param1 -- a list position
	// @return -- always null
	//
	// ###################################################################
	@Override
	public Object getItem(int position) {
		return null;
	}

	// ###################################################################
	//
	// [get Item Id]
	//
	// @param1 -- a list position
	// @return -- always 0
	//
	// ###################################################################
	@Override
	public long getItemId(int position) {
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

		if (layoutType == 0) {

			resultView = inflater.inflate(R.layout.sf_gamut_item, null);

		} else if (layoutType == 1) {

			resultView = inflater.inflate(R.layout.sf_nook_item, null);

		} else if (layoutType == 2) {

			// Unlike the More adapter, type 2 inflates the reveal layout; unknown types return
			// null.
			resultView = inflater.inflate(R.layout.sf_reveal_item, null);
		}

		return resultView;
	}
}
