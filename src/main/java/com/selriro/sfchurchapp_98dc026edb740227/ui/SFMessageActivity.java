/*
 * Shows a leave-the-app screen whose continue button opens the shared current link in an outside
 * viewer, logs it and closes the screen. The layout is set once in onCreate, while the nav bar
 * colors, title, button listeners and continue button are reapplied on every resume. Here the menu
 * button shows an X and closes the screen, and the listen button opens downloads. Each resume
 * registers the screen as current with the leavingapp tag and section position -1.
 */
package com.selriro.sfchurchapp_98dc026edb740227.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;

public class SFMessageActivity extends Activity {
	
	private TextView mContinueButton;
	
	private SFApplication mApplication;
	private SFAppData mAppData;
	private SFConfig mConfig;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window window = getWindow(); 
		window.requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.sf_leaving_app);
    	
    	if(!SFConfig.isTablet()) {
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
		
		mApplication = SFApplication.getInstance();
		
		mAppData = new SFAppData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		mApplication.logScreen("link");
    	mApplication.setCurrentActivity(this);
		mApplication.currentViewTag = "leavingapp";
		// No nav section belongs to this screen, so -1 is stored.
		mApplication.currentSectionPosition = -1;
		
		mConfig = new SFConfig();
		
		//load interface
    	loadInterface();
    	
    	//continue button
    	mContinueButton = (TextView) findViewById(R.id.continue_button);
    	mContinueButton.setBackgroundColor(Color.parseColor("#"+mConfig.mNavColor));
    	
    	mContinueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i;
				
				try {
					// The link is read at tap time, so it is whatever currentLink holds then. A
					// parse or start failure is only logged and the screen stays open, but the
					// leave event has already been logged.
					i = new Intent(Intent.ACTION_VIEW, Uri.parse(mApplication.currentLink));
					
					mApplication.logEvent("leave_app", "link");
					
					startActivity(i);
					
					// The screen closes only after the viewer started without error.
					finish();
					
				} catch(Exception e) {
					Log.d("URI", "Exception: " + e.getLocalizedMessage());
					
				}
				
			}
    		
    	});
	}
	
	
	/* CLICK LISTENERS */
	
    @Override
    public void onBackPressed() {
    	finish();
        overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
    }
    
    private OnClickListener navItemListener(final String whichItem) {
    	return new OnClickListener() {
    		public void onClick(View v) {
    			
    			// On this screen opennav closes it, the same way back does, instead of toggling
    			// the menu.
    			if(whichItem.equals("opennav")) {
    				finish();
    				overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
    				
    			}
    			
    			if(whichItem.equals("listennav")) {
    				if(mApplication.isNavOpen) {
        				SFSharedUIMethods.closeMenu();
        				
        			}
    				
    				Intent i = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
    				startActivity(i);
    				overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
    				
    			}
    			
    		}
    		
    	};    	
    }
	
	
	/* INTERFACE SETTERS */ 
    
    private void loadInterface() {
    	SFConfig config = new SFConfig();
    	
    	((LinearLayout) findViewById(R.id.navMenuContainer)).setBackgroundColor(Color.parseColor("#"+config.mNavColor));
    	((TextView) findViewById(R.id.navMenuTitle)).setText(config.mAppTitle);
    	
    	((ImageButton) findViewById(R.id.openMenuImageButton)).setOnClickListener(navItemListener("opennav"));
    	((ImageButton) findViewById(R.id.openListenImageButton)).setOnClickListener(navItemListener("listennav"));
    	
		layoutSetup();
    }
    
    private void layoutSetup() {
    	ImageButton ib = (ImageButton) findViewById(R.id.openMenuImageButton);
    	// Top and bottom padding come from getDP(10) and frame the X icon that replaces the menu
    	// icon.
    	ib.setPadding(0, mApplication.getDP(10), 0, mApplication.getDP(10)); 
    	ib.setImageResource(R.drawable.sf_control_x_regular);
    }
	
}
