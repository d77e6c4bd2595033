package com.selriro.sfchurchapp_98dc026edb740227.models;

import android.text.Html;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sermon row in section_content under the "sermons" tag (parent_id != 0, which tells it apart
 * from a series), server fields and local download/playback state in section_content_meta, and
 * its series through sermon_to_playlist.
 */
public class SFSermonModel
{
	private AiDb        mDb;
	
	public int          mId;
	public int          mExternalId;
	public String       mTitle;
	public String       mDescription;
	public int          mSermonDate;
	public String       mSeriesTitle;
	public String       mPreacher;
	public String       mAudioUrl;
	public String       mNotesUrl;
	public String       mVideoUrl;
	public boolean      mIsDownloadable;
	public boolean      mIsVisible;
	
	public String       mAudioLocation;
	public int          mAudioDownloadProgress;
	public int          mAudioDownloadDate;
	public String       mNotesLocation;
	public int          mNotesDownloadDate;
	public int          mCurrentAudioProgress;
	
	public SFSermonSeriesModel mSeries;
	
	public SFSermonModel( int pId )
	{
		// A negative id is treated as 0, which matches no row: all fields keep their defaults, and
		// saveMembers inserts a new row.
		mId = pId < 0 ? 0 : pId;
		mDb = SFApplication.getInstance( ).getDb( );
		refreshMembers( );
		
		// The first linked series, else the series kept in parent_id; id 0 gives the empty series.
		String[][] lRows = mDb.query( "SELECT COALESCE( (SELECT playlist_section_content_id FROM sermon_to_playlist WHERE sermon_section_content_id = ?1 LIMIT 1), parent_id ) "
				+ "FROM section_content WHERE id = ?1", new String[] { String.valueOf( mId ) } );
		int lSeriesId = 0;
		for( int i = 0; i < lRows.length; i++ )
		{
			lSeriesId = AiSTr.denullifyInt( lRows[i][0] );
		}
		mSeries = new SFSermonSeriesModel( lSeriesId );
	}
	
	/**
	 * The caller chooses the series; 0 gives the empty series and skips the link lookup.
	 */
	public SFSermonModel( int pId, int pPlaylistId )
	{
		mId = pId < 0 ? 0 : pId;
		mDb = SFApplication.getInstance( ).getDb( );
		refreshMembers( );
		mSeries = new SFSermonSeriesModel( pPlaylistId );
	}
	
	/**
	 * Resets every field first (strings to "", never null), then reads the title and the meta
	 * rows; mSeries is kept.
	 */
	public void refreshMembers( )
	{
		mTitle = "";
		mDescription = "";
		mSermonDate = 0;
		mSeriesTitle = "";
		mPreacher = "";
		mAudioUrl = "";
		mNotesUrl = "";
		mVideoUrl = "";
		mIsDownloadable = false;
		// mIsVisible is not stored, so it is always true after a refresh.
		mIsVisible = true;
		mExternalId = 0;
		mAudioLocation = "";
		mAudioDownloadProgress = 0;
		mAudioDownloadDate = 0;
		mNotesLocation = "";
		mNotesDownloadDate = 0;
		mCurrentAudioProgress = 0;
		
		String[] lArgs = { String.valueOf( mId ) };
		// COALESCE turns a null title into "".
		String[][] lRows = mDb.query( "SELECT COALESCE( content, '' ) FROM section_content WHERE id = ?", lArgs );
		
		for( int i = 0; i < lRows.length; i++ )
		{
			mTitle = AiSTr.denullifyString( lRows[i][0] );
		}
		
		String[][] lMetaRows = mDb.query( "SELECT meta_key, meta_value FROM section_content_meta WHERE section_content_id = ?", lArgs );
		
		for( int i = 0; i < lMetaRows.length; i++ )
		{
			String lMetakey = AiSTr.denullifyString( lMetaRows[i][0] );
			String lMetavalue = AiSTr.denullifyString( lMetaRows[i][1] );
			
			if( lMetakey.equals( "description" ) )
				mDescription = lMetavalue;
			else if( lMetakey.equals( "sermondate" ) )
				mSermonDate = AiSTr.denullifyInt( lMetavalue );
			else if( lMetakey.equals( "seriestitle" ) )
				mSeriesTitle = lMetavalue;
			else if( lMetakey.equals( "preacher" ) )
				mPreacher = lMetavalue;
			else if( lMetakey.equals( "audiourl" ) )
				mAudioUrl = lMetavalue;
			else if( lMetakey.equals( "notesurl" ) )
				mNotesUrl = lMetavalue;
			else if( lMetakey.equals( "videourl" ) )
				mVideoUrl = lMetavalue;
			else if( lMetakey.equals( "isdownloadable" ) )
				mIsDownloadable = lMetavalue.equals( "1" ) || lMetavalue.equals( "true" );
			else if( lMetakey.equals( "externalid" ) )
				mExternalId = AiSTr.denullifyInt( lMetavalue );
			else if( lMetakey.equals( "audiolocation" ) )
				mAudioLocation = lMetavalue;
			else if( lMetakey.equals( "audiodownloadprogress" ) )
				mAudioDownloadProgress = AiSTr.denullifyInt( lMetavalue );
			else if( lMetakey.equals( "audiodownloaddate" ) )
				mAudioDownloadDate = AiSTr.denullifyInt( lMetavalue );
			else if( lMetakey.equals( "noteslocation" ) )
				mNotesLocation = lMetavalue;
			else if( lMetakey.equals( "notesdownloaddate" ) )
				mNotesDownloadDate = AiSTr.denullifyInt( lMetavalue );
			else if( lMetakey.equals( "audioprogress" ) )
				mCurrentAudioProgress = AiSTr.denullifyInt( lMetavalue );
		}
	}
	
