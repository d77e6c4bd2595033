/*
 * Holds POST field names and values, a response string and a connection timeout of 3000 for a
 * background request task; both constructors set the same defaults, and doInBackground returns
 * null without reading the URLs.
 */
package com.cyreza.base;

import android.app.ProgressDialog;
import android.os.AsyncTask;

	public class AiRRs extends AsyncTask<String, Void, String> {
		public  ProgressDialog mWaitDialog;
		public  String mPostFields[];
		public  String mPostData[];
		public  String mUri;
		public  String mResponse;
		public  int mConnectionTimeout;
		public static String mTag = "AiRRs";
		
		
		public AiRRs() {
			mPostFields = new String[0];
			mPostData = new String[0];
			mResponse = "";
			mConnectionTimeout = 3000;
		}
		public AiRRs( String[] postFields, String[] postData ) {
			mPostFields = postFields;
			mPostData = postData;
			mResponse = "";
			mConnectionTimeout = 3000;
		}
		
		protected void onPreExecute() {
		}
		
		protected String doInBackground(String... urls) {
			return null;
		}
	}
