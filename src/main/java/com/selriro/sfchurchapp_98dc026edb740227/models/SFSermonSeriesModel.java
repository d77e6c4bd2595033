/*
 * Maps one sermon series (a playlist) in the local database to public fields and back. It uses the
 * same section_content row and key/value meta layout as posts, under the section tagged "sermons".
 * Sermons are attached to a series through sermon_to_playlist, and series are attached to sections
 * through playlist_to_section. refreshMembers loads a row and derives a display title, and
 * saveMembers writes the fields back and rebuilds the section links. Static helpers list all
 * series, look one up by external id, or pick the series that match a preacher and title. remove
 * deletes the series, and saveHashValue records a 'playlist' hash in sync_objects.
 */
package com.selriro.sfchurchapp_98dc026edb740227.models;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFCustomDownload;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SFSermonSeriesModel
{
	private AiDb         mDb;
	
	/**
	 * Primary key in section_content; 0 means not stored yet, and saveMembers then inserts a row.
	 */
	public int          mId;
	public int          mExternalId;
	public String       mThumbnail;
	public String       mThumbnailOrigin;
	public String       mDescription;
	public String       mTitle;
	public String       mPreacher;
	/**
	 * Title used for display: mTitle, or a localized "all sermons" text when the series has no
	 * title.
	 */
	public String       mShowSeriesTitle;
	/**
	 * Read from and written to the "includedIn" meta key; parsed into section external ids when
	 * saving.
	 */
	public String 		mSermonsIncludedIn;
	
	public String       mSfTag;
	
	public SFSermonSeriesModel( int pId )
	{
		// Negative ids are clamped to 0, which loads nothing and marks the series as new.
		mId = pId < 0 ? 0 : pId;
		mSfTag = "sermons";
		mDb = SFApplication.getInstance( ).getDb( );
		refreshMembers( );
	}
	
	public SFSermonSeriesModel( )
	{
		this( 0 );
	}
	
	/**
	 * Resets every field and reloads it for mId; the content row gives the title and each meta key
	 * sets one field, with unknown keys ignored.
	 */
	public void refreshMembers( )
	{
		mTitle = "";
		mPreacher = "";
		mThumbnail = "";
		mDescription = "";
		mExternalId = 0;
		mThumbnailOrigin = "";
		mShowSeriesTitle = "";
		mSermonsIncludedIn = "";
		
		if( mDb == null )
			mDb = SFApplication.getInstance( ).getDb( );
		
		String[][] lRows = mDb.query( "SELECT     COALESCE( content, '' ) as content " + "FROM       section_content " + "WHERE      id = "
				+ mId );
		
		for( int i = 0; i < lRows.length; i++ )
		{
			mTitle = AiSTr.denullifyString( lRows[i][0] );
		}
		
		String[][] lMetaRows = mDb.query( "SELECT     meta_key, meta_value " + "FROM       section_content_meta " + "WHERE      section_content_id = "
				+ mId );
		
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
			else if( lMetakey.equals( "preacher" ) )
			{
				mPreacher = lMetavalue;
			}
			else if( lMetakey.equals( "description" ) )
			{
				mDescription = lMetavalue;
			}
			else if( lMetakey.equals( "externalid" ) )
			{
				mExternalId = AiSTr.denullifyInt( lMetavalue );
			}
			else if( lMetakey.equals( "thumbnailorigin" ) )
			{
				mThumbnailOrigin = lMetavalue;
			}
			else if( lMetakey.equals( "includedIn" ) )
			{
				mSermonsIncludedIn = lMetavalue;
			}
		}
		
		// Must run after the meta loop, since the fallback depends on mPreacher. With an empty
		// title and preacher "X", the display title is the all_sermons_by string, a space and "X";
		// with no preacher it is just all_sermons.
		mShowSeriesTitle = mTitle;
		if( mTitle.length( ) < 1 )
		{
			SFApplication lApp = SFApplication.getInstance( );
			
			if( mPreacher.length( ) > 0 )
				mShowSeriesTitle = lApp.getString(R.string.all_sermons_by) + " " + mPreacher;
			else
				mShowSeriesTitle = lApp.getString(R.string.all_sermons);
		}
	}
	
	public static SFSermonSeriesModel[] getAll( )
	{
		
		Integer[] lIds = getAllIds( );
		SFSermonSeriesModel[] lSeries = new SFSermonSeriesModel[lIds.length];
		for( int ii = 0; ii < lIds.length; ii++ )
		{
			lSeries[ii] = new SFSermonSeriesModel( lIds[ii] );
		}
		return lSeries;
	}
	
	public static Integer[] getAllIds( )
	{
		// A throwaway model supplies the "sermons" tag and runs refreshMembers for id 0; series
		// come out highest position_index first.
		String[][] lRows = SFApplication.getInstance( ).getDb( ).query( "SELECT     id " + "FROM       section_content " + "WHERE      ondevice_section_id = "
				+ "\t\t\t(SELECT id FROM ondevice_sections WHERE sf_tag = '" + new SFSermonSeriesModel( ).mSfTag + "') AND "
				+ "\t\t\tparent_id = 0 ORDER BY\tposition_index DESC" );
		
		Integer[] lId = new Integer[lRows.length];
		for( int ii = 0; ii < lRows.length; ii++ )
		{
			lId[ii] = AiSTr.denullifyInt( lRows[ii][0] );
		}
		
		return lId;
	}
	
	/**
	 * Looks up sermon ids linked to this series in sermon_to_playlist, loads each one, and keeps
	 * only those whose mIsVisible is true, in descending position_index.
	 */
	public SFSermonModel[] sermonsForSeries( )
	{
		String lQuery = " SELECT     id  FROM       section_content " + " WHERE      id IN "
				+ "\t(SELECT sermon_section_content_id FROM sermon_to_playlist WHERE playlist_section_content_id = " + mId + ") "
				+ " ORDER BY\tposition_index DESC ";
		
		String[][] lRows = mDb.query( lQuery );
		
		SFSermonModel[] lSermons = new SFSermonModel[lRows.length];
		int lVisible = 0;
		
		for( int i = 0; i < lRows.length; i++ )
		{
			int lId = AiSTr.denullifyInt( lRows[i][0] );
			SFSermonModel lSermon = new SFSermonModel( lId );
			
			if (lSermon.mIsVisible)
			{
				// Visible sermons are packed at the front; with 5 rows of which 3 are visible, the
				// copy below returns an array of length 3.
				lSermons[lVisible] = lSermon;
				lVisible++;
			}
		}
		
		return Arrays.copyOfRange( lSermons, 0, lVisible );
	}
	
	public static SFSermonSeriesModel objectFromExternalId( int pExternalId )
	{
		// Stays a blank model with mId 0 if nothing matches; if several rows match, the last one
		// wins.
		SFSermonSeriesModel lModel = new SFSermonSeriesModel( 0 );
		
		String[][] lRows = SFApplication.getInstance( ).getDb( ).query( "SELECT     section_content.id AS id " + "FROM       section_content, section_content_meta " + "WHERE      section_content.ondevice_section_id = "
				+ "\t\t\t\t(SELECT id FROM ondevice_sections WHERE sf_tag = '" + lModel.mSfTag + "') AND " + "\t\t\tsection_content.parent_id = 0 AND"
				+ " \t\t\tsection_content_meta.section_content_id = section_content.id AND " + "\t\t\tsection_content_meta.meta_key = 'externalid' AND "
				+ "\t\t\tsection_content_meta.meta_value = " + pExternalId );
		
		for( int ii = 0; ii < lRows.length; ii++ )
		{
			int lId = AiSTr.denullifyInt( lRows[ii][0] );
			lModel = new SFSermonSeriesModel( lId );
		}
		
		return lModel;
	}
	
	/**
	 * position_index is set to SFUtil.currentTimestamp on every save, so the most recently saved
	 * series sorts first in getAll.
	 */
	public void saveMembers( boolean pDownloadImage )
	{
		boolean lNew = false;
		
		if( mId == 0 )
		{
			mId = mDb.insertBlank( "section_content", "id" );
			lNew = true;
		}
		
		String lQuery = "UPDATE\t\tsection_content  SET\t\t" + "content = '" + AiSTr.dbEscape( mTitle ) + "', " + "\tposition_index = "
				+ SFUtil.currentTimestamp( ) + ", " + "\t\t\tondevice_section_id = \t\t\t\t( SELECT id FROM ondevice_sections WHERE sf_tag = 'sermons' ) " + " WHERE\t\tid = "
				+ mId;
		mDb.noReturnQuery( lQuery );
		
		String[] lMetakeys =
		{ "preacher", "thumbnail", "thumbnailorigin", "externalid", "includedIn" };
		
		// New series get an empty meta row per key, because the values below are written only with
		// UPDATE.
		if( lNew )
		{
			for( int i = 0; i < lMetakeys.length; i++ )
			{
				String lQuery2 = "INSERT INTO\tsection_content_meta " + "\t\t\t\t( section_content_id, meta_key, meta_value ) VALUES" + "\t\t\t( "
						+ mId + ", '" + lMetakeys[i] + "', '' )";
				mDb.noReturnQuery( lQuery2 );
			}
			
			String lQuery3 = "UPDATE\t\t\tsection_content  SET\t" + "position_index = " + SFUtil.currentTimestamp( ) + " " + " WHERE\t" + "id = " + mId;
			mDb.noReturnQuery( lQuery3 );
		}
		
		Map<String, String> hm = new HashMap<String, String>( );
		hm.put( "preacher", mPreacher );
		hm.put( "thumbnail", mThumbnail );
		hm.put( "thumbnailorigin", mThumbnailOrigin );
		hm.put( "externalid", String.valueOf(mExternalId) );
		hm.put( "includedIn", mSermonsIncludedIn );
		
		for( Map.Entry<String, String> entry : hm.entrySet( ) )
		{
			String lQuery4 = "UPDATE\t\tsection_content_meta SET\t\t" + "meta_value = '" + AiSTr.dbEscape( entry.getValue( ) ) + "' " + "WHERE\t\tsection_content_id = " + mId
					+ " AND " + "\t\t\tmeta_key = '" + entry.getKey( ) + "' ";
			mDb.noReturnQuery( lQuery4 );
		}
		
		// Overwrites the thumbnail meta with the name returned for mThumbnailOrigin, or with an
		// empty string if the download throws; the mThumbnail field stays as it was.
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
		
		// Section links are deleted and re-inserted from mSermonsIncludedIn, so the stored links
		// always equal the parsed list.
		String lQuery5 = " DELETE FROM playlist_to_section  WHERE playlist_section_content_id = " + mId;
		mDb.noReturnQuery( lQuery5 );
		
		Integer[] lCats = SFApplication.getInstance( ).parseIncludedIn( mSermonsIncludedIn );
		
		for( int i = 0; i < lCats.length; i++ )
		{
			String lQueryCats = " INSERT INTO playlist_to_section  ( playlist_section_content_id, ondevice_section_id )  VALUES ( " + mId
					+ ", (SELECT id FROM ondevice_sections WHERE external_id = " + lCats[i] + "))";
			mDb.noReturnQuery( lQueryCats );
			
		}
	}
	
	/**
	 * Both arguments must be non-null, since they are lowercased. A series with no preacher and no
	 * title matches anything. One with both must match both, ignoring case. One with only a
	 * preacher or only a title must match that one field. For example, a series with preacher "X"
	 * and no title matches ("x", anything).
	 */
	public static Integer[] seriesIdsFromPreacherAndSeries( String pPreacher, String pTitle )
	{
		SFSermonSeriesModel[] lAll = getAll( );
		Integer[] lResultsPre = new Integer[lAll.length];
		int lCount = 0;
		
		for( int i = 0; i < lAll.length; i++ )
		{
			SFSermonSeriesModel lModel = lAll[i];
			
			if( lModel.mPreacher.length( ) < 1 && lModel.mTitle.length( ) < 1 )
			{
				lResultsPre[lCount] = lModel.mId;
				lCount++;
			}
			else
			{
				boolean lAuthorEquals = lModel.mPreacher.toLowerCase( ).equals( pPreacher.toLowerCase( ) );
				boolean lSeriesEquals = lModel.mTitle.toLowerCase( ).equals( pTitle.toLowerCase( ) );
				
				if( lModel.mPreacher.length( ) > 0 && lModel.mTitle.length( ) > 0 )
				{
					if( lAuthorEquals && lSeriesEquals )
					{
						lResultsPre[lCount] = lModel.mId;
						lCount++;
					}
				}
				else if( lModel.mPreacher.length( ) > 0 && lAuthorEquals )
				{
					lResultsPre[lCount] = lModel.mId;
					lCount++;
				}
				else if( lModel.mTitle.length( ) > 0 && lSeriesEquals )
				{
					lResultsPre[lCount] = lModel.mId;
					lCount++;
				}
			}
		}
		
		// Copies the first lCount matches into an exact-size array, keeping the order of getAll.
		Integer[] lResults = new Integer[lCount];
		for( int i = 0; i < lCount; i++ )
		{
			lResults[i] = lResultsPre[i];
		}
		
		return lResults;
	}
	
	/**
	 * Removes the thumbnail file and the sermon links to this series, then its meta, its content
	 * row and its section links; the sermon rows themselves are not deleted here.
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
		
		String lQuery = "DELETE FROM sermon_to_playlist  WHERE playlist_section_content_id = " + mId;
		mDb.noReturnQuery( lQuery );
		
		String lQuery2 = "DELETE FROM\tsection_content_meta " + "WHERE\t\t\tsection_content_id = " + mId;
		mDb.noReturnQuery( lQuery2 );
		
		String lQuery3 = "DELETE FROM\tsection_content " + "WHERE\t\t\tid = " + mId;
		mDb.noReturnQuery( lQuery3 );
		
		String lQuery5 = "DELETE FROM playlist_to_section  WHERE playlist_section_content_id = " + mId;
		mDb.noReturnQuery( lQuery5 );
	}
	
	public void saveHashValue( )
	{
		SFAppData lData = new SFAppData( );
		String lHashValue = calculateHashValue( );
		
		/*** delete possibly pre-existing record ***/
		String lQueryHash1 = "DELETE FROM sync_objects  WHERE sync_object_id = " + mExternalId + " AND object_type = 'playlist'";
		mDb.noReturnQuery( lQueryHash1 );
		
		/*** create record ***/
		String lQueryHash2 = "INSERT INTO sync_objects " + "( sync_object_id, hash_value, object_type ) " + "VALUES " + "( " + mExternalId + ", '"
				+ lHashValue + "', 'playlist' )";
		mDb.noReturnQuery( lQueryHash2 );
		
		lData.hashImage( mExternalId );
	}
	
	/**
	 * The hash covers the title, preacher, thumbnail origin and the included-in list only, so
	 * edits to other fields leave it unchanged.
	 */
	public String calculateHashValue( )
	{
		String lHashString = mTitle + mPreacher + mThumbnailOrigin + mSermonsIncludedIn;
		
		return SFUtil.md5( lHashString );
	}
}
