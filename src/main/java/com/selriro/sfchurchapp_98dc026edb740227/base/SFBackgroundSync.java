/*
 * Keeps the app's local database in step with the content server. The first run is the one where
 * config.mLastSync is below 1. On that run the code downloads an image archive and a prebaked
 * SQLite database, copies the prebaked tables into the local db and fetches thumbnails. It then
 * starts a second instance on its own thread, which rebuilds the local hash table and syncs again.
 * Later runs download a server hash database and compare each of its rows with the local
 * sync_objects table, which records changed ids and the theme, sections, inbox, bible and calendar
 * flags in this instance's fields. The inner DownloadTask then chains requests (objects, inbox,
 * bibles, calendars) that read those shared fields, and its usual path ends in finishSync.
 */
package com.selriro.sfchurchapp_98dc026edb740227.base;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFNewsletterModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFPostModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFSermonModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFSermonSeriesModel;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFSharedUIMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object to control background syncing process
 * 
 *
 */
public class SFBackgroundSync {

	// object for this instance
	public SFApplication mCaller;
	/**
	 * The application's database, taken from the caller in the constructor; all reads and writes
	 * of sync_objects and the content tables in this class go through it, except the separately
	 * opened hash file in compareHashes.
	 */
	public AiDb mDb;
	
	/**
	 * Byte counts for the initial download; mTotalSize is set from the measured sizes, and
	 * updateProgress adds to mReceivedSize only once a positive total exists.
	 */
	public int mTotalSize;
	public int mReceivedSize;
	/**
	 * Set only by doInitialSync.
	 */
	public boolean mIsInitialSync;
	/**
	 * Set true by processObjects for sections, location, link, donate and theme objects, and by
	 * checkForRefresh when any list had to be reordered.
	 */
	public boolean mMustRefresh;
	
	public boolean mHaveNewsletters;
	/**
	 * mHavePosts and mHaveSermons are set true by processObjects when objects of those kinds are
	 * saved or, for sermons, newly added.
	 */
	public boolean mHaveSermons;
	public boolean mHavePosts;
	/**
	 * Passed on to the DownloadTask built by processNotification; the chained tasks inside
	 * DownloadTask always pass true instead.
	 */
	public boolean mFullSync;
		
	/**
	 * Set by downloadHashes on any failure; doSync reads it to choose between finishSync and
	 * compareHashes.
	 */
	public boolean mHadError = false;
	
	/**
	 * Raised when objects of a kind are added or removed, so setOrder runs once per kind in
	 * finishSync or checkForRefresh rather than after every object.
	 */
	boolean reorderNewsletters = false;
	boolean reorderPlaylists = false;
	boolean reorderSermons = false;
	boolean reorderPosts = false;
	
	/**
	 * Raised by compareHash when the server hash of that group differs from the local one;
	 * getObjects appends "theme" and "sections" to its request when set, and finishSync restarts
	 * the app if either is set.
	 */
	boolean themeChanged;
	boolean sectionsChanged;
	/**
	 * Decides in getInbox whether the inbox group is fetched; compareHash and updateInbox set it.
	 */
	boolean mInboxChanged;
	/**
	 * External ids of bible objects that compareHash found new or changed; getBible sends them as
	 * a JSON array, and mBibleChanged decides whether that request is made at all.
	 */
	ArrayList<Integer> bibleIds = new ArrayList<Integer>();
	boolean mBibleChanged;
	/**
	 * Calendar counterpart of bibleIds and mBibleChanged, used by getCalendars.
	 */
	ArrayList<Integer> mCalendarIds = new ArrayList<Integer>();
	boolean mCalendarChanged;
	
	int mCurrentBibleWPId;
	
	// Class constructor
	public SFBackgroundSync(SFApplication caller){
		// assign the application to class property
		mCaller = caller;
		
		mDb = mCaller.getDb();
		
		mTotalSize = 0;
		mReceivedSize = 0;
		
		mIsInitialSync = false;
		
		mMustRefresh = false;
		
		mHaveNewsletters = false;
		mHaveSermons = false;
		mHavePosts = false;
		mFullSync = false;
		
		themeChanged = false;
		sectionsChanged = false;
		mInboxChanged = false;
		mBibleChanged = false;
		
		
	}
	
	/**
	 * When true, every server path gets an extra "demo/" segment in front of the first part of the
	 * app id, and processObjects remaps some external ids.
	 */
	private boolean isDemo = false;
	
	/**
	 * Only marks the sync as initial and starts the size measurement; the sync itself goes on from
	 * continueInitialSync, on the measuring thread.
	 */
	public void doInitialSync(){
		
		mIsInitialSync = true;
		getInitialDownloadSize();
		
	}
	
	/**
	 * Called from the worker thread in getInitialDownloadSize with the summed size, or 0 when
	 * measuring failed, so doSync runs on that worker thread and not on the UI thread.
	 */
	public void continueInitialSync(int size){
		
		mTotalSize = size;
		
		doSync();
		
	}
	
	/**
	 * Adds only positive byte counts, and only after a total is known; with mTotalSize at 0 every
	 * call is ignored.
	 */
	public void updateProgress(int bytes){
		
		if (mTotalSize > 0 && bytes > 0){
			mReceivedSize = mReceivedSize + bytes;
		}
		
	}
	
	/**
	 * Measures the two initial downloads by opening each URL and reading its content length, then
	 * hands the sum to continueInitialSync.
	 */
	public void getInitialDownloadSize(){
		
		SFConfig config = new SFConfig();
		
		// The app id is split after its fourth character into two path segments, i and r, which
		// name the per-app folder on the server.
		String i = "YOUR_APP_ID".substring(0,4);
		String r = "YOUR_APP_ID".substring(4);
				
		if (isDemo){
			i = "demo/" + i;
		}
		
		// Same two addresses that getAppImages and syncInitialAppData later download, so the
		// measured size covers exactly those files.
		final String getAddr = "https://appserve.example/userfiles/" + i + "/" + r + "/images/inapp.zip";                                                                         
		final String getAddr2 = "https://appserve.example/userfiles/" + i + "/" + r + "/data/com.example.churchapp.prebaked.sqlite";                                                           

		// Kept so the anonymous Runnable can call back into this instance.
		final SFBackgroundSync caller = this;
		
		// Network calls run on a new thread because Android throws NetworkOnMainThreadException
		// for network access on the main thread.
		Thread thread = new Thread(new Runnable() {
			public void run() {

				URLConnection urlConnection;
				int totalSize = 0;

				try
				{
					// images
					
					URL url = new URL(getAddr);
					urlConnection = url.openConnection();
					urlConnection.connect();
					// URLConnection.getContentLength returns -1 when the server sends no length,
					// which lowers the sum; for example -1 + 5000 gives 4999.
					totalSize = totalSize + urlConnection.getContentLength();	
					((HttpURLConnection) urlConnection).disconnect();
					
					// app data	
					
					url = new URL(getAddr2);
					urlConnection = url.openConnection();
					urlConnection.connect();
					totalSize = totalSize + urlConnection.getContentLength();	
					((HttpURLConnection) urlConnection).disconnect();

				}
				catch(Exception e){
					// Any failure, including a cast to HttpURLConnection that does not apply,
					// resets the total to 0, which makes updateProgress ignore all bytes.
					totalSize = 0;
				}
				
				// Runs whether or not measuring worked, so a size failure never blocks the initial
				// sync.
				caller.continueInitialSync(totalSize);
					
			}
		});
		thread.start();
		
	}
	
