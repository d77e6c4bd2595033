package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFNewsletterModel;

import java.io.File;

//////////////////////////////////////////////
//
//
//		SFNewsletterAdapter
//
//////////////////////////////////////////////
public class SFNewsletterAdapter extends BaseAdapter {

	private SFNewsletterModel[] mItems;
	public Context mContext;
	public SFConfig mConfig;
	
	// Static so they're shared across all instances of the adapter
	private static LimitedMapCache<String, Bitmap> mBitMapCache;
	private BitmapFactory.Options mOptions;

	private Typeface headerFace;
	private Typeface myFace;
	
	//============================================
	//
	//	Constructor
	//
	//============================================
	public SFNewsletterAdapter(Context context, SFNewsletterModel[] pages) {
		
		this.mItems = pages;
		this.mContext = context;
		this.mConfig = new SFConfig();
		
		mOptions = SFUtil.commonImgOpt(); 

		// Init bitmap cache
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		int memClass = am.getMemoryClass();
		// Half the memory class, which is in megabytes; for example, 48 gives a limit of 24.
		mBitMapCache = new LimitedMapCache<String, Bitmap>(memClass / 2);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;

		if (convertView == null) {
			
			LayoutInflater inflater = LayoutInflater.from(mContext);
			
			convertView = inflater.inflate(R.layout.fragment_sfnewsletter_item, null);
			
			holder = new ViewHolder();
			
			// Store a reference to the image view resource
			holder.imageView = (ImageView) convertView.findViewById(R.id.newsletterMenuImageView);
			holder.imgFile = null;
			
			// Store a reference to the post title resource
			holder.titleView = (TextView) convertView.findViewById(R.id.newsletterTitleTextView);

			// Store a reference to the post excerpt resource
			holder.excerptView = (TextView) convertView.findViewById(R.id.newsletterExcerptTextView);

			// Store a reference to the date resource
			holder.dateView = (TextView) convertView.findViewById(R.id.showDateTextView);


			convertView.setTag(holder);
			
		} else {
			
			holder = (ViewHolder) convertView.getTag();
		}

		SFNewsletterModel page = mItems[position];
		
		// The path is built before the null check below, so a null page throws here.
		File imageFile = new File(mConfig.mCustomAssetPath + page.mThumbnail);

		if (page != null) {
			
			// Test and set title
			String postTitle = SFUtil.stripHtml(page.mTitle).toString();
			
			if (holder.titleView != null) {

				holder.titleView.setText(postTitle);
			}
			
			// Test and set excerpt
			if (holder.excerptView != null) {
				
				// Strip HTML content from excerpt
				String content = SFUtil.stripHtml(page.mContent).toString();

				// Restrict to 255 characters
				String excerpt;

				// Excerpts are cut to 255 characters; a 300 character body keeps characters 0 to
				// 254.
				if (content.length() <= 255) {

					excerpt = content.substring(0, content.length());

				} else {

					excerpt = content.substring(0, 255);
				}
				
				holder.excerptView.setText( excerpt );
			}

			// Load cached image
			if ((page.mThumbnail.length() > 0) && (imageFile.exists())) {
				
				//============================================
				// Attempt to use bitmap from cache
				//============================================
				holder.imgFile = imageFile;
				String imagePath = imageFile.getAbsolutePath();
				Bitmap result = mBitMapCache.get(imagePath);
				
				// If not in cache...
				if (result == null) {
					
					try {
						result = BitmapFactory.decodeFile(imagePath, mOptions);
						// Only a decode that succeeds is cached; the retry below shows its bitmap
						// without storing it.
						mBitMapCache.add(imagePath, result);
						
					} catch (OutOfMemoryError e) {
						
						System.gc();
						result = BitmapFactory.decodeFile(imagePath, mOptions);
					}
				}
				
				holder.imageView.setImageBitmap(result);
				
				// Hide date title
				holder.dateView.setVisibility(View.INVISIBLE);
				
			} else {
				
				// Set bitmap to null
				holder.imageView.setImageBitmap(null);
				
				// Set the page date
				holder.dateView.setVisibility(View.VISIBLE);
				// Shown as given, with no formatting, unlike the epoch date in the post adapter.
				holder.dateView.setText(page.mShowDate);
			}
			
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
}