	/**
	 * Ids of the sermon rows (parent_id != 0 in the sermons section) carrying this external id.
	 */
	private static Integer[] idsFromExternalId( int pExternalId )
	{
		// The external id is matched as text against meta_value, which saveMembers always writes
		// with String.valueOf.
		String[][] lRows = SFApplication.getInstance( ).getDb( ).query( "SELECT section_content.id FROM section_content, section_content_meta "
				+ "WHERE section_content.ondevice_section_id = (SELECT id FROM ondevice_sections WHERE sf_tag = 'sermons') AND section_content.parent_id != 0 AND "
				+ "section_content_meta.section_content_id = section_content.id AND section_content_meta.meta_key = 'externalid' AND section_content_meta.meta_value = ?",
				new String[] { String.valueOf( pExternalId ) } );
		
		Integer[] lIds = new Integer[lRows.length];
		for( int i = 0; i < lRows.length; i++ )
		{
			lIds[i] = AiSTr.denullifyInt( lRows[i][0] );
		}
		return lIds;
	}
	
	/**
	 * Writes the row and every meta key; keys missing from the row (the local-state keys of
	 * prebaked sermons) are inserted. parent_id takes mSeries' id, or -1 without a series, so a
	 * sermon is never taken for a series.
	 */
	public void saveMembers( )
	{
		if( mId == 0 )
		{
			// A new sermon first gets a blank row, so the UPDATE below and the meta rows have an
			// id to use.
			mId = mDb.insertBlank( "section_content", "id" );
		}
		
		// position_index takes the sermon date, the same value setOrder recomputes.
		mDb.noReturnQuery( "UPDATE section_content SET content = ?, position_index = ?, parent_id = ?, "
				+ "ondevice_section_id = (SELECT id FROM ondevice_sections WHERE sf_tag = 'sermons') WHERE id = ?",
				new Object[] { mTitle, mSermonDate, mSeries.mId > 0 ? mSeries.mId : -1, mId } );
		
		HashMap<String, String> hm = new HashMap<String, String>( );
		hm.put( "description", mDescription );
		hm.put( "sermondate", String.valueOf( mSermonDate ) );
		hm.put( "seriestitle", mSeriesTitle );
		hm.put( "preacher", mPreacher );
		hm.put( "audiourl", mAudioUrl );
		hm.put( "notesurl", mNotesUrl );
		hm.put( "videourl", mVideoUrl );
		hm.put( "isdownloadable", mIsDownloadable ? "1" : "0" );
		hm.put( "externalid", String.valueOf( mExternalId ) );
		hm.put( "audiolocation", mAudioLocation );
		hm.put( "audiodownloadprogress", String.valueOf( mAudioDownloadProgress ) );
		hm.put( "audiodownloaddate", String.valueOf( mAudioDownloadDate ) );
		hm.put( "noteslocation", mNotesLocation );
		hm.put( "notesdownloaddate", String.valueOf( mNotesDownloadDate ) );
		hm.put( "audioprogress", String.valueOf( mCurrentAudioProgress ) );
		
		new SFAppData( ).saveOrUpdateSectionContentMeta( hm, mId );
	}
	
	private void saveMeta( String pKey, String pValue )
	{
		HashMap<String, String> hm = new HashMap<String, String>( );
		hm.put( pKey, pValue );
		new SFAppData( ).saveOrUpdateSectionContentMeta( hm, mId );
	}
	
	public void saveAudioPlayProgress( int pSeconds )
	{
		mCurrentAudioProgress = pSeconds;
		// Completion of a sermon passes 0 here, so playback starts again from the beginning next
		// time.
		saveMeta( "audioprogress", String.valueOf( pSeconds ) );
	}
	
