/*
 * Full-screen activity that plays the application's current video stream in a WebView. onCreate
 * loads the layout and configures the WebView for embedded players, then setContent wraps a
 * YouTube embed iframe in the shared full-screen HTML envelope and loads it. Only streams whose
 * source is YouTube get content; any other source leaves the page blank. Pause and resume are
 * forwarded to the WebView, and back finishes the activity with a reverse slide.
 */
package com.selriro.sfchurchapp_98dc026edb740227.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFVideoStreamModel;

public class SFVideoPlayerActivity extends Activity
{
	String mContent;
	SFApplication mApplication;
	SFVideoStreamModel mVideoStream;
	WebView mWebView;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sf_fullscreenvideo);
		mWebView = (WebView) this.findViewById(R.id.sf_video_webView);
		
		mApplication = SFApplication.getInstance();
		// The stream is read from a shared application field and must be non-null when this
		// activity starts, since setContent dereferences it directly.
		mVideoStream = mApplication.sfCurrentVideoStream;

	    // JavaScript and DOM storage are turned on because the embedded player page relies on
	    // them.
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    mWebView.getSettings().setAppCacheEnabled(true);
	    mWebView.getSettings().setDomStorageEnabled(true);
	    mWebView.setHorizontalScrollBarEnabled(false);
	    mWebView.setVerticalScrollBarEnabled(false);
	    mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	    
	    setContent();
	}
	
	private void setContent()
	{
		if(mVideoStream.mSource.equals("YouTube"))
		{
			// Youtube Player
			mContent = "<iframe width=\"100%\" height=\"100%\" src=\"https://www.youtube.com/embed/" + mVideoStream.mId + "\"frameborder=\"0\" allowfullscreen></iframe>";
			String videoEmbedHTMLFullScreen = SFUtil.htmlFullScreenVideoEnvelope(mContent);
			// The page is loaded with the YouTube origin as its base URL, so the embed runs as if
			// it were served from that site.
			mWebView.loadDataWithBaseURL("https://www.youtube.com", videoEmbedHTMLFullScreen, "text/html; charset=UTF-8", null, null);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Forwarding the pause lets the WebView pause its page while the activity is hidden.
		mWebView.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		mWebView.onResume();
	}
}