	public void addToTotalSize(int bytes){
		
		mTotalSize = mTotalSize + bytes;
		
	}
	
	
	/**
	 * Picks the initial-download path or the hash-comparison path from the stored sync count.
	 */
	public void doSync(){
		
		
		SFConfig config = new SFConfig();
		
		if (config.mLastSync < 1){
			
			// Each step runs only if the one before returned true; if the images or the data fail,
			// saveSyncTime is not reached and nothing further happens in this call.
			boolean success = getAppImages();
			if (success){
				
				success = syncInitialAppData();
				if (success){
					
					// Thumbnails are fetched only after syncInitialAppData because both image
					// methods read their origin URLs from the freshly imported tables.
					connectAppImages();
					
					connectMoreImages();
					
					SFAppData.saveSyncTime();
					
					config.mLastSync++;
					
					// A fresh instance, on its own thread, clears and rebuilds sync_objects from
					// the imported data and then calls doSync again.
					Thread thread = new Thread(new Runnable() {
						public void run() {
							
							SFBackgroundSync sync = new SFBackgroundSync(SFApplication.getInstance());
							sync.firstTimeLoadAddHashes();
							
						}
					});
					thread.start();
					
					// View changes must run on the UI thread; this shows the first section at
					// position 0 once the imported data is in place.
					SFApplication.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							// grab what will be the tag for the first section and swap to it
							
							SFApplication caller = SFApplication.getInstance();
							
							SFAppData data = new SFAppData();
							String appTag = data.getFirstSectionTag();
							caller.currentSectionPosition = 0;
							SFSharedUIMethods.swapToViewWithTag(appTag, 0);
							
						}
					});
					
				}
				
			}
			
		} else{
			
			// The hash file must be on disk before compareHashes runs; if it fails to download,
			// the sync ends here.
			downloadHashes();
			if (mHadError){
				finishSync();
			} else{
				compareHashes();
			}
			
		}
		
	}

	/**
	 * Forces the inbox flag and starts the task chain at getInbox, so the inbox fetch is followed
	 * by the bible and calendar steps according to their own flags.
	 */
	public void updateInbox(){
		mInboxChanged = true;
		DownloadTask task = new DownloadTask(mCaller, true);
		task.getInbox();
	}
	
	/**
	 * Wraps one external id in a list and fetches it through getObjects; the theme and sections
	 * flags of this instance are still appended to that request.
	 */
	public void processNotification(int externalId){
		
		ArrayList<Integer> externalIds = new ArrayList<Integer>();
		externalIds.add(externalId);
		
		DownloadTask task = new DownloadTask(mCaller, mFullSync);
		task.getObjects(externalIds);
		
	}
		
	/**
	 * SFSharedUIMethods.stopAnimateRefresh is posted to the current activity's UI thread, so
	 * finishSync can be called from a worker thread.
	 */
	private void stopRefreshAnimation(){
		
		SFApplication.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	 SFSharedUIMethods.stopAnimateRefresh();
		     }
		});

	}
	@SuppressWarnings("resource")
	public void downloadHashes(){
		                              
		String result = "";

		Resources resources = SFApplication.getInstance().getResources();
		// The first request returns text that is itself the URL of the hash database; that file is
		// then downloaded in a second request.
		String sUrl = resources.getString(R.string.appserve_url) + "?action=getHashes&i=YOUR_APP_ID";
				
		SFConfig config = new SFConfig();
		
	    InputStream input = null;
	    OutputStream output = null;
	    HttpURLConnection connection = null;
	    BufferedReader in = null;
	    try {
	    	
	        URL url = new URL(sUrl);
            in = new BufferedReader(new InputStreamReader(url.openStream()));
        	String inputLine;
        	// All lines are joined without their line breaks, so the URL must come back on one
        	// line or in pieces that join into one.
        	while ((inputLine = in.readLine()) != null) {
            	// A line equal to "bye" is only logged; it is still appended to the result.
            	if (inputLine.equalsIgnoreCase("bye")){
            		Log.e("SOCKET ERROR", "Socket said goodbye");
            	}
                result += inputLine;
            }
            in.close();
            // use the url from the result in the database update
            url = new URL(result);
	    	
	        // An empty or malformed reply makes new URL(result) throw, which lands in the catch
	        // below and sets mHadError.
	        connection = (HttpURLConnection) url.openConnection();
	        connection.connect();

	        // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
	        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	        		// A non-200 reply sets the error and returns before anything is written; the
	        		// finally block still closes the reader and disconnects.
	        		mHadError = true;
	        		return;
	        }

	        connection.getContentLength();

	        // download the file
	        input = connection.getInputStream();
	        // The file is written under the app's files directory plus config.mDbUpdatesPath;
	        // compareHashes opens it from there as external_db.sqlite.
	        output = new FileOutputStream(mCaller.getApplicationContext().getFilesDir() + config.mDbUpdatesPath + "external_db.sqlite");

	        byte data[] = new byte[1024];
	        int count;
	        // Copies in 1024-byte chunks until read returns -1 at end of stream.
	        while ((count = input.read(data)) != -1) {
	            output.write(data, 0, count);
	        }
	    } catch (Exception e) {
	        // Any exception marks the sync as failed and shows the localized sync error with the
	        // exception's message as a toast.
	        mHadError = true;
	        String errorMessage = mCaller.getString(R.string.sync_error) + e.getLocalizedMessage();
	        SFApplication.makeToast(errorMessage);
	    } finally {
	        // Streams are closed in the finally block on both success and failure; errors from
	        // close are ignored so the connection still gets disconnected.
	        try {
	        	if (in != null){
	        		in.close();
	        	}
	        	if (output != null){
	        		output.close();
	        	}
	        	if (input != null){
		            input.close();
	        	}
	        } catch (IOException ignored) { }

	        if (connection != null){
		        connection.disconnect();
	        }
	    }

	}
	
	/**
	 * Used after the initial import so that sync_objects holds hashes of the imported content
	 * before the next doSync compares them.
	 */
	public void firstTimeLoadAddHashes(){
		
		// first make sure there is no existing hash data
		refreshAllLocalHashes();
		
		doSync();
		
		
	}
	
	
	/**
	 * Rebuilds sync_objects from the content already in the local db: theme and section rows
	 * first, then playlists with their sermons, then posts and newsletters.
	 */
	public void refreshAllLocalHashes(){
		
		// The table is emptied first so rebuilding never leaves a second row for the same object.
		mDb.noReturnQuery("DELETE FROM sync_objects");
		
		SFSermonSeriesModel series;
		SFSermonModel message;
		SFPostModel post;
		
		// make sure the app knows we're updating the hash table
		mCaller.isHashTableEmpty = true;
		
		// hash theme and basic information
		addHash(0,"theme");
		// Theme and section are single rows stored under external id 0, hashed through addHash.
		addHash(0,"section");
		
		// get sermons (and therefore playlists) from db
		String sfTag = "sermons";
		// Walks three levels: sections tagged "sermons", the playlists linked to each section, and
		// the sermons linked to each playlist, saving a hash for every playlist and sermon found.
		String query = "SELECT id FROM ondevice_sections " + 
				" WHERE sf_tag = '" + sfTag + "'";
		String[][] results = mDb.query(query);
		
		// first get and store the hashes of playlists
		for (int i = 0;i < results.length;i++){
			
			// get content ids
			query = " SELECT playlist_section_content_id FROM playlist_to_section " + 
					" WHERE ondevice_section_id = " + AiSTr.denullifyInt(results[i][0]);
			 String[][] playlists = mDb.query(query);
	
			 for (int k = 0;k < playlists.length;k++){
				 // instantiate new model object and store its hash
				 series = new SFSermonSeriesModel(AiSTr.denullifyInt(playlists[k][0]));
				 series.saveHashValue();
				 
				 
				 // get the sermons in this series
				 query = " SELECT sermon_section_content_id FROM sermon_to_playlist " + 
						 " WHERE playlist_section_content_id = " + AiSTr.denullifyInt(playlists[k][0]);
				 String[][] results2 = mDb.query(query);
				 
				 for (int j = 0;j < results2.length;j++){

					 message = new SFSermonModel(AiSTr.denullifyInt(results2[j][0]));
					 message.saveHashValue();
					 
				 }
				 
	
			 }
			 
			 
		}

		// get newsletters + posts from db
		query = "SELECT id FROM ondevice_sections " + 
				" WHERE sf_tag = 'posts' OR sf_tag = 'newsletter'";
		// Posts and newsletters are found through the sections tagged "posts" or "newsletter" and
		// their post_to_section links.
		results = mDb.query(query);
		
		// get the posts from db
		
		for (int i = 0;i < results.length;i++){
			
			// get content ids
			query = " SELECT post_section_content_id FROM post_to_section " + 
					" WHERE ondevice_section_id = " + AiSTr.denullifyInt(results[i][0]);
			 String[][] posts = mDb.query(query);
	
			 for (int k = 0;k < posts.length;k++){
				 // newsletters are backed by posts, so both are hashed as posts
				 post = new SFPostModel(AiSTr.denullifyInt(posts[k][0]));
				 post.saveHashValue();
	
			 }
			 
			 
		}

		// make sure we know we're ready to access the hash table
		mCaller.isHashTableEmpty = false;

		
	}
	
	/**
	 * Builds the object's hash source through SFAppData.getStringToHash, hashes it with SFUtil.md5
	 * and stores it with its id and type; for the type "image" nothing is stored.
	 */
	public void addHash(int externalId, String objectType){
		
		SFAppData data = new SFAppData();
		
		// md5 hash by external id + object type
		String hashValue = "";
		
		if (objectType.equals("image")){
			// images not yet implemented for sync or validation
		} else{
			
			String stringToHash = data.getStringToHash(externalId,objectType);
			hashValue = SFUtil.md5(stringToHash);
			
			data.addHashData(externalId, hashValue, objectType);	
			
		}
		
	}

	/**
	 * Same pattern as addHash, except the hash source comes from getLinkStringToHash keyed by
	 * primaryId; processObjects uses it for donate and link objects.
	 */
	public void hashLink(int externalId, int primaryId, String objectType){
		
		SFAppData data = new SFAppData();
		
		String stringToHash = data.getLinkStringToHash(primaryId);
		String hashValue = SFUtil.md5(stringToHash);
		
		data.addHashData(externalId, hashValue, objectType);	
		
	}
	
	/**
	 * Hashes connect objects from getConnectStringToHash keyed by the object's primaryId.
	 */
	public void hashConnect(int externalId, int primaryId, String objectType){
		
		SFAppData data = new SFAppData();
		
		String stringToHash = data.getConnectStringToHash(primaryId);
		String hashValue = SFUtil.md5(stringToHash);
		
		data.addHashData(externalId, hashValue, objectType);	
		
	}
	
	/**
	 * Hashes location objects; processObjects passes the object's includedIn value as includedIn,
	 * not its primaryId.
	 */
	public void hashLocation(int externalId, int includedIn, String objectType){
		
		SFAppData data = new SFAppData();
		
		String stringToHash = data.getLocationStringToHash(includedIn);
		String hashValue = SFUtil.md5(stringToHash);
		
		data.addHashData(externalId, hashValue, objectType);	
		
	}
	
	/**
	 * Hashes stream objects, also keyed by includedIn as passed from processObjects.
	 */
	public void hashStream(int externalId, int includedIn, String objectType){
		
		SFAppData data = new SFAppData();
		
		String stringToHash = data.getStreamStringToHash(includedIn);
		String hashValue = SFUtil.md5(stringToHash);
		
		data.addHashData(externalId, hashValue, objectType);	
		
	}
	
	
	/**
	 * Reads every row of the downloaded hash database, classifies it with compareHash, and then
	 * chooses the next step: a fetch of changed objects, a local refresh, or a plain finish. If
	 * the file does not exist the method returns without calling finishSync.
	 */
	public void compareHashes(){

		String newDbPathString = "/appfiles/dbupdates/external_db.sqlite"; 
        String newPathName = mCaller.getFilesDir() + newDbPathString;
        
        File pDataFile = new File(newPathName);
        
        if (pDataFile.exists()){

        	// config for db updates path
        	SFConfig config = new SFConfig();
        	
        	// collect ids for object refresh in array
        	ArrayList<Integer> objectIds = new ArrayList<Integer>();
        	
        	// get sync_objects count to detect first sync
			String query = "SELECT COUNT(*) AS count FROM sync_objects";
			// An empty sync_objects table means no local hashes to compare, so every server row
			// would count as new; rebuilding first avoids fetching everything again.
			String[][] countResults = mDb.query(query);
			int count = AiSTr.denullifyInt(countResults[0][0]);
			if (count < 1){
				// no data in sync hash table
				// build all local hashes from the db so they can be compared to the server
				refreshAllLocalHashes();
			}
			
			// Opens the downloaded file as its own database, apart from mDb.
			AiDb db = new AiDb(mCaller, config.mDbUpdatesPath, "external_db.sqlite");
			
			query = "SELECT syncObjectId, isActive, v2HashValue, objectType FROM SyncObjects";
			String[][] results = db.query(query);
			// An update file with no rows takes the path below like any other: it finishes the
			// sync and is deleted.
		
			boolean doRefresh = false;
			boolean revalidate = false;
			int compareResult;
			String[] arRow; 
			
			for (int i = 0;i < results.length;i++){
				
				arRow = results[i];
			
				// 0: id; 1: active; 2: hash; 3: type
				compareResult = compareHash(arRow);
				// Result codes: a positive value is an external id to fetch; -2 means a local
				// object was removed and lists need reordering; -3 means a group flag was raised;
				// -1 and -4 need no action here.
				if (compareResult > 0){
					// add the id
					objectIds.add(compareResult);
					revalidate = true;
				} else if (compareResult == -2){
					doRefresh = true;
				} else if (compareResult == -3){
					revalidate = true;
					doRefresh = true;
				}
			
			}
			
			// Fetching takes precedence: even when only -3 codes occurred and objectIds is empty,
			// getObjects runs so the flagged groups are fetched, and removals still get reordered
			// in finishSync at the end of that chain.
			if (revalidate){
				DownloadTask task = new DownloadTask(mCaller, true);
				task.getObjects(objectIds);
			
			} else if (doRefresh){
				checkForRefresh();
				finishSync();
			} else{
				finishSync();
			}
			
			// The hash database is closed and deleted right after the task is started; the task
			// runs on its own and works from the server reply, not from this file.
			db.close();
			pDataFile.delete();
        
        }
	}
	
	
	/**
	 * Compares one server row (id, active, hash, type) with sync_objects and returns a code for
	 * compareHashes, changing local data or flags on the way.
	 */
	public int compareHash(String[] arRow){
		
		SFAppData data = new SFAppData();
		
		// Integer.valueOf throws NumberFormatException for a non-numeric id or active value, and
		// this method does not catch it.
		int thisId = Integer.valueOf(arRow[0]);
		int thisActive = Integer.valueOf(arRow[1]);
		String thisHash= arRow[2];
		String thisType = arRow[3];
		
		
		String query;
		String[][] results = null;
		
		// ids 56-58 are reserved and never synced
		if (thisId == 56 || thisId == 57 || thisId == 58){
			return -1;
		}
		
		// escape quotes for the sql literal
		String safeType = thisType.replace("'", "''");
		
		// Theme, sections and inbox exist once each, so their local row is found by type alone;
		// every other type is matched by id and type.
		if (thisType.equals("theme") || thisType.equals("sections") || thisType.equals("inbox")){
			
			query = "SELECT sync_object_id, hash_value, object_type FROM sync_objects " +
					"WHERE object_type = '" + safeType + "'";
			results = mDb.query(query);
			
			
		} else{
			
			query = "SELECT sync_object_id, hash_value, object_type FROM sync_objects " +
					"WHERE sync_object_id = " + thisId + " " + 
					"AND object_type = '" + safeType + "'";
			results = mDb.query(query);
		}	
			
			
			
			
			// No local hash: an active bible or calendar is queued on its own list and returns -3,
			// any other active object returns its id for fetching, and an inactive one is ignored.
			if (results.length < 1){
				
				if (thisActive == 1){
		
					if (thisType.equals("bible")){
						bibleIds.add(thisId);
						mBibleChanged = true;
						return -3;
					} else if (thisType.equals("calendar")){
						mCalendarIds.add(thisId);
						mCalendarChanged = true;
						return -3;
					} else{
						return thisId;	
					}
					
				} else{
					return -1;
				}
			} else{
				
				int localId = 0;
				String localHash = "";
				String localType = "";
			
				// Only the first matching local row is compared.
				String[] localRow = results[0];
				localId = Integer.valueOf(localRow[0]);
				localHash = localRow[1];
				localType = localRow[2];
				
				// Theme, sections, inbox, bible and calendar are compared by hash whatever their
				// active value, and each difference raises its own flag and returns -3.
				if (thisType.equals("theme")){
				
					if (thisHash.equals(localHash)){
						return -1;
					} else{
			
						// flag for theme refresh
						themeChanged = true;
						return -3;
					}
				
				} else if (thisType.equals("sections")){
				
					if (thisHash.equals(localHash)){
						return -1;
					} else{
	
						// flag for section refresh
						sectionsChanged = true;
						return -3;
					}
				
				} else if (thisType.equals("inbox")){
							
					if (thisHash.equals(localHash)){
						return -1;
					} else{
		
						// flag for inbox refresh
						mInboxChanged = true;
						return -3;
					}
		
						
				} else if (thisType.equals("bible")){
							
					if (thisHash.equals(localHash)){
						return -1;
					} else{
		
						// flag for bible refresh
						bibleIds.add(thisId);
						mBibleChanged = true;
						return -3;
					}
		
						
				} else if (thisType.equals("calendar")){
					
					if (thisHash.equals(localHash)){
						return -1;
					} else{
		
						// flag for calendar refresh
						mCalendarIds.add(thisId);
						mCalendarChanged = true;
						return -3;
					}
		
							
				} else if (thisActive != 0){
					
					if (thisHash.equals(localHash)){
						
						return -1;
						
					} else{
						
						return thisId;
						
					}
					
				} else{
					// hash is for object that no longer exists
										
					// if newsletter
					if (thisType.equals("newsletter")){
						
						// Inactive with a local hash means the server no longer has the object, so
						// its hash row and its content are both removed locally and the matching
						// list is marked for reordering.
						SFNewsletterModel previousNewsletter = SFNewsletterModel.objectFromExternalId(thisId);
						reorderNewsletters = true;
						
						// delete the hash
						data.removeHashData(thisId);
						
						// remove from db
						previousNewsletter.remove();
						
						return -2;
					
						// if post
					} else if (thisType.equals("post")){
						
						// set up object
						SFPostModel previousPost = SFPostModel.objectFromExternalId(thisId);
						reorderPosts = true;
						
						// delete the hash
						data.removeHashData(thisId);
						
						// remove from db
						previousPost.remove();
						
						return -2;
					
						// if playlist
					} else if (thisType.equals("playlist")){
	
						SFSermonSeriesModel previousPlaylist = SFSermonSeriesModel.objectFromExternalId(thisId);
						reorderPlaylists = true;
						
						// delete the hash
						data.removeHashData(thisId);
						
						// remove from db
						previousPlaylist.remove();
						
						// Sermons are removed through their external id and mark playlists for
						// reordering, which also reorders sermons in finishSync.
						return -2;
					} else if (thisType.equals("sermon")){
						
						// delete the hash
						data.removeHashData(thisId);
						
						// remove from db
						SFSermonModel.removeSermonFromExternalID(thisId);
						
						reorderPlaylists = true;
						
						return -2;
					
					} else if (thisType.equals("bible") || thisType.equals("calendar") || thisType.equals("donate") || thisType.equals("stream")){
						
						// delete the hash
						data.removeHashData(thisId);
					}
					
				}
				
				
			}

		
		// Reached by inactive objects of types not listed above, and after the bible, calendar,
		// donate and stream branch drops a hash; compareHashes ignores this code.
		return -4;
		
	}
	
	
	/**
	 * Downloads the image archive, unpacks it into config.mCustomAssetPath and deletes the
	 * archive; returns false when the download throws, otherwise the unpack result.
	 */
	public boolean getAppImages(){
		
		// grab app files from the server and unzip
		
		SFConfig config = new SFConfig();
		
		String i = "YOUR_APP_ID".substring(0,4);
		String r = "YOUR_APP_ID".substring(4);
		
		if (isDemo){
			i = "demo/" + i;
		}
		
		String getAddr = "https://appserve.example/userfiles/" + i + "/" + r + "/images/inapp.zip";                                                                         
        SFCustomDownload task = new SFCustomDownload(this);
		String fileName = "";
		
		try{
			fileName = task.downloadFile(getAddr);
		} catch(Exception e){
			return false;
		}
		
		// The zip path is formed by joining mCustomAssetPath and the returned name, so the name
		// from downloadFile is used as relative to that folder.
		boolean success = SFUtil.unpackZip(config.mCustomAssetPath, fileName);
		
		// delete zip file
		String zipFileName = config.mCustomAssetPath + fileName;
		File zipFile = new File(zipFileName);
		zipFile.delete();
		
		return success;
		
	}
	
	/**
	 * Downloads the prebaked database, copies twelve tables from it into the local db in one
	 * batch, and deletes the downloaded file; returns true only if both the unpack and the copy
	 * succeed.
	 */
	public boolean syncInitialAppData(){
		
		SFConfig config = new SFConfig();
		
		String i = "YOUR_APP_ID".substring(0,4);
		String r = "YOUR_APP_ID".substring(4);
		
		if (isDemo){
			i = "demo/" + i;
		}
		                                                                      
        String getAddr = "https://appserve.example/userfiles/" + i + "/" + r + "/data/com.example.churchapp.prebaked.sqlite";                                                           
        
        SFCustomDownload task = new SFCustomDownload(this);
        String fileName = "";
		
		try{
			fileName = task.downloadFile(getAddr);
		} catch(Exception e){
			return false;
		}
		
		boolean success = SFUtil.unpackZip(config.mCustomAssetPath, fileName);
		
		String zipFileName = config.mCustomAssetPath + fileName;
		
		// tableNames and fieldsArr are parallel: entry x of each describe the same table, so both
		// must keep the same length and order.
		String[] tableNames = {
								"config_lookup",
								"ondevice_sections",
								"section_content",
								"section_content_meta",							
								"bible_access_history",
								"bible_books",
								"bible_version_to_book",
								"bible_versions",
								"playlist_to_section",
								"post_to_section",
								"sermon_to_playlist",
								"ondevice_section_meta"
		};
		String[] fieldsArr = {
								"lookup_key, lookup_value",
								"id, sf_tag, display_label, ui_location, position_index, last_update, external_id, titles_enabled, layout, parent_id",
								"id, ondevice_section_id, parent_id, position_index, content, last_update",
								"section_content_id, meta_key, meta_value",							
								"id, path, access_time",
								"id, abbreviation, full_name",
								"version_id, book_id, last_chapter, book_order",
								"id, abbreviation, full_name, copyright, sync_version, language, api_provider, api_key, path, is_downloaded, access_time",
								"playlist_section_content_id, ondevice_section_id",
								"post_section_content_id, ondevice_section_id",
								"sermon_section_content_id, playlist_section_content_id",
								"ondevice_section_data_id, meta_key, meta_value"									
		};
		
		// Two statements per table, so twelve tables give 24, with the DELETE at index 2x and the
		// INSERT at 2x+1.
		String[] sqlArray = new String[tableNames.length * 2];
		
		String tableName;
		String fields;
		int c = 0;
		
        for (int x = 0;x < tableNames.length;x++){
        	
        	tableName = tableNames[x];
        	fields = fieldsArr[x];
        	
            sqlArray[c++] = "DELETE FROM " + tableName;
            // For example, the bible_books entry gives INSERT INTO bible_books ( id, abbreviation,
            // full_name ) SELECT id, abbreviation, full_name FROM attachedDb.bible_books.
            sqlArray[c++] = "INSERT INTO "  + tableName + " ( " + fields + " ) SELECT " + fields + " FROM " + "attachedDb." + tableName;
            
        }
        
        // Every table is cleared and then refilled from the attached prebaked database in this one
        // batch; a failed batch fails the initial sync, so it is tried again.
        success = mDb.queriesFromAttached(sqlArray, zipFileName) && success;
        
		// delete pDataFile
        File pDataFile = new File(zipFileName);
        // The downloaded file is deleted whatever the outcome, so a retried initial sync downloads
        // it again.
        pDataFile.delete();
		
		return success;
		
	}
	
	/**
	 * For every top-level item (parent_id 0) in post, newsletter and sermon sections, downloads
	 * each non-empty thumbnailorigin image and writes the local file name into that item's
	 * thumbnail meta row.
	 */
	public void connectAppImages(){
		
		// this runs on the initial sync, so there is no old media to worry about
		
		// connect the images of posts, newsletters and sermons into the db
		
		String query = "SELECT " +
				"id FROM " +
				"section_content WHERE " +
				"ondevice_section_id IN " +
				" " +
					"(SELECT id FROM ondevice_sections WHERE sf_tag IN ( 'posts', 'newsletter', 'sermons' )) " +
				"AND " +
				" " +
					"parent_id = 0";
		String[][] results = mDb.query(query);

		// The ids are copied out first because results is reused for the meta query inside the
		// next loop.
		Integer[] contentIds = new Integer[results.length];
		
		for (int i = 0;i < results.length;i++){
			
			contentIds[i] = AiSTr.denullifyInt(results[i][0]);
			
		}
		
		for (int i = 0;i < contentIds.length;i++){
			
			query = "SELECT " +
		    		"meta_value FROM " +
		    		"section_content_meta WHERE " +
		    		"section_content_id = " + contentIds[i] +
		    		" AND "+
		    		" " +
		    			"meta_key = 'thumbnailorigin' AND " +
		    		" " +
		    			"meta_value != ''";
		    // An item can have several origin rows; each one updates the same thumbnail row, so
		    // the last download processed is the one kept.
		    results = mDb.query(query);
		    
		    for (int x = 0;x < results.length;x++){
		    	
			    // grab one origin file name
			    String inputImageName = AiSTr.denullifyString(results[x][0]);
			    
			    // download image
			    
				String localFileName = ""; 
				
				SFCustomDownload task = new SFCustomDownload();
				
				try{
					localFileName = task.downloadFile(inputImageName);
				} catch(Exception e){
					
					Log.e("PROBLEM", "Something happened trying to get this: " + inputImageName);
					// A failed download stores an empty file name, so the item ends up with an
					// empty thumbnail rather than a stale one.
					localFileName = "";
				}
				
			    
			    // This is an UPDATE only; an item with no existing thumbnail row gets nothing
			    // written.
			    String queryUpdate = "UPDATE " +
			    		"section_content_meta SET " +
			    		"meta_value = '" + escapeSqlString(localFileName) + "'" + " WHERE " +
			    		"section_content_id = " + contentIds[i] +
			    		" AND "+
			    		" " +
			    			"meta_key = 'thumbnail'";
			    
			    mDb.noReturnQuery(queryUpdate);

			    
		    }
		    
		}
		
	}
	
	