	/**
	 * Stamps this sermon as the last one started, so getDownloadedSermons(true) lists it first.
	 */
	public void setNowPlaying( )
	{
		// The largest stamp is the latest sermon started; getDownloadedSermons sorts on it
		// numerically.
		saveMeta( "nowplaying", String.valueOf( SFUtil.currentTimestamp( ) ) );
	}
	
	private void deleteFiles( )
	{
		SFConfig lConfig = new SFConfig( );
		// An empty location means there is no local file. Audio names are relative to the media
		// folder and notes names to the custom folder.
		if( mAudioLocation.length( ) > 0 )
			new File( lConfig.mMediaAssetPath + mAudioLocation ).delete( );
		if( mNotesLocation.length( ) > 0 )
			new File( lConfig.mCustomAssetPath + mNotesLocation ).delete( );
	}
	
	/**
	 * Deletes the local audio and notes files and forgets them; the sermon itself stays.
	 */
	public void removeDownload( )
	{
		deleteFiles( );
		mAudioLocation = "";
		mAudioDownloadProgress = 0;
		mAudioDownloadDate = 0;
		mNotesLocation = "";
		mNotesDownloadDate = 0;
		// saveMembers rewrites every key, so the cleared download state is stored as "" and 0.
		saveMembers( );
	}
	
	/**
	 * The hash is the md5 of the stored sermon fields in getHashFieldMap("sermon") order, as
	 * SFAppData.getStringToHash builds it; no image is hashed.
	 */
	public void saveHashValue( )
	{
		String lHashValue = SFUtil.md5( new SFAppData( ).getStringToHash( mExternalId, "sermon" ) );
		
		// Delete, then insert, so each sermon external id keeps exactly one hash row.
		mDb.noReturnQuery( "DELETE FROM sync_objects WHERE sync_object_id = ? AND object_type = 'sermon'", new Object[] { mExternalId } );
		mDb.noReturnQuery( "INSERT INTO sync_objects ( sync_object_id, hash_value, object_type ) VALUES ( ?, ?, 'sermon' )",
				new Object[] { mExternalId, lHashValue } );
	}
	
	/**
	 * The sermon now playing comes first (the app's, else the last one stamped by setNowPlaying),
	 * then the sermons with a local audio or notes file, newest download first.
	 */
	public static SFSermonModel[] getDownloadedSermons( boolean pIncludeNowPlaying )
	{
		AiDb lDb = SFApplication.getInstance( ).getDb( );
		ArrayList<SFSermonModel> lSermons = new ArrayList<SFSermonModel>( );
		int lNowPlayingId = 0;
		
		if( pIncludeNowPlaying )
		{
			SFSermonModel lPlaying = SFApplication.getInstance( ).getNowPlayingSermon( );
			if( lPlaying != null )
			{
				lNowPlayingId = lPlaying.mId;
			}
			else
			{
				// Stamps left behind by deleted sermons are skipped. The CAST sorts numerically,
				// because as text "9" would sort above "10".
				String[][] lRows = lDb.query( "SELECT section_content_id FROM section_content_meta WHERE meta_key = 'nowplaying' AND "
						+ "section_content_id IN (SELECT id FROM section_content) ORDER BY CAST( meta_value AS INTEGER ) DESC LIMIT 1" );
				for( int i = 0; i < lRows.length; i++ )
				{
					lNowPlayingId = AiSTr.denullifyInt( lRows[i][0] );
				}
			}
			if( lNowPlayingId > 0 )
				lSermons.add( new SFSermonModel( lNowPlayingId ) );
		}
		
		// Each sermon is ranked by the newer of its audio and notes dates. The now playing sermon
		// is excluded so it is not listed twice; an id of 0 excludes nothing.
		String[][] lRows = lDb.query( "SELECT section_content_id, MAX( CAST( meta_value AS INTEGER ) ) AS downloaded FROM section_content_meta "
				+ "WHERE meta_key IN ( 'audiodownloaddate', 'notesdownloaddate' ) AND section_content_id != ? "
				+ "GROUP BY section_content_id HAVING downloaded > 0 ORDER BY downloaded DESC", new String[] { String.valueOf( lNowPlayingId ) } );
		
		for( int i = 0; i < lRows.length; i++ )
		{
			lSermons.add( new SFSermonModel( AiSTr.denullifyInt( lRows[i][0] ) ) );
		}
		
		return lSermons.toArray( new SFSermonModel[lSermons.size( )] );
	}
	
	/**
	 * Removes the local files, meta rows, content row and series links of the sermon.
	 */
	public static void removeSermonFromExternalID( int pExternalId )
	{
		Integer[] lIds = idsFromExternalId( pExternalId );
		
		for( int i = 0; i < lIds.length; i++ )
		{
			// Series id 0 skips the series lookup; the files are deleted while the meta rows still
			// hold their locations.
			SFSermonModel lSermon = new SFSermonModel( lIds[i], 0 );
			lSermon.deleteFiles( );
			
			Object[] lArgs = { lSermon.mId };
			lSermon.mDb.noReturnQuery( "DELETE FROM section_content_meta WHERE section_content_id = ?", lArgs );
			lSermon.mDb.noReturnQuery( "DELETE FROM section_content WHERE id = ?", lArgs );
			lSermon.mDb.noReturnQuery( "DELETE FROM sermon_to_playlist WHERE sermon_section_content_id = ?", lArgs );
		}
	}
	
