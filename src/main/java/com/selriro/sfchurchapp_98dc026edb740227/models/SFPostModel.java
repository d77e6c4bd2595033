/*
 * Maps one post in the local database to public fields and back. A post is a section_content row,
 * whose content column holds the title, plus key/value rows in section_content_meta, linked to
 * sections through post_to_section. The constructor loads a row through refreshMembers, and
 * saveMembers writes the fields back, creating the row when mId is 0. Static helpers list the
 * posts of the section tagged "posts" in descending position_index, look one up by external id,
 * and rebuild that order from stored post dates. remove deletes the post, and saveHashValue stores
 * an MD5 of the synced fields in sync_objects.
 */
package com.selriro.sfchurchapp_98dc026edb740227.models;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFCustomDownload;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SFPostModel
{
	private AiDb        mDb;
	
	/**
	 * Primary key in section_content; 0 means the post is not stored yet, which makes saveMembers
	 * insert a new row.
	 */
	public int          mId;
	/**
	 * Kept in the content column of section_content, not in the meta table.
	 */
	public String       mTitle;
	public String       mContent;
	public String       mExcerpt;
	public String       mThumbnail;
	/**
	 * Display form of mPostDate, built in refreshMembers; saveMembers never writes it.
	 */
	public String       mShowDate;
	/**
	 * Seconds since the epoch, as refreshMembers multiplies it by 1000 for Date; saveMembers also
	 * copies it into position_index, which sets the list order.
	 */
	public int          mPostDate;
	public int          mExternalId;
	public String       mThumbnailOrigin;
	public String       mIncludedIn;
	
	public String       mCats;
	
	/**
	 * Matched against ondevice_sections.sf_tag to find the section that all post queries filter
	 * on.
	 */
	public String       mSfTag;
	
	public int          mWpId;
	
	public SFPostModel( int pId )
	{
		// Negative ids are clamped to 0, so they load nothing and are later treated as a new post.
		mId = pId < 0 ? 0 : pId;
		mSfTag = "posts";
		mDb = SFApplication.getInstance().getDb( );
		refreshMembers( );
	}
	
	public SFPostModel( )
	{
		this( 0 );
	}
	
	/**
	 * Resets every field to empty or 0 and then fills in what the database holds for mId; an id
	 * with no rows leaves the blank defaults.
	 */
	public void refreshMembers( )
	{
		mTitle = "";
		mContent = "";
		mExcerpt = "";
		mThumbnail = "";
		mPostDate = 0;
		mShowDate = "";
		mExternalId = 0;
		mThumbnailOrigin = "";
		mIncludedIn = "";
		mCats = "";
		mWpId = 0;
		
		if( mDb == null )
			mDb = SFApplication.getInstance( ).getDb( );
		
		// If several rows came back, the loop below would keep the last one's content as the
		// title.
		String[][] lRows = mDb.query( "SELECT     COALESCE( content, '' ) as content " + "FROM       section_content " + "WHERE      id = "
				+ mId );
		
		for( int i = 0; i < lRows.length; i++ )
		{
			mTitle = AiSTr.denullifyString( lRows[i][0] );
		}
		
		String[][] lMetaRows = mDb.query( "SELECT     meta_key, meta_value " + "FROM       section_content_meta " + "WHERE      section_content_id = "
				+ mId );
		
		// Each meta row sets one field by key; unknown keys are ignored, and a repeated key keeps
		// the later row's value.
		for( int i = 0; i < lMetaRows.length; i++ )
		{
			String lMetakey = AiSTr.denullifyString( lMetaRows[i][0] );
			String lMetavalue = AiSTr.denullifyString( lMetaRows[i][1] );
			
			if( lMetakey.equals( "thumbnail" ) )
			{
				SFConfig config = new SFConfig( );
				if( lMetavalue.length( ) > 0 )
					mThumbnail = lMetavalue;
				else
					mThumbnail = "";
				
			}
			else if( lMetakey.equals( "postdate" ) )
			{
				mPostDate = AiSTr.denullifyInt( lMetavalue );
				// The cast makes the multiplication happen in long; 1,000,000,000 seconds times
				// 1000 would overflow an int.
				Date lAuxDate = new Date( (long) mPostDate * 1000 );
				// Gives the full month name and day, then a newline, then the year, so the date
				// shows on two lines.
				SimpleDateFormat lFormatter = new SimpleDateFormat( "MMMM d\nyyyy" );
				mShowDate = lFormatter.format( lAuxDate );
			}
			else if( lMetakey.equals( "externalid" ) )
			{
				mExternalId = AiSTr.denullifyInt( lMetavalue );
			}
			else if( lMetakey.equals( "thumbnailorigin" ) )
			{
				mThumbnailOrigin = lMetavalue;
			}
			else if( lMetakey.equals( "content" ) )
			{
				
				mContent = lMetavalue;
				
				// The excerpt is the tag-stripped text cut to 100 characters; a stripped text of
				// 250 characters keeps only its first 100.
				if( SFUtil.stripHtml( lMetavalue ).length( ) > 100 )
					mExcerpt = SFUtil.stripHtml( lMetavalue ).toString( ).substring( 0, 100 );
				else
					mExcerpt = SFUtil.stripHtml( lMetavalue ).toString( );
			}
			else if( lMetakey.equals( "includedIn" ) )
			{
				mIncludedIn = lMetavalue;
				
			}
			else if( lMetakey.equals( "cats" ) )
			{
				mCats = lMetavalue;
				
			}
			else if( lMetakey.equals( "wpid" ) )
			{
				mWpId = AiSTr.denullifyInt( lMetavalue );
				
			}
		}
	}
	
	/**
	 * Builds one fully loaded model per id, in the order given by getAllIds, so it runs two
	 * queries per post.
	 */
	public static SFPostModel[] getAll( )
	{
		
		Integer[] lIds = getAllIds( );
		SFPostModel[] lPosts = new SFPostModel[lIds.length];
		for( int ii = 0; ii < lIds.length; ii++ )
		{
			lPosts[ii] = new SFPostModel( lIds[ii] );
		}
		return lPosts;
	}
	
	public static Integer[] getAllIds( )
	{
		// A throwaway model supplies the "posts" tag, and building it runs refreshMembers for id
		// 0; rows come out highest position_index first.
		String[][] lRows = SFApplication.getInstance( ).getDb( ).query( "SELECT     id " + "FROM       section_content " + "WHERE      ondevice_section_id = "
				+ "\t\t\t(SELECT id FROM ondevice_sections WHERE sf_tag = '" + new SFPostModel( ).mSfTag + "') AND "
				+ "\t\t\tparent_id = 0 ORDER BY\tposition_index DESC" );
		
		Integer[] lId = new Integer[lRows.length];
		for( int ii = 0; ii < lRows.length; ii++ )
		{
			lId[ii] = AiSTr.denullifyInt( lRows[ii][0] );
		}
		
		return lId;
	}
	
	public static SFPostModel objectFromExternalId( int pExternalId )
	{
		// Stays as a blank model with mId 0 if no post has this external id; if several match, the
		// last row wins.
		SFPostModel lModel = new SFPostModel( 0 );
		
		String[][] lRows = SFApplication.getInstance( ).getDb( ).query( "SELECT     section_content.id AS id " + "FROM       section_content, section_content_meta " + "WHERE      section_content.ondevice_section_id = "
				+ "\t\t\t\t(SELECT id FROM ondevice_sections WHERE sf_tag = '" + lModel.mSfTag + "') AND " + "\t\t\tsection_content.parent_id = 0 AND"
				+ " \t\t\tsection_content_meta.section_content_id = section_content.id AND " + "\t\t\tsection_content_meta.meta_key = 'externalid' AND "
				+ "\t\t\tsection_content_meta.meta_value = " + pExternalId );
		
		for( int ii = 0; ii < lRows.length; ii++ )
		{
			int lId = AiSTr.denullifyInt( lRows[ii][0] );
			lModel = new SFPostModel( lId );
		}
		
		return lModel;
	}
	
	/**
	 * The meta table is only updated with UPDATE, so a new post first gets one empty row per key;
	 * without those rows the updates would change nothing.
	 */
	public void saveMembers( boolean pDownloadImage )
	{
		boolean lNew = false;
		
		if( mId == 0 )
		{
			// insertBlank returns the new row's id, and the new id is stored in mId so that every
			// later query targets the new row.
			mId = mDb.insertBlank( "section_content", "id" );
			lNew = true;
		}
		
		String lQuery = "UPDATE\t\tsection_content SET\t\t" + "content = '" + AiSTr.dbEscape( mTitle ) + "', " + "\tposition_index = " + mPostDate + ", "
				+ "\t\t\tondevice_section_id = \t\t\t\t( SELECT id FROM ondevice_sections WHERE sf_tag = 'posts' ) WHERE\t\tid = " + mId;
		mDb.noReturnQuery( lQuery );
		
		String[] lMetakeys =
		{ "postdate", "content", "thumbnail", "thumbnailorigin", "externalid", "includedIn", "cats", "wpid" };
		
		if( lNew )
		{
			for( int i = 0; i < lMetakeys.length; i++ )
			{
				String lQuery2 = "INSERT INTO\tsection_content_meta " + "\t\t\t\t( section_content_id, meta_key, meta_value ) VALUES" + "\t\t\t( "
						+ mId + ", '" + lMetakeys[i] + "', '' )";
				mDb.noReturnQuery( lQuery2 );
			}
		}
		
		Map<String, String> hm = new HashMap<String, String>( );
		hm.put( "postdate", String.valueOf(mPostDate));
		hm.put( "content", mContent );
		hm.put( "thumbnail", mThumbnail );
		hm.put( "thumbnailorigin", mThumbnailOrigin );
		hm.put( "externalid", String.valueOf(mExternalId));
		hm.put( "includedIn", mIncludedIn );
		hm.put( "cats", mCats );
		hm.put( "wpid", Integer.toString( mWpId ));
		
		// HashMap order is unspecified, but each UPDATE touches only its own key, so the order
		// does not matter.
		for( Map.Entry<String, String> entry : hm.entrySet( ) )
		{
			String lQuery3 = "UPDATE\t\tsection_content_meta SET\t\t" + "meta_value = '"
					+ AiSTr.dbEscape( AiSTr.denullifyString( entry.getValue( ) ) ) + "' " + "WHERE\t\tsection_content_id = " + mId + " AND "
					+ "\t\t\tmeta_key = '" + entry.getKey( ) + "' ";
			mDb.noReturnQuery( lQuery3 );
		}
		
		// Replaces the thumbnail meta just written with the file name returned for
		// mThumbnailOrigin, or with an empty string if the download throws; the mThumbnail field
		// itself is left unchanged.
		if( pDownloadImage )
		{
			SFCustomDownload lDown = new SFCustomDownload( );
			String lFilename = "";
			try
			{
				lFilename = lDown.downloadFile( mThumbnailOrigin );
			}
			catch( Exception ex )
			{
				lFilename = "";
			}
			
			String lQueryTh = "UPDATE\t\tsection_content_meta SET\t\t" + "meta_value = '" + lFilename + "' " + "WHERE\t\tsection_content_id = " + mId
					+ " AND " + "\t\t\tmeta_key = 'thumbnail' ";
			mDb.noReturnQuery( lQueryTh );
		}
		
		// Section links are rebuilt from scratch, so sections removed from mIncludedIn lose their
		// link.
		String lQuery4 = " DELETE FROM post_to_section  WHERE post_section_content_id = " + mId;
		mDb.noReturnQuery( lQuery4 );
		
		Integer[] lCats = SFApplication.getInstance( ).parseIncludedIn( mIncludedIn );
		
		for( int i = 0; i < lCats.length; i++ )
		{
			// The subquery turns each external section id into the local ondevice_sections id.
			String lQueryCats = " INSERT INTO post_to_section  ( post_section_content_id, ondevice_section_id )  VALUES ( " + mId
					+ ", (SELECT id FROM ondevice_sections WHERE external_id = " + lCats[i] + ") )";
			mDb.noReturnQuery( lQueryCats );
			
		}
	}
	
	/**
	 * Sets every post's position_index to its stored postdate meta, or 0 if it has none, then
	 * reloads each post through getAll.
	 */
	public static void setOrder( )
	{
		AiDb lDb = SFApplication.getInstance( ).getDb( );
		SFPostModel[] lAll = getAll( );
		
		for( int i = 0; i < lAll.length; i++ )
		{
			SFPostModel lPost = lAll[i];
			
			String[][] lMetaRows = lDb.query( "SELECT     meta_value " + "FROM       section_content_meta " + "WHERE      section_content_id = "
					+ lPost.mId + " AND " + "\t\t\tmeta_key = 'postdate'" );
			
			int lPostDate = 0;
			
			for( int j = 0; j < lMetaRows.length; j++ )
			{
				lPostDate = AiSTr.denullifyInt( lMetaRows[j][0] );
			}
			
			String lQuery2 = "UPDATE\t\tsection_content SET\t\t" + "position_index = " + lPostDate + " " + "WHERE\t\tid = " + lPost.mId;
			lDb.noReturnQuery( lQuery2 );
		}
	}
	
	/**
	 * Deletes the thumbnail file under the custom asset path, then the meta rows, the content row
	 * and the section links.
	 */
	public void remove( )
	{
		SFConfig lConfig = new SFConfig( );
		if( mThumbnail.length( ) > 0 )
		{
			String lPath = lConfig.mCustomAssetPath + mThumbnail;
			File lImageFile = new File( lPath );
			lImageFile.delete( );
		}
		
		String lQuery = "DELETE FROM\tsection_content_meta " + "WHERE\t\t\tsection_content_id = " + mId;
		mDb.noReturnQuery( lQuery );
		
		String lQuery2 = "DELETE FROM\tsection_content " + "WHERE\t\t\tid = " + mId;
		mDb.noReturnQuery( lQuery2 );
		
		String lQuery3 = "DELETE FROM\tpost_to_section WHERE\t\t\tpost_section_content_id = " + mId;
		mDb.noReturnQuery( lQuery3 );
	}
	
	public void saveHashValue( )
	{
		SFAppData lData = new SFAppData( );
		String lHashValue = calculateHashValue( );
		
		/*** delete possibly pre-existing record ***/
		String lQueryHash1 = "DELETE FROM sync_objects WHERE sync_object_id = " + mExternalId;
		mDb.noReturnQuery( lQueryHash1 );
		
		/*** create record ***/
		String lQueryHash2 = "INSERT INTO sync_objects " + "( sync_object_id, hash_value, object_type ) " + "VALUES " + "( " + mExternalId + ", '"
				+ lHashValue + "', 'post' )";
		mDb.noReturnQuery( lQueryHash2 );
		
		lData.hashImage( mExternalId );
	}
	
	/**
	 * Only the title, trimmed content, post date, thumbnail origin and mIncludedIn feed the hash;
	 * trimming means whitespace at the ends of the content does not change it.
	 */
	public String calculateHashValue( )
	{
		String lContent = mContent.trim( );
		String lHashString = mTitle + lContent + mPostDate + mThumbnailOrigin + mIncludedIn;
		
		return SFUtil.md5( lHashString );
	}
}
