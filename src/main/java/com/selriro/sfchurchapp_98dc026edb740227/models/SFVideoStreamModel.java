/*
 * Holds one video stream entry read from a JSON object as strings, along with a caller-supplied
 * source label. The constructor passes the object to refreshMembers, which does all the reading.
 */
package com.selriro.sfchurchapp_98dc026edb740227.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SFVideoStreamModel
{
	public String        mTopId = "";
	public String        mTitle = "";
	public String        mDescription = "";
	public String        mImageURL = "";
	public String        mPosition = "";
	public String        mResourceId = "";
	public String        mId = "";
	public String        mTimestamp = "";
	public String        mType = "";
	public String        mContentType = "";
	public String        mContent = "";
	public String        mSource = "";
	
	/**
	 * Constructor to create a SFVideoStreamModel object from a JSONObject.
	 * @param pStream a JSONObject holding the values to model
	 * @param pSource a String value to say what source the object came from
	 */
	public SFVideoStreamModel( JSONObject pStream, String pSource )
	{
		refreshMembers( pStream, pSource );
	}
	
	/**
	 * Clears every field and reads the keys in a fixed order; JSONObject.get throws on a missing
	 * key, so fields read before that key keep their values and the rest stay empty. The exception
	 * is printed, not rethrown. mSource is set before the try block, so it is filled in even when
	 * reading fails.
	 */
	public void refreshMembers( JSONObject pVideoStream, String pSource )
	{
		mTitle = "";
		mTopId = "";
		mTitle = "";
		mDescription = "";
		mImageURL = "";
		mPosition = "";
		mResourceId = "";
		mId = "";
		mTimestamp = "";
		mType = "";
		mContentType = "";
		mContent = "";
		mSource = pSource;
		try
		{
			// toString turns number values into their decimal text, and a JSON null into "null".
			mTopId = pVideoStream.get("topId").toString();
			mTitle = pVideoStream.get("title").toString();
			mDescription = pVideoStream.get("description").toString();
			mImageURL = pVideoStream.get("image").toString();
			mPosition = pVideoStream.get("position").toString();
			mResourceId = pVideoStream.get("resourceId").toString();
			mId = pVideoStream.get("id").toString();
			mTimestamp = pVideoStream.get("timestamp").toString();
			mType = pVideoStream.get("type").toString();
			mContentType = pVideoStream.get("contentType").toString();
			mContent = pVideoStream.get("content").toString();
		}
		catch( JSONException e )
		{
			e.printStackTrace( );
		}
	}
	
}