/**
 * Same image step as connectAppImages, for the children of each "more" section, using
 * ondevice_section_meta instead of section_content_meta.
 */
public void connectMoreImages(){
		
		String query = "SELECT external_id " +
				" FROM ondevice_sections " +
				" WHERE sf_tag = 'more'";

		String[][] results = mDb.query(query);
		String[][] results2;

		for (int i = 0;i < results.length;i++){
			
			// The children of the i'th 'more' section
			query = "SELECT " +
					" id " +
					" FROM " +
					" ondevice_sections " +
					" WHERE " +
					" parent_id = " + AiSTr.denullifyInt(results[i][0]) ;
			
			// Children are matched on parent_id equal to the parent's external_id column, not its
			// id.
			String[][] children = mDb.query(query);
				
			Integer[] dataIds = new Integer[children.length];
			
			for (int x = 0;x < children.length;x++){
				
				dataIds[x] = AiSTr.denullifyInt(children[x][0]);
				
			}
			
			for (int p = 0;p < dataIds.length;p++){
			
		    
			    // Each child's non-empty thumbnailorigin values are fetched, and the local file
			    // name is written into that child's thumbnail row.
			    query = "SELECT " +
			    		"meta_value FROM " +
			    		"ondevice_section_meta WHERE " +
			    		"ondevice_section_data_id = " + dataIds[p] +
			    		" AND "+
			    		" " +
			    			"meta_key = 'thumbnailorigin' AND " +
			    		" " +
			    			"meta_value != ''";
			    results2 = mDb.query(query);
			    
			    for (int r = 0;r < results2.length;r++){
			    	
				    // grab one origin file name
				    String inputImageName = AiSTr.denullifyString(results2[r][0]);
				    
				    // download image
				    
					String localFileName = ""; 
					
					SFCustomDownload task = new SFCustomDownload();
					
					try{
						localFileName = task.downloadFile(inputImageName);
					} catch(Exception e){
						
						Log.e("PROBLEM", "Something happened trying to get this: " + inputImageName);
						localFileName = "";
					}
					
				    
				    String queryUpdate = "UPDATE " +
				    		"ondevice_section_meta SET " +
				    		"meta_value = '" + escapeSqlString(localFileName) + "'" + " WHERE " +
				    		"ondevice_section_data_id = " + dataIds[p] +
				    		" AND "+
				    		" " +
				    			"meta_key = 'thumbnail'";
				    
				    mDb.noReturnQuery(queryUpdate);
	
				    
			    }
			    
			}
			
		}
		
	}
	

	
	// escape quotes for use inside an sql string literal
	private static String escapeSqlString(String value){
		// Doubles each single quote, so it's becomes it''s inside the SQL literal; null stays
		// null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Inflates the must-refresh popup and sets its text only when the application reports being in
	 * the foreground.
	 */
	public void showMustRefresh(){
		
		if (mCaller.isInForeground){
			
			SFConfig config = new SFConfig();
			
			LayoutInflater inflater = (LayoutInflater) mCaller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View layout = inflater.inflate(R.layout.just_updated_popup,
		                                   null);
		    
		    TextView tv = (TextView) layout.findViewById(R.id.mustRefreshTextView);
		    
		    if (tv != null){
		    	
		        tv.setText(mCaller.getString(R.string.must_refresh));

		    }
			
		}
		
	}
	
	public void closeDialog(boolean showPopup){
	}
	
	/**
	 * Saves the parsed server objects in three passes: sections first when the sections flag is
	 * set, then every non-sermon object, then sermons.
	 */
	public void processObjects(ArrayList<HashMap<String, String>> parsedContent){
		
		SFAppData data = new SFAppData();
		SFConfig config = new SFConfig();
		
		// Section rows are saved, playlists checked and the section hash re-added before any other
		// object is stored.
		if (sectionsChanged){
			
			for(int j=0; j<parsedContent.size(); j++){
				
				HashMap<String, String> jsonRow = parsedContent.get(j);
				String objectType = jsonRow.get("type");
				
				if (objectType.equals("section")){
					mMustRefresh = true;
					data.saveSectionsFromHashMap(jsonRow);
					data.checkPlaylists();
					addHash(0,objectType);
				}
				
			}
		}
		
		// Each object has its own try block, so one bad row is logged and skipped without stopping
		// the others.
		for(int j=0; j<parsedContent.size(); j++){
			
			// process each sync object
			try{
		
				HashMap<String, String> jsonRow = parsedContent.get(j);
				String objectType = jsonRow.get("type");
				// Rows whose id or active value is not numeric throw here and are skipped by the
				// catch below.
				int objectId = Integer.valueOf(jsonRow.get("id"));
				int objectIsActive = Integer.valueOf(jsonRow.get("active"));
				
				// In demo mode, rows are matched by secondaryId or primaryId, and a fixed id is
				// passed with the row's id to SFAppData.changeExternalId.
				if (isDemo && !config.demoIdsRearranged){
					
					String secondaryId = jsonRow.get("secondaryId");
					
					if (secondaryId.equals("Hebrews")){
						SFAppData.changeExternalId("128", jsonRow.get("id"));
					} else if (secondaryId.equals("Psalms")){
						SFAppData.changeExternalId("129", jsonRow.get("id"));
					} else if (jsonRow.get("primaryId").equals("2778")){
						SFAppData.changeExternalId("130", jsonRow.get("id"));
					} else if (jsonRow.get("primaryId").equals("2775")){
						SFAppData.changeExternalId("131", jsonRow.get("id"));
					} else if (jsonRow.get("primaryId").equals("2777")){
						SFAppData.changeExternalId("132", jsonRow.get("id"));
					} else if (jsonRow.get("primaryId").equals("2774")){
						SFAppData.changeExternalId("133", jsonRow.get("id"));
					} else if (jsonRow.get("primaryId").equals("2773")){
						SFAppData.changeExternalId("134", jsonRow.get("id"));
					} else if (jsonRow.get("primaryId").equals("2771")){
						SFAppData.changeExternalId("135", jsonRow.get("id"));
					} else if (jsonRow.get("primaryId").equals("2770")){
						SFAppData.changeExternalId("136", jsonRow.get("id"));
					} else if (jsonRow.get("primaryId").equals("2769")){
						SFAppData.changeExternalId("137", jsonRow.get("id"));
					} else if (jsonRow.get("primaryId").equals("2766")){
						SFAppData.changeExternalId("138", jsonRow.get("id"));
					} else if (jsonRow.get("primaryId").equals("2762")){
						SFAppData.changeExternalId("139", jsonRow.get("id"));
					} else if (jsonRow.get("primaryId").equals("2760")){
						SFAppData.changeExternalId("140", jsonRow.get("id"));
					}	
					
				}
				
				Log.e("BACKGROUND SYNC", "WILL SYNC ID: " + objectId + " type = " + objectType);

				// Newsletters and posts are both saved as post models; an existing newsletter with
				// the same external id is removed first so the object is never stored twice.
				if (objectType.equals("newsletter") || objectType.equals("post")){
					mHavePosts = true;
					
					// set up object
					SFPostModel updatePost = SFPostModel.objectFromExternalId(objectId);
					reorderPosts = true;
					
					SFNewsletterModel previousNewsletter = SFNewsletterModel.objectFromExternalId(objectId);
					
					if (previousNewsletter.mId > 0){
						// newsletters are backed by posts so have to make sure there is no duplicate data
						// when an object is updated from newsletter to post or vice versa
						
						// remove from db
						previousNewsletter.remove();
						reorderNewsletters = true;
						
					}
					
					String thumbnailOrigin = jsonRow.get("thumbnail");
					String title = jsonRow.get("title");
					String content = jsonRow.get("content");
					int postDate = AiSTr.denullifyInt( jsonRow.get("date"));
					String includedIn = jsonRow.get("includedIn");
					String cats = jsonRow.get("cats");
					int wpId = AiSTr.denullifyInt(jsonRow.get("primaryId"));
					
					// A decoding failure in any post field skips this object entirely with
					// continue, unlike the other types, which keep their defaults.
					try{
						
						thumbnailOrigin = URLDecoder.decode(thumbnailOrigin, "UTF-8");
						// Titles are URL-decoded and then turned from HTML into plain text.
						title = Html.fromHtml(URLDecoder.decode(title, "UTF-8")).toString();
						content = URLDecoder.decode(content, "UTF-8");
						includedIn = URLDecoder.decode(includedIn, "UTF-8");
						cats = URLDecoder.decode(cats, "UTF-8");
						
					} catch (Exception e1) {
						
						continue;
						
					} 
					
					// set members
					updatePost.mTitle = title;
					updatePost.mContent = content;
					updatePost.mPostDate = postDate;
					updatePost.mExternalId = objectId;
					updatePost.mThumbnailOrigin = thumbnailOrigin;
					updatePost.mIncludedIn = includedIn;
					updatePost.mCats = cats;
					updatePost.mWpId = wpId;
					
					// insert
					if (updatePost.mIncludedIn != null){
						updatePost.saveMembers(true);
					}
					
					data.hashImage(objectId);
					
					updatePost.saveHashValue();
					
				} else if (objectType.equals("playlist")){
		
					mHaveSermons = true;

					// set up object
					SFSermonSeriesModel updateSeries = SFSermonSeriesModel.objectFromExternalId(objectId);
					reorderPlaylists = true;
					
					// main parsed content
	
					String thumbnailOrigin = jsonRow.get("image");
					String preacher = jsonRow.get("primaryId");
					String title = jsonRow.get("secondaryId");
					String includedIn = jsonRow.get("includedIn");
					
					// A decoding failure is ignored, leaving the fields decoded so far plus the
					// raw rest.
					try {
						thumbnailOrigin = URLDecoder.decode(thumbnailOrigin, "UTF-8");
						preacher = Html.fromHtml(URLDecoder.decode(preacher, "UTF-8")).toString();
						title = Html.fromHtml(URLDecoder.decode(title, "UTF-8")).toString();
					} catch (Exception e1) {}
					
					// set members
					updateSeries.mTitle = title;
					updateSeries.mPreacher = preacher;
					updateSeries.mExternalId = objectId;
					updateSeries.mThumbnailOrigin = thumbnailOrigin;
					updateSeries.mSermonsIncludedIn = includedIn;
					
					// insert
					updateSeries.saveMembers(true);
					
					data.hashImage(objectId);
					
					updateSeries.saveHashValue();
					
					
				} else if (objectType.equals("connect")){

					// Defaults are empty strings; decoding stops at the first failure, so later
					// fields stay empty while earlier ones keep their decoded values.
					String email = "";
					String phone = "";
					String facebook = "";
					String twitter = "";
					String content = "";
					
					try{
						
						email = URLDecoder.decode(jsonRow.get("email"), "UTF-8");
						
						phone = URLDecoder.decode(jsonRow.get("phone"), "UTF-8");
						
						facebook = URLDecoder.decode(jsonRow.get("facebook"), "UTF-8");
						
						twitter = URLDecoder.decode(jsonRow.get("twitter"), "UTF-8");
						
						content = URLDecoder.decode(jsonRow.get("connectcontent"), "UTF-8");
					} catch (Exception e1) {e1.printStackTrace();} 
	
						
					HashMap<String, String> saveData = new HashMap<String, String>();
			        saveData.put("email", email.trim());
			        saveData.put("phone", phone.trim());
			        saveData.put("facebook", facebook.trim());
			        saveData.put("twitter", twitter.trim());
			        saveData.put("content", content.trim());
			        saveData.put("includedin", jsonRow.get("includedIn"));
			        saveData.put("externalid", jsonRow.get("id"));
			        saveData.put("primaryId", jsonRow.get("primaryId"));
			        
		 	        // Names the keys of saveData that are passed to saveMetaData with the map.
		 	        String[] fields = {
		 	        		"email",
		 	        		"phone",
		 	        		"facebook",
		 	        		"twitter",
		 	        		"content"
		 	        	};
		        	

					
		        	data.saveMetaData(saveData, fields);
		        	
		        	// hash this object
		        	int externalId = AiSTr.denullifyInt(jsonRow.get("id"));
		        	int primaryId = AiSTr.denullifyInt(jsonRow.get("primaryId"));
		        	// Connect objects are hashed from their primaryId, while location and stream
		        	// objects are hashed from includedIn.
		        	hashConnect(externalId,primaryId,objectType);
					
				} else if (objectType.equals("location")){

					// Location, link, donate and theme changes set mMustRefresh.
					mMustRefresh = true;
					
					String address = "";
					String state = "";
					String city = "";
					String zip = "";
					
					try{

						address = URLDecoder.decode(jsonRow.get("address"), "UTF-8");
				        
						state = URLDecoder.decode(jsonRow.get("state"), "UTF-8");
				        
						city = URLDecoder.decode(jsonRow.get("city"), "UTF-8");
				        
						zip = URLDecoder.decode(jsonRow.get("zip"), "UTF-8");
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					HashMap<String, String> saveData = new HashMap<String, String>();
			        saveData.put("address", address.trim());
			        saveData.put("state", state.trim());
			        saveData.put("city", city.trim());
			        saveData.put("zip", zip.trim());
			        saveData.put("includedin", jsonRow.get("includedIn"));
			        saveData.put("externalid", jsonRow.get("id"));
			        saveData.put("primaryId", jsonRow.get("primaryId"));
	
		        	
		 	        String[] fields = {
		 	        		"address",
		 	        		"city",
		 	        		"state",
		 	        		"zip",
		 	        		"externalid"
		 	        	};
		        	

					
		        	data.saveMetaData(saveData, fields);
		        	
		        	// hash this object
		        	int externalId = AiSTr.denullifyInt(jsonRow.get("id"));
		        	// The includedIn value is read as a number and passed as the key for the
		        	// location hash.
		        	int primaryId = AiSTr.denullifyInt(jsonRow.get("includedIn"));
		        	hashLocation(externalId,primaryId,objectType);
		    		
		        	
					
				} else if (objectType.equals("donate") || objectType.equals("link")){
	
					// Donate and link objects share one path: the URL goes through saveLinkData
					// and the hash through hashLink.
					mMustRefresh = true;
					
					String donateUrl = "";
					try{
						donateUrl = URLDecoder.decode(jsonRow.get("donateurl"), "UTF-8");
					} catch (Exception e) {}
					
					HashMap<String, String> saveData = new HashMap<String, String>();
			        saveData.put("donateurl", donateUrl.trim());
			        saveData.put("externalid", jsonRow.get("id"));
			        saveData.put("primaryId", jsonRow.get("primaryId"));

			        data.saveLinkData(saveData);
			        
		        	// hash this object
		        	int externalId = AiSTr.denullifyInt(jsonRow.get("id"));
		        	int primaryId = AiSTr.denullifyInt(jsonRow.get("primaryId"));
		        	hashLink(externalId,primaryId,objectType);
		        	
					
				} else if (objectType.equals("theme")){
					
					// The theme and nav color are saved together and rehashed as the single theme
					// row with id 0.
					mMustRefresh = true;
					
					
					String theme = "";
					String navColor = "";
					
					try{
						theme = URLDecoder.decode(jsonRow.get("theme"), "UTF-8");
						
						navColor = URLDecoder.decode(jsonRow.get("navcolor"), "UTF-8");
					} catch (Exception e) {}
					
					HashMap<String, String> saveData = new HashMap<String, String>();
					
			        saveData.put("theme", theme.trim());
			        saveData.put("navcolor", navColor.trim());
	
			        data.saveThemeFromHashMap(saveData);
					addHash(0,objectType);
					
				} else if (objectType.equals("stream")){
		
					// Stream objects store their stream id, url, content, source and member id as
					// meta data and are hashed by includedIn.
					String id = "";
					String url = "";
					String content = "";
					String source = "";
					
					try{
						id = URLDecoder.decode(jsonRow.get("streamid"), "UTF-8");
						
						source = URLDecoder.decode(jsonRow.get("source"), "UTF-8");
						
						content = URLDecoder.decode(jsonRow.get("content"), "UTF-8");
						
						url = URLDecoder.decode(jsonRow.get("url"), "UTF-8");
					} catch (Exception e1) {e1.printStackTrace();} 
					
					HashMap<String, String> saveData = new HashMap<String, String>();
					
			        saveData.put("streamid", id.trim());
			        saveData.put("url", url.trim());
			        saveData.put("content", content.trim());
			        saveData.put("source", source.trim());
			        saveData.put("includedin", jsonRow.get("includedIn"));
			        saveData.put("externalid", jsonRow.get("id"));
			        saveData.put("memberid", jsonRow.get("memberId"));
		        	
		 	        String[] fields = {
		 	        		"streamid",
		 	        		"url",
		 	        		"content",
		 	        		"source",
		 	        		"memberid",
		 	        		"externalid"
		 	        	};
		        	

					
		        	data.saveMetaData(saveData, fields);
		        	
		        	// hash this object
		        	int externalId = AiSTr.denullifyInt(jsonRow.get("id"));
		        	int primaryId = AiSTr.denullifyInt(jsonRow.get("includedIn"));
		        	hashStream(externalId,primaryId,objectType);
					        
				}
				
				
			} catch (Exception e){
				
				e.printStackTrace();
				
			}
			
			}
		
		// sermons are processed after all other objects
		for(int i=0; i<parsedContent.size(); i++){
			
			// This third pass reads every row again but acts only on sermons.
			HashMap<String, String> jsonRow = parsedContent.get(i);
			String objectType = jsonRow.get("type");
			int objectId = Integer.valueOf(jsonRow.get("id"));
			
			if (objectType.equals("sermon")){
				
				Log.e("BACKGROUND SYNC", "WILL SYNC SERMON ID: " + objectId);

				// update or add and return 1 if add
				int isAdd = SFSermonModel.saveSermonFromSyncObject(jsonRow);
				
				// Only newly added sermons raise the sermon flags; updates to existing sermons
				// cause no reorder.
				if (isAdd == 1){
					// update the top sermon section flag
					mHaveSermons = true;
					reorderSermons = true;
				}
				
			}
			
		
			
		}
		
	}
	
	/**
	 * Flattens a JSON object into one map of strings: the fields of nested objects are merged into
	 * the same map, and the nested key itself is not stored.
	 */
	public static HashMap<String, String> parseJson(JSONObject json, HashMap<String, String> result) throws JSONException {

	    @SuppressWarnings("unchecked")
		Iterator<String> keys = json.keys();  
	    
	    while( keys.hasNext() ) {
	    	
	        String key = keys.next();
	        
	        // if it's nested json, process recursively
	        
	        String value = null;
	        boolean isJsonObject = false;

	        JSONObject jsonObject = null;
	        
	        // getJSONObject throws for any value that is not an object, which is how plain values
	        // are told apart from nested ones.
	        try{
	        	jsonObject = json.getJSONObject(key);
	        	parseJson(jsonObject, result);
	    		isJsonObject = true;
	        } catch(Exception e){}
	        
	        // else grab its value
	        if (! isJsonObject){
	        	// Non-object values, arrays included, are stored as their string form, so an array
	        	// arrives as its JSON text.
	        	value = json.getString(key);
	        }

	        // build our HashMap
	        if (value != null){
	        	// Later keys overwrite earlier ones, so {"id":5,"meta":{"id":7}} can end with id
	        	// "7", depending on key order.
	        	result.put(key, value);
	        }
	        
	    }
		
		return result;
		
	}

	
	/**
	 * Turns each element of the array into its own flattened map; every element must be a
	 * JSONObject or the cast throws ClassCastException, which is not a JSONException.
	 */
	public static ArrayList<HashMap<String, String>> parseJsonArray(JSONArray json_array) throws JSONException {

		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

		for (int i = 0;i < json_array.length();i++){
			
			HashMap<String, String> result = new HashMap<String, String>();
	    	// Elements are cast, not converted, so any element that is not a JSONObject fails
	    	// here.
	    	JSONObject jsonobj = (JSONObject) json_array.get(i);
	    	HashMap<String, String> map = parseJson(jsonobj, result);
	    	
	    	rows.add(map);
		    	
		}
		
	    return rows;
		
	}
	
	/**
	 * Ends a sync: reorders the lists whose flags are set, stops the refresh animation, hides the
	 * full-sync overlay, restarts the app for theme or section changes, and clears the
	 * application's sync flags.
	 */
	public void finishSync(){
		
		// reorder lists first
		
		if (reorderNewsletters){
			// Reordering happens here once per kind, after all adds and removals of the sync.
			SFNewsletterModel.setOrder();
		} 
		
		if (reorderPlaylists || reorderSermons){
			SFSermonModel.setOrder();
		}
		
		if (reorderPosts){
			SFPostModel.setOrder();
		}
		
		// stop the animation on the refresh button
		stopRefreshAnimation();
		
		// stop manual reload dialog
		if (mCaller.isDoingFullSync){
			SFSharedUIMethods.dismissSyncingOverlay();
		}
		
		// restart the app if sections or theme changed
		if (sectionsChanged || themeChanged){
			
			// Called before the sync flags are cleared, so those flags are only reset after the
			// restart call returns.
			SFSharedUIMethods.restartApp();

		} 
		
		// make sure no new syncs will interfere with subsequent processes until we're done
		mCaller.isSyncing = false;
		// Both flags are cleared last, after all the steps above.
		mCaller.isDoingFullSync =false;
		
	}
	
	/**
	 * Reorders the flagged lists and marks mMustRefresh for each; on the compareHashes path
	 * finishSync follows and runs the same setOrder calls a second time.
	 */
	public void checkForRefresh(){
		
		if (reorderNewsletters){
			SFNewsletterModel.setOrder();
			mMustRefresh = true;
		} 
		
		if (reorderPlaylists || reorderSermons){
			SFSermonModel.setOrder();
			mMustRefresh = true;
		}
		
		if (reorderPosts){
			SFPostModel.setOrder();
			mMustRefresh = true;
		}
		
		// presume we're finished downloading things. do stuff accordingly
		
		closeDialog(true);
	}

	// custom Http access task
	private class DownloadTask extends AsyncTask<URL, Integer, Long> {
		 
		/**
		 * These fields hide the outer ones of the same names; inside the task mFullSync, mCaller
		 * and mHadError refer to the task's own copies, while unshadowed names such as
		 * themeChanged or bibleIds refer to the enclosing SFBackgroundSync.
		 */
		public boolean mFullSync;
		public SFApplication mCaller;
		public DownloadTask mSelfCaller;
		/**
		 * Set only when reading the reply fails; runNextAction then stops the chain.
		 */
		public boolean mHadError = false;
		/**
		 * Holds the whole reply text for the step named in mNextAction.
		 */
		public String mResult;
		/**
		 * Names the handler runNextAction calls once the reply is read; it is set just before
		 * execute, and an empty value runs nothing.
		 */
		public String mNextAction;
		public int objectCount;
		public ArrayList<HashMap<String, String>> mSyncData;
		
		
	    // Constructor
		public DownloadTask(SFApplication caller, boolean fullSync){
			// The task is an inner class, so each task created from another one still shares the
			// same enclosing SFBackgroundSync and its flags.
			mCaller = caller;
			mResult = "";
			mNextAction = "";
			objectCount = 0;
			mSyncData = new ArrayList<HashMap<String, String>>();
			mFullSync = fullSync;
		}
		
	    protected Long doInBackground(URL... urls) {

            // Only the first URL is read; the whole reply is joined into mResult without its
            // line breaks. The reader is closed on an error too.
	        try (BufferedReader in = new BufferedReader(new InputStreamReader(urls[0].openStream()))){
	        	
            	String inputLine;
            	while ((inputLine = in.readLine()) != null) {
                	if (inputLine.equalsIgnoreCase("bye")){
                		Log.e("SOCKET ERROR", "Socket said goodbye");
                	}
                    mResult += inputLine;
                }
                
	        } catch (Exception e){
	        	// A failed read is shown to the user and flagged, but onPostExecute still runs.
	        	mHadError = true;
	            String errorMessage = SFApplication.getInstance().getString(R.string.sync_error) + e.getLocalizedMessage();
	            SFApplication.makeToast(errorMessage);
	        }     
	        
	        // With the single URL passed by each caller this publishes progress 0 only, and
	        // onProgressUpdate does nothing with it.
	        int count = urls.length;
	        for (int i = 0; i < count; i++) {
	            publishProgress((int) (((float) i / count) * 100));
	            // Escape early if cancel() is called
	            if (isCancelled()) break;
	            
	        }
	        return 0L;
	    }

	    protected void onProgressUpdate(Integer... progress) {
	    }

	    /**
	     * Runs on the UI thread; the next step is moved to a new thread so its parsing and
	     * database work are not done there.
	     */
	    protected void onPostExecute(Long result) {
	    	
	    	final DownloadTask callingTask = this;
	    	
	    	Thread thread = new Thread(new Runnable() {
				public void run() {
					
			    	callingTask.runNextAction();
					
				}
			});
			thread.start();
			
	    }
	    
	    /**
	     * Dispatches on mNextAction. On a read error it builds a new outer instance flagged with
	     * the error, calls its closeDialog, and the chain stops here.
	     */
	    public void runNextAction(){
	    	
	    	if (mHadError){
	    		
	    		// close the dialog
	    		SFBackgroundSync sync = new SFBackgroundSync(mCaller);
	    		sync.mFullSync = mFullSync;
	    		sync.mHadError = true;
	    		sync.closeDialog(true);
	    		return;
	    	}

	    	if (mNextAction.equals("addObjects")){
	    		addObjects();
	    		
	    	} else if (mNextAction.equals("addInboxItems")){
	    		addInboxItems();
	    	} else if (mNextAction.equals("addBibles")){
	    		addBibles();
	    	} else if (mNextAction.equals("addCalendars")){
	    		addCalendars();
	    	}
	    	
	    }
	    
		/**
		 * Sends the ids as a JSON array in the oid parameter, for example ids 12 and 40 with the
		 * theme flag set give [12,40,"theme"]; the reply is handled by addObjects.
		 */
		public void getObjects(ArrayList<Integer> ids){
			
			JSONArray values2 = new JSONArray(ids);
			
			
			// The theme and sections flags come from the enclosing instance, so the group names
			// are requested along with the ids.
			if (themeChanged){
				values2.put("theme");
			}
			
			if (sectionsChanged){
				values2.put("sections");
			}
			
			// Any exception is caught and nothing is executed, so the chain goes no further.
			try{
				Resources resources = SFApplication.getInstance().getResources();
				String sUrl = resources.getString(R.string.appserve_url) + "?action=getObjectGroup&i=YOUR_APP_ID&oid=" + values2;
				URL url = new URL(sUrl);
				mNextAction = "addObjects";
				execute(url);
			} catch(Exception e){}
			
		}
		
		
		private void addObjects(){

			// require a result from the server
			if (mResult.length() > 0){
		        
		        try{
		        	
		    		// Any JSON error is logged and skipped, and the chain still moves on to the
		    		// inbox.
		    		JSONArray jsonarray = new JSONArray(mResult);
		    		
		    		ArrayList<HashMap<String, String>> chunkObjects = new ArrayList<HashMap<String, String>>();
		    		
		    		JSONObject jsonobj = new JSONObject();	    		
		    		
		    		for (int i = 0;i < jsonarray.length();i++){
		    			
		    			HashMap<String, String> result = new HashMap<String, String>();
		    	    	jsonobj = (JSONObject) jsonarray.get(i);
		    	    	HashMap<String, String> map = parseJson(jsonobj, result);
		    	    	map = parseJson(jsonobj, result);
		    	    	
		    	    	chunkObjects.add(map);
		    	    	
		    		}
		    		// All objects in the reply are saved in one processObjects call.
		    		processObjects(chunkObjects);
		    		

		        } catch (JSONException e) {
		        	e.printStackTrace();
		        }
		        
			}
			
			// A new task is needed because an AsyncTask instance can only be executed once.
			DownloadTask task = new DownloadTask(mCaller, true);
			task.getInbox();
			
		}

		
	    public void getInbox(){
			
			// The inbox is fetched only when the inbox flag of the enclosing instance is set;
			// otherwise the chain skips to the bible step.
			if (mInboxChanged){
				
				try{
					Resources resources = SFApplication.getInstance().getResources();
					String sUrl = resources.getString(R.string.appserve_url) + "?action=getObjectGroup&i=YOUR_APP_ID&oid=[\"inbox\"]";
					URL url = new URL(sUrl);
					mNextAction = "addInboxItems";
					execute(url);
				} catch(Exception e){}
				
			} else{
				getBible();
			}
			
		}
		
	    
		/**
		 * The inbox reply holds a wrapper object whose "response" field carries the items; because
		 * parseJson stores arrays as text, that field is parsed again into its own list of maps.
		 */
		private void addInboxItems(){
			
			try {
				
	    		JSONArray jsonarray = new JSONArray(mResult);
			    
	    		ArrayList<HashMap<String, String>> chunkObjects = new ArrayList<HashMap<String, String>>();
	    		
	    		JSONObject jsonobj = new JSONObject();
	    		
		    	for (int i = 0;i < jsonarray.length();i++){
	    			
	    			HashMap<String, String> result = new HashMap<String, String>();
	    	    	jsonobj = (JSONObject) jsonarray.get(i);
	    	    	HashMap<String, String> map = parseJson(jsonobj, result);
	    	    	map = parseJson(jsonobj, result);
	    	    	
	    	    	chunkObjects.add(map);
	    	    	
	    		}

	    		// should only be one entry if processing inbox
	    		
	    		HashMap<String, String> jsonRow = chunkObjects.get(0);
	    		
	    		// Only the first wrapper is read, as the existing comment expects one entry for
	    		// the inbox.
	    		JSONArray inboxItems = new JSONArray(jsonRow.get("response"));
	    		
	    		// repeat process
		    	
	        	ArrayList<HashMap<String, String>> chunkObjects2 = new ArrayList<HashMap<String, String>>();

	    		JSONObject jsonobj2 = new JSONObject();	    		
	    		
	    		for (int i = 0;i < inboxItems.length();i++){
	    			
	    			HashMap<String, String> result = new HashMap<String, String>();
	    	    	jsonobj2 = (JSONObject) inboxItems.get(i);
	    	    	HashMap<String, String> map = parseJson(jsonobj2, result);
	    	    	map = parseJson(jsonobj2, result);
	    	    	
	    	    	chunkObjects2.add(map);
	    	    	
	    		}
	    		
		    	SFAppData data = new SFAppData();
		    	data.processInbox(chunkObjects2);		    	
	    			    	

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			// When a push is pending, the flag is cleared, the view swaps to the inbox, and the
			// chain ends there; otherwise it continues with the bible step.
			if (SFApplication.getInstance().mHavePush){
			
				// swap to inbox
				SFApplication.getInstance().mHavePush = false;
				SFApplication.getInstance().currentSectionPosition = -1;
				SFSharedUIMethods.swapToViewWithTag("inbox", -1);
				
			} else{
		
				DownloadTask task = new DownloadTask(mCaller, true);
				task.getBible();
				
			}
			
		}
		
		/**
		 * Sends the collected bible ids when the bible flag is set, otherwise goes straight on to
		 * calendars.
		 */
		public void getBible(){
			
			if (mBibleChanged){
				
				try{
					// bibleIds belongs to the enclosing instance, filled by compareHash.
					JSONArray values2 = new JSONArray(bibleIds);
					Resources resources = SFApplication.getInstance().getResources();
					String sUrl = resources.getString(R.string.appserve_url) + "?action=getObjectGroup&i=YOUR_APP_ID&oid=" + values2.toString();
					URL url = new URL(sUrl);
					mNextAction = "addBibles";
					execute(url);
				} catch(Exception e){}
				
			} else{
				getCalendars();
			}
			
		}
		
		/**
		 * Compares the version labels of the first returned bible with those on the device, adding
		 * versions found only on the server and removing those found only on the device, then
		 * stores the bible's hash.
		 */
		private void addBibles(){
			
			SFAppData data = new SFAppData();
			
			try{
				
				JSONArray jsonarray = new JSONArray(mResult);
	    		
	    		JSONObject jsonObj = new JSONObject();
	    		
	    		// assumes only one object is returned at a time
	    		
	    		if (jsonarray.length() > 0){
	    			
	    			// Only the first object of the reply is used; an empty reply skips the whole
	    			// comparison.
	    			jsonObj = jsonarray.getJSONObject(0);
	    		
	    		
		    		// get an array of version labels from this bible's jsonObject. 
		    		JSONArray versions = (JSONArray) jsonObj.get("version");
		    			
		    		// primaryId is expected as a string and id as an Integer; another JSON type
		    		// makes the cast throw.
		    		Integer id = AiSTr.denullifyInt((String) jsonObj.get("primaryId"));
		    		Integer externalId = (Integer) jsonObj.get("id");
		    		
		    		// re-extract versions as strings
		    		
		    		
		    		String[] serverVersions = new String[versions.length()];
		    		for (int i = 0; i < versions.length(); i++){
		    			serverVersions[i] = (String) versions.get(i);
		    		}
		    		
		    		// get versions that are already on device
		    		String[] deviceVersions = data.getBibleVersionsOnDevice();
		    		
		    		// add to database for bible - only do those available on server but not on device
		    		// will not do downloading here


	    		    for (int i = 0; i < serverVersions.length; i++){
	    		    	// if that version is not already on the device
	    		        boolean notOnDevice = true;
	    		        // For example, server versions A and B against device versions B and C add
	    		        // A, keep B, and later remove C.
	    		        for (int j = 0;j < deviceVersions.length;j++){
	    		        	if (serverVersions[i].equals(deviceVersions[j])){
	    		        		notOnDevice = false;
	    		        		break;
	    		        	}
	    		        }
	    		    	if (notOnDevice){
	    		    		// Each version's details sit in the bible object under a key equal to
	    		    		// its label.
	    		    		JSONObject versionJson = (JSONObject) jsonObj.get(serverVersions[i]);
	    		    		// add the version data
	    		    		data.addBibleVersion(versionJson, serverVersions[i]);
	    		     	}
	    		    }
	    		    
	    		    // remove from database for bible - only do those NOT available on server but yes on device
	    		    
	    		    for (int i = 0; i < deviceVersions.length; i++){
	    		    	// if that version is still on the server
	    		        boolean onServer = false;
	    		        for (int j = 0;j < serverVersions.length;j++){
	    		        	if (deviceVersions[i].equals(serverVersions[j])){
	    		        		onServer = true;
	    		        		break;
	    		        	}
	    		        }
	    		    	if (!onServer){
	    		        	// Device versions missing from the server list are removed.
	    		        	data.removeBibleVersion(deviceVersions[i]);
	    		    		
	    		     	}
	    		    	
	    		    }
	    		    
	    		    
	    		    data.holyHash(id, externalId);

			    
	    		}
	    		    
	                
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Runs after both success and a JSON error, so calendars are always checked next.
			DownloadTask task = new DownloadTask(mCaller, true);
			task.getCalendars();
			
		}
		
		/**
		 * Sends the collected calendar ids when the calendar flag is set; otherwise the sync ends
		 * here.
		 */
		public void getCalendars(){
			
			if (mCalendarChanged){
				
				try{
					JSONArray values2 = new JSONArray(mCalendarIds);
					Resources resources = SFApplication.getInstance().getResources();
					String sUrl = resources.getString(R.string.appserve_url) + "?action=getObjectGroup&i=YOUR_APP_ID&oid=" + values2.toString();
					URL url = new URL(sUrl);
					mNextAction = "addCalendars";
					execute(url);
				} catch(Exception e){}
				
			} else{
				finishSync();
			}
			
		}
		
		private void addCalendars(){
			
			SFAppData data = new SFAppData();
			
			try{
				
				JSONArray jsonarray = new JSONArray(mResult);
	    		
	    		JSONObject jsonObj = new JSONObject();
	    		
	    		// Every returned calendar is added and hashed by its id and includedIn value.
	    		for (int i = 0;i < jsonarray.length();i++){
	    			
	    			jsonObj = jsonarray.getJSONObject(i);
	    		
		    		String parsedContent = (String) jsonObj.get("parsedcontent");
		    		String content = (String) jsonObj.get("content");
		    		Integer externalId = (Integer) jsonObj.get("id");
		    		String includedIn = (String) jsonObj.get("includedIn");
		    		
		    		data.addCalendar((String) jsonObj.get("calendarid"),includedIn,parsedContent,content);
		    		
		    		data.hashCalendar(externalId,includedIn);
		    		
	    		}
	    		
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Called after both success and a JSON error, so this step ends the sync either way.
			finishSync();
			
		}
			      

	 }
	
	
}
