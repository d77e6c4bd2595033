package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFNavMenuModel;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFSharedUIMethods;

//////////////////////////////////////////////
//
//
//  Nav Menu Adapter
//
//////////////////////////////////////////////
public class SFNavMenuAdapter extends BaseAdapter {

	public Context mContext;
	private SFNavMenuModel[] mItems;
	private SFConfig mConfig;
	
	public SFNavMenuAdapter(Context context, SFNavMenuModel[] menuItems) {
	
		this.mItems = menuItems;
		mContext = context;
		mConfig = new SFConfig();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		if (convertView == null) {
	
			LayoutInflater inflater = LayoutInflater.from(mContext);
	
			// No holder is used, so the label is looked up again on every bind.
			convertView = inflater.inflate(R.layout.fragment_nav_menu_item, null);
		}
	
		SFNavMenuModel item = mItems[position];
	
		if (item != null) {
			
			TextView label = (TextView)convertView.findViewById(R.id.mainMenuItem);
	
			if (label != null) {
				
				// The configured colour is a hex string without the leading "#", which is added
				// before parsing.
				label.setTextColor(Color.parseColor( "#" + mConfig.customFontColorForNavColor() ) );
	
				// Set label
				label.setText(item.mDisplayLabel);
			}
		}
	
		return convertView;
	}
	
	// ###################################################################
	//
	// [Handle OnClick Events for list items]
	//
	// @param -- parent activity
	// @return -- item click listener for the menu list
	//
	// ###################################################################
	public AdapterView.OnItemClickListener handleTap(Activity parentActivity) {
		
		// Attach main app delegate
		final SFApplication application = SFApplication.getInstance();
		
		// Set tap event
		AdapterView.OnItemClickListener result = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Nav model
				SFNavMenuModel model = application.getAppSections(false)[position];
				
				// Map, donate and link entries open their own screens and leave currentSectionPosition
				// untouched.
				if (model.mSfTag.equals("location")) {
					
					
					// Close menu
					SFSharedUIMethods.closeMenu();
					
					SFUtil.logSiteEvent("Opened Map");
					
					SFSharedUIMethods.launchMap(model.mPositionIndex);
					
				} else if (model.mSfTag.equals("donate") || model.mSfTag.equals("link")) {
					
					
					// Close menu
					SFSharedUIMethods.closeMenu();
					
					SFUtil.logSiteEvent("Opened Link");
					
					SFSharedUIMethods.launchDonate(model.mPositionIndex);
				
				} else {

					// If this is the active view, return to it and do nothing else
					if (model.mPositionIndex == application.currentSectionPosition) {
						
						// Close menu
						SFSharedUIMethods.closeMenu();
						return;
						
					// Otherwise, swap view to new section
					} else {

						// Set new section
						application.currentSectionPosition = model.mPositionIndex;

						// Swap view
						SFSharedUIMethods.swapToViewWithTag(model.mSfTag, model.mPositionIndex);
					}
				}
			}
		};
		
		return result;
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
}