	/**
	 * Updates or adds the sermon of a sync object, relinks it to the series matching its preacher
	 * and series title, and stores its hash. Returns 1 when the sermon was added.
	 */
	public static int saveSermonFromSyncObject( HashMap<String, String> pJsonRow )
	{
		// A missing or non-numeric id throws NumberFormatException, which is not caught here.
		int lExternalId = Integer.valueOf( pJsonRow.get( "id" ) );
		
		Integer[] lIds = idsFromExternalId( lExternalId );
		// When several rows carry the external id, the last one is updated; no match gives id 0,
		// which makes a new sermon.
		SFSermonModel lSermon = new SFSermonModel( lIds.length > 0 ? lIds[lIds.length - 1] : 0, 0 );
		boolean lIsNew = lSermon.mId == 0;
		
		try
		{
			// URLDecoder turns '+' into a space. A missing field makes decode throw, so the whole
			// sermon is skipped. The description is kept as HTML, without fromHtml.
			lSermon.mTitle = Html.fromHtml( URLDecoder.decode( pJsonRow.get( "title" ), "UTF-8" ) ).toString( );
			lSermon.mSeriesTitle = Html.fromHtml( URLDecoder.decode( pJsonRow.get( "seriestitle" ), "UTF-8" ) ).toString( );
			lSermon.mPreacher = Html.fromHtml( URLDecoder.decode( pJsonRow.get( "preacher" ), "UTF-8" ) ).toString( );
			lSermon.mDescription = URLDecoder.decode( pJsonRow.get( "description" ), "UTF-8" );
			lSermon.mAudioUrl = URLDecoder.decode( pJsonRow.get( "audiourl" ), "UTF-8" );
			lSermon.mNotesUrl = URLDecoder.decode( pJsonRow.get( "notesurl" ), "UTF-8" );
			lSermon.mVideoUrl = URLDecoder.decode( pJsonRow.get( "videourl" ), "UTF-8" );
		}
		catch( Exception e )
		{
			// Like a post that fails to decode: skipped, and without a hash it is fetched again.
			return 0;
		}
		
		lSermon.mSermonDate = AiSTr.denullifyInt( pJsonRow.get( "sermondate" ) );
		lSermon.mIsDownloadable = "1".equals( pJsonRow.get( "isdownloadable" ) ) || "true".equals( pJsonRow.get( "isdownloadable" ) );
		lSermon.mExternalId = lExternalId;
		
		// Series are matched before the save, while a new sermon row does not exist yet.
		Integer[] lSeriesIds = SFSermonSeriesModel.seriesIdsFromPreacherAndSeries( lSermon.mPreacher, lSermon.mSeriesTitle );
		// parent_id keeps only the first matching series; every match is linked below.
		lSermon.mSeries = new SFSermonSeriesModel( lSeriesIds.length > 0 ? lSeriesIds[0] : 0 );
		
		lSermon.saveMembers( );
		
		// The links are replaced rather than added to, so a sermon moved to another series loses
		// its old link.
		lSermon.mDb.noReturnQuery( "DELETE FROM sermon_to_playlist WHERE sermon_section_content_id = ?", new Object[] { lSermon.mId } );
		for( int i = 0; i < lSeriesIds.length; i++ )
		{
			lSermon.mDb.noReturnQuery( "INSERT INTO sermon_to_playlist ( sermon_section_content_id, playlist_section_content_id ) VALUES ( ?, ? )",
					new Object[] { lSermon.mId, lSeriesIds[i] } );
		}
		
		// Runs after saveMembers, because the hash is built from the stored fields.
		lSermon.saveHashValue( );
		
		return lIsNew ? 1 : 0;
	}
	
	/**
	 * Recomputes position_index from the stored sermondate of every sermon (lists sort by it,
	 * newest first).
	 */
	public static void setOrder( )
	{
		// Sermons without a sermondate get position 0.
		SFApplication.getInstance( ).getDb( ).noReturnQuery( "UPDATE section_content SET position_index = "
				+ "COALESCE( (SELECT CAST( meta_value AS INTEGER ) FROM section_content_meta WHERE section_content_id = section_content.id AND meta_key = 'sermondate'), 0 ) "
				+ "WHERE ondevice_section_id = (SELECT id FROM ondevice_sections WHERE sf_tag = 'sermons') AND parent_id != 0" );
	}
}
