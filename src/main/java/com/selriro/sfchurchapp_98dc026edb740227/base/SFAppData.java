/*
 * Gathers the app's reads and writes of its local SQL database behind one class: sections and
 * their content, meta key/value rows, settings in config_lookup, Bible versions and books, inbox
 * notifications and change hashes in sync_objects. Each method builds a SQL string and runs it
 * through the shared AiDb, using query for result grids indexed [row][column] and noReturnQuery
 * for writes, then converts cells with AiSTr helpers. During a sync, saveSectionsFromHashMap
 * upserts sections by external id and prunes stale ones, and getStringToHash feeds comparable
 * strings whose hashes addHashData records. Several readers depend on SFApplication state, such as
 * the current bible, book, chapter, playlist or section position, so that state must be set before
 * they are called.
 */
package com.selriro.sfchurchapp_98dc026edb740227.base;

import android.text.Html;
import android.util.Log;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SFAppData {
	/**
	 * The application singleton and its database are fetched once, when an SFAppData is
	 * constructed, so SFApplication must already exist at that point. Most methods use this mDb,
	 * while the static methods and a few others fetch the database again through
	 * SFApplication.getInstance().
	 */
	SFApplication mApplication = SFApplication.getInstance();
	AiDb mDb = mApplication.getDb();
	
	/**
	 * Returns the sf_tag of the section at position_index 0, repairing the ordering first when
	 * zero sections or several sections claim that position.
	 */
	public String getFirstSectionTag(){
		
		// just in case, check that there's exactly one section at position index 0.
		String[][] lookup = mDb.query( "SELECT COUNT(*) " + " FROM ondevice_sections " + " WHERE position_index = 0" );
		Integer count = AiSTr.denullifyInt( lookup[0][0] );
		// Any count other than one triggers renumbering, so the second query finds exactly one
		// row. That includes 0, when positions start at 1, and 2, when two rows share 0.
		if( count != 1 ){
			fixNonZeroIndex();
		}
		
		String query = "SELECT sf_tag " + " FROM ondevice_sections " + " WHERE position_index = 0";
		lookup = mDb.query( query );
		return AiSTr.denullifyString( lookup[0][0] );
	}
	
	/**
	 * Renumbers all sections to consecutive position_index values 0, 1, 2 … in their current
	 * order; for example, positions 3, 5 and 9 become 0, 1 and 2. Rows that share a position get
	 * distinct numbers, in whatever order the database returns them.
	 */
	public void fixNonZeroIndex(){
		Integer newindex = 0;
		String query = "SELECT id FROM ondevice_sections " + " ORDER BY position_index";
		String[][] lookup = mDb.query( query );
		for( int x = 0; x < lookup.length; x++ ) {
			Integer sectionId = AiSTr.denullifyInt( lookup[x][0] );
			String newquery = "UPDATE ondevice_sections SET position_index = " + newindex + " WHERE id = " + sectionId;
			mDb.noReturnQuery( newquery );
			newindex++;
		}
	}
	
	/**
	 * Returns the local ids of top-level sections (parent_id 0) whose tag appears in
	 * getTagsToShow, ordered by position_index. An empty result gives an empty array.
	 */
	public Integer[] getTopLevelSectionIds(){
		
		String query = "SELECT     id " + 
						" FROM       ondevice_sections " + 
						" WHERE      parent_id = 0 " + 
						" AND sf_tag IN ( " + getTagsToShow() + " ) " +
						" ORDER BY   position_index";
		String[][] lookup = mDb.query( query );
		
		Integer[] ids = new Integer[ lookup.length ];
		
		
		
		for( int sa = 0; sa < lookup.length; sa++ ){
			ids[sa] = AiSTr.denullifyInt( lookup[sa][0] );
		}
		
		return ids;
	}
	
	/**
	 * Lists the content rows of one section under one parent, in position order. Each row becomes
	 * a map keyed by column name, with numeric columns rendered as decimal strings through
	 * AiSTr.denullifyInt.
	 */
	public ArrayList<HashMap<String, String>> getContentForSectionId( int sectionId, int parentId ){
		ArrayList<HashMap<String, String>> returner = new ArrayList<HashMap<String, String>>();
		String query = "SELECT     id, position_index, content, last_update " + 
						" FROM       section_content " + 
						" WHERE      ondevice_section_id = " + sectionId + " " + 
						" AND  			parent_id = " + parentId +
						" ORDER BY   position_index";
		String[][] lookup = mDb.query( query );
		
		for( int sa = 0; sa < lookup.length; sa++ ){
			HashMap<String, String> row = new HashMap<String, String>();
			row.put( "id", Integer.toString( AiSTr.denullifyInt( lookup[sa][0] )) );
			row.put( "position_index", Integer.toString( AiSTr.denullifyInt( lookup[sa][1] )) );
			row.put( "content", AiSTr.denullifyString( lookup[sa][2] ) );
			row.put( "last_update", Integer.toString( AiSTr.denullifyInt( lookup[sa][3] ) ) );
			// Inserting at index sa appends, because rows are added in order to a list that starts
			// empty.
			returner.add( sa, row );
		}
		return returner;
	}
	
	/**
	 * Collects every meta row of one content item into a key-to-value map. If a key repeats, the
	 * later row overwrites the earlier one.
	 */
	public HashMap<String, String> getMetaForSectionContentId( int contentId ) {
		HashMap<String, String> returner = new HashMap<String, String>();
		String query = "SELECT     meta_key, meta_value" + 
						" FROM       section_content_meta" + 
						" WHERE      section_content_id = " + contentId;
		String[][] lookup = mDb.query( query );
		
		for( int sa = 0; sa < lookup.length; sa++ ){
			returner.put( AiSTr.denullifyString( lookup[sa][0] ), AiSTr.denullifyString( lookup[sa][1] ) );
		}
		
		return returner;
	}
	
	/**
	 * dataId is matched against ondevice_section_data_id, which holds the section's local id as
	 * written by replaceSectionImage.
	 */
	public HashMap<String, String> getIconsForSectionId( int dataId ) {
		HashMap<String, String> returner = new HashMap<String, String>();
		// Both keys are seeded with empty strings, so callers find them even when the section has
		// no icon rows.
		returner.put( "icon", "" );
		returner.put( "icon_selected", "" );
		String query = "SELECT     meta_key, meta_value" + 
						" FROM       ondevice_section_meta" + 
						" WHERE      meta_key IN ( 'icon', 'icon_selected' )" +
						" AND 			ondevice_section_data_id = " + dataId;
		String[][] lookup = mDb.query( query );
		
		for( int sa = 0; sa < lookup.length; sa++ ){
			returner.put( AiSTr.denullifyString( lookup[sa][0] ), AiSTr.denullifyString( lookup[sa][1] ) );
		}
		return returner;
	}
	
	/**
	 * Looks up the local id of the section at a position. At least one row must exist, since
	 * lookup[0][0] is read without a length check.
	 */
	public int getSectionIdByPosition( int position ){
	
		String query = "SELECT id " + " FROM ondevice_sections " + " WHERE position_index = " + position;
		String[][] lookup = mDb.query(query);
		return AiSTr.denullifyInt( lookup[0][0] );
	}
	
	/**
	 * Returns the id of the first content row the query yields for a section; any other rows are
	 * ignored.
	 */
	public int getContentIdBySectionId( int sectionId ){
		String query = "SELECT id " + " FROM section_content " + " WHERE ondevice_section_id = " + sectionId;
		String[][] lookup = mDb.query( query );
		return AiSTr.denullifyInt( lookup[0][0] );
	}
	
	/**
	 * Returns the version abbreviations attached to a content item as 'version' meta rows.
	 * addBibleVersion adds these rows and removeBibleVersion deletes them.
	 */
	public String[] getBibleVersions( int contentId ){
		String query = "SELECT meta_value " + 
						" FROM section_content_meta " +
						" WHERE section_content_id = " + contentId + " AND meta_key = 'version' ";
		String[][] lookup = mDb.query( query );
		
		String[] returner = new String[ lookup.length ];
		
		for( int sa = 0; sa < lookup.length; sa++ ){
			returner[sa] = AiSTr.denullifyString( lookup[sa][0] );
		}
		
		return returner;
	}
	
	/**
	 * Resolves the local id of the bible version currently selected in SFApplication, matched by
	 * its abbreviation.
	 */
	public int getBibleVersionId(){
		String query = "SELECT id " + 
						" FROM bible_versions " +
						" WHERE abbreviation = " + "'" + mApplication.getSfCurrentBible().mAbreviation + "'";
		String[][] lookup = mDb.query( query );
		return AiSTr.denullifyInt( lookup[0][0] );
	}
	
	/**
	 * Converts a book abbreviation into a zero-based index within the current version's book
	 * order.
	 */
	public int getBookIndex( String book ){
		String query = "SELECT book_order " + 
						" FROM bible_version_to_book " + 
						" WHERE version_id = " + getBibleVersionId() +
						" AND book_id = " + 
						" (SELECT id FROM bible_books WHERE abbreviation = '" + book + "')";
		String[][] lookup = mDb.query( query );
		int val = AiSTr.denullifyInt( lookup[0][0] );
		// book_order is one-based, so it is decremented: a book stored with book_order 1 yields
		// index 0, and book_order 40 yields 39.
		return --val;
	}
	
	/**
	 * Loads one version's row, matched by abbreviation, into a map of column name to string. If no
	 * row matches, the map is empty; if several match, the last row's values win.
	 */
	public HashMap<String, String> getBibleContent( String version ){
		HashMap<String, String> returner = new HashMap<String, String>();
		
		String query = "SELECT " + 
							" id, " + 
							" full_name, " + 
							" copyright, " + 
							" sync_version, " + 
							" language, " +
							" api_provider, " + 
							" api_key, " + 
							" path, " +
							" is_downloaded, " +
							" access_time " +
						" FROM bible_versions " +
						" WHERE abbreviation = '" + version + "'";
		String[][] lookup = mDb.query( query );
		
		for( int sa = 0; sa < lookup.length; sa++ ){
			returner.put( "id", AiSTr.denullifyString( lookup[sa][0] ));
			returner.put( "full_name", AiSTr.denullifyString( lookup[sa][1] ));
			returner.put( "copyright", AiSTr.denullifyString( lookup[sa][2] ));
			returner.put( "sync_version", AiSTr.denullifyString( lookup[sa][3] ));
			returner.put( "language", AiSTr.denullifyString( lookup[sa][4] ));
			returner.put( "api_provider", AiSTr.denullifyString( lookup[sa][5] ));
			returner.put( "api_key", AiSTr.denullifyString( lookup[sa][6] ));
			returner.put( "path", AiSTr.denullifyString( lookup[sa][7] ));
			returner.put( "is_downloaded", Integer.toString( AiSTr.denullifyInt( lookup[sa][8] ) ) );
			returner.put( "access_time", Integer.toString( AiSTr.denullifyInt( lookup[sa][9] ) ) );
		}
		return returner;
	}
	
	/**
	 * Reads the saved reading position written by setBiblePosition, in the form
	 * version/book/chapter.html.
	 */
	public String getBiblePosition(){
		String query = "SELECT lookup_value " + 
						" FROM config_lookup " +
						" WHERE lookup_key = 'bibleposition' ";
		String[][] lookup = mDb.query( query );
		return AiSTr.denullifyString( lookup[0][0] );
	}
	
	/**
	 * Lists the books of one version, ordered by book_order, by joining the link table to
	 * bible_books on book_id. addBibleBooks and addBibleBookForVersion both take the book id from
	 * the same JSON "order" value, which keeps this join matched.
	 */
	public ArrayList<HashMap<String, String>> getBooksData( int id ){
		ArrayList<HashMap<String, String>> returner = new ArrayList<HashMap<String, String>>();
		String query = "SELECT bible_books.abbreviation, " + 
						" bible_books.full_name, " + 
						" bible_version_to_book.book_id, " + 
						" bible_version_to_book.last_chapter, " + 
						" bible_version_to_book.book_order " + 
						" FROM bible_books, bible_version_to_book " +
						" WHERE bible_version_to_book.version_id = " + id +
						" AND bible_version_to_book.book_id = bible_books.id " + 
						" ORDER BY bible_version_to_book.book_order ";
		String[][] lookup = mDb.query( query );
		for( int sa = 0; sa < lookup.length; sa++ ){
			HashMap<String, String> toAdd = new HashMap<String, String>();
			toAdd.put( "abbreviation", AiSTr.denullifyString( lookup[sa][0] ));
			toAdd.put( "full_name", AiSTr.denullifyString( lookup[sa][1] ));
			toAdd.put( "book_id", AiSTr.denullifyString( lookup[sa][2] ));
			toAdd.put( "last_chapter", Integer.toString( AiSTr.denullifyInt( lookup[sa][3] ) ) );
			toAdd.put( "book_order", Integer.toString( AiSTr.denullifyInt( lookup[sa][4] ) ) );
			returner.add( toAdd );
		}
		return returner;
	}
	
	/**
	 * Theme and font settings are stored as quoted text in config_lookup and read back here as
	 * integers.
	 */
	public int getBibleTheme(){
		String query = "SELECT lookup_value " + 
						" FROM config_lookup " +
						" WHERE lookup_key = 'bibletheme'";
		String[][] lookup = mDb.query( query );
		return AiSTr.denullifyInt( lookup[0][0] );
	}
	
	/**
	 * Only updates an existing bibletheme row; when no row has that key, the UPDATE matches
	 * nothing and nothing is stored.
	 */
	public void setBibleTheme( int value ){
		String updateQuery = "UPDATE" +
			"		config_lookup SET" +
			"		lookup_value = '" + value + "' " +
			" WHERE" +
			"		lookup_key =  " + "'bibletheme'";
		mDb.noReturnQuery( updateQuery );
	}
	
	public int getBibleFont(){
		String query = "SELECT lookup_value " + 
						" FROM config_lookup " +
						" WHERE lookup_key = 'biblefont'";
		String[][] lookup = mDb.query( query );
		return AiSTr.denullifyInt( lookup[0][0] );
	}
	
	/**
	 * Like setBibleTheme, this changes only an existing biblefont row.
	 */
	public void setBibleFont( int value ){
		String updateQuery = "UPDATE" +
				"		config_lookup SET" +
				"		lookup_value = '" + value + "' " +
				" WHERE" +
				"		lookup_key =  " + "'biblefont'";
				mDb.noReturnQuery( updateQuery );
	}
	
	/**
	 * Saves the current reading position as version/book/chapter.html. chapterIndex is zero-based,
	 * so version "abc", book "xyz" and chapterIndex 2 produce "abc/xyz/3.html".
	 */
	public void setBiblePosition(){
		
		String updateString = mApplication.getSfCurrentBible().mAbreviation + "/" + mApplication.getCurrentBook().mAbbreviation + "/" + ( mApplication.chapterIndex + 1 ) + ".html";
		String updateQuery = "UPDATE" +
			"		config_lookup " + 
			" SET" +
			"		lookup_value = '" + updateString + "' " +
			" WHERE" +
			"		lookup_key =  " + "'bibleposition'";
		mDb.noReturnQuery( updateQuery );
	}
	
	/**
	 * Records a chapter path together with the current SFUtil timestamp. getChaptersToPurge later
	 * reads these rows to find paths older than its cutoff.
	 */
	public void addPathToBibleAccessHistory( String path ){
		String updateQuery = "INSERT INTO bible_access_history " + 
				" (path, access_time) " + 
				" Values ('" + path + "', " + SFUtil.currentTimestamp() + ")";
		mDb.noReturnQuery( updateQuery );
	}
	
	/**
	 * Builds the list shown under the 'more' section: child sections whose parent_id equals the
	 * external_id of the 'more' row, filtered by getTagsToShow and ordered by position.
	 */
	public ArrayList<HashMap<String, String>> getMoreData(){
		ArrayList<HashMap<String, String>> returner = new ArrayList<HashMap<String, String>>();
		String query = "SELECT sf_tag, display_label, position_index " + 
						" FROM ondevice_sections " + 
						" WHERE parent_id = ( SELECT external_id FROM ondevice_sections WHERE sf_tag = 'more') " +
						" AND sf_tag IN ( " + getTagsToShow() + " ) " +
						" ORDER BY position_index ASC";
		String[][] query1 = mDb.query( query );
		for( int sa = 0; sa < query1.length; sa++ ){
			HashMap<String, String> row = new HashMap<String, String>();
			row.put( "sf_tag", AiSTr.denullifyString( query1[sa][0] ) );
			row.put( "display_label", AiSTr.denullifyString( query1[sa][1] ) );
			row.put( "position_index", AiSTr.denullifyString( query1[sa][2] ) );
			
			// Thumbnail meta is fetched for each row through the section id at the same
			// position_index, so this lookup relies on positions being unique.
			String getThumbs = "SELECT meta_key, meta_value" +
					" FROM ondevice_section_meta" +
					" WHERE ondevice_section_data_id =  " +
					"(SELECT id FROM ondevice_sections WHERE position_index = " + AiSTr.denullifyInt( query1[sa][2] ) + ") " ;
			
			String[][] query2 = mDb.query( getThumbs );
			
			HashMap<String, String> thumbData = new HashMap<String, String>();
			for( int a1 = 0; a1 < query2.length; a1++ ){
				thumbData.put( AiSTr.denullifyString( query2[a1][0] ), AiSTr.denullifyString( query2[a1][1] ) );
			}
			// A missing thumbnail key puts a null value into the row, because HashMap.get returns
			// null for absent keys.
			row.put( "thumbnail", thumbData.get( "thumbnail" ) );
			row.put( "thumbnailorigin", thumbData.get( "thumbnailorigin" ) );
			returner.add( row );
		}
		return returner;
		
	}
	
	/**
	 * Returns the ids of content linked through post_to_section to the section at a position,
	 * highest position_index first.
	 */
	public Integer[] getPostSectionContentIDByPosition( int pos ){
		String query = "SELECT id " + 
					" FROM section_content " +
					" WHERE id " + 
					" IN " + 
					"	(SELECT post_section_content_id " + 
					" 	FROM post_to_section " + 
					" 	WHERE ondevice_section_id = " + 
					" 		(SELECT id FROM ondevice_sections WHERE position_index = " + pos + ")) ORDER BY position_index DESC";
		String[][] query1 = mDb.query( query );
		
		Integer ids[] = new Integer[query1.length];
		for( int sa = 0; sa < query1.length; sa++ ){
			ids[sa] = AiSTr.denullifyInt( query1[sa][0] );
			
		}
		
		return ids;
		
	}
	
	/**
	 * Same pattern as the post lookup, going through playlist_to_section instead.
	 */
	public Integer[] getPlaylistSectionContentIDByPosition( int pos ){
		String query = "SELECT id " + 
					" FROM section_content " +
					" WHERE id " + 
					" IN " + 
					"	(SELECT playlist_section_content_id " + 
					" 	FROM playlist_to_section " + 
					" 	WHERE ondevice_section_id = " + 
					" 		(SELECT id FROM ondevice_sections WHERE position_index = " + pos + ")) ORDER BY position_index DESC";
		String[][] query1 = mDb.query( query );
		
		Integer ids[] = new Integer[query1.length];
		for( int sa = 0; sa < query1.length; sa++ ){
			ids[sa] = AiSTr.denullifyInt( query1[sa][0] );
			
		}
		
		return ids;
		
	}
	
	/**
	 * Lists the sermon content linked through sermon_to_playlist to the playlist currently
	 * selected in SFApplication, highest position_index first.
	 */
	public Integer[] getSermonSectionContentIDForCurrentPlaylist(){
		String query = "SELECT id " + 
					" FROM section_content " +
					" WHERE id " + 
					" IN " + 
					"	(SELECT sermon_section_content_id " + 
					" 	FROM sermon_to_playlist " + 
					" 	WHERE playlist_section_content_id = " + 
					" 		" + mApplication.getSfCurrentPlaylist().mId + ") ORDER BY position_index DESC";
		String[][] query1 = mDb.query( query );
		
		Integer ids[] = new Integer[query1.length];
		for( int sa = 0; sa < query1.length; sa++ ){
			ids[sa] = AiSTr.denullifyInt( query1[sa][0] );
			
		}
		
		return ids;
		
	}
	
	/**
	 * Returns the content of the first content row of the section at a position, or null when that
	 * section has no content row.
	 */
	public String getLinkURL( int sectionPosition ){
		String query = "SELECT content " + 
					" FROM section_content " +
					" WHERE ondevice_section_id = " + 
					" (SELECT id FROM ondevice_sections WHERE position_index = " + sectionPosition + ")";
		String[][] query1 = mDb.query( query );
		
			if( query1.length == 0 ){
				return null;
			}
		
		return AiSTr.denullifyString( query1[0][0] );
		
	}
	
	
	/**
	 * Returns one section's columns as strings keyed by column name, or an empty map when no
	 * section has that id.
	 */
	public HashMap<String, String> getSectionMetaById( int id ){
		HashMap<String, String> returner = new HashMap<String, String>();
		
		String query = "SELECT    sf_tag, display_label, position_index, last_update, id" +
				" FROM      ondevice_sections" +
				" WHERE     id = " + id;
		
		String[][] query1 = mDb.query( query );
		for( int sa = 0; sa < query1.length; sa++ ){
			returner.put( "sf_tag", AiSTr.denullifyString( query1[sa][0] ) );
			returner.put( "display_label", AiSTr.denullifyString( query1[sa][1] ) );
			returner.put( "position_index", Integer.toString( AiSTr.denullifyInt( query1[sa][2] ) ) );
			returner.put( "last_update", Integer.toString( AiSTr.denullifyInt( query1[sa][3] ) ) );
			returner.put( "id", Integer.toString( AiSTr.denullifyInt( query1[sa][4] ) ) );
		}
		return returner;
	}
	
	/**
	 * Upserts meta for one content item. For each entry, a COUNT query decides between updating
	 * the existing key and inserting a new row, so this method only inserts keys the item does not
	 * have yet.
	 */
	public void saveOrUpdateSectionContentMeta( HashMap<String, String> meta, int sectionContentId ){
		String renewOrNew;
		Iterator<Map.Entry<String, String>> iter = meta.entrySet().iterator();
		while( iter.hasNext() ){
			Map.Entry<String, String> entry = iter.next();
			String verifyQuery = "SELECT		COUNT(*) as count" +
					" FROM		section_content_meta" +
					" WHERE		section_content_id = " + sectionContentId + " AND " + 
					" 			meta_key = '" + entry.getKey() + "' ";
			String[][] lookup = mDb.query( verifyQuery );
			int count = 0;
			// If the COUNT query returns no row, count stays 0 and the entry is inserted.
			for( int sa = 0; sa < lookup.length; sa++ ){
				count = AiSTr.denullifyInt( lookup[sa][0] );
			}
			
			if( count > 0 ){
				renewOrNew = "UPDATE	" + 
					"	section_content_meta" + 
					" SET	" +
					"	meta_value = '" + AiSTr.dbEscape( entry.getValue() ) + "' " +
					" WHERE	" +
					"	section_content_id = " + sectionContentId + " AND " + 
					" 	meta_key = '" + entry.getKey() + "' ";
			}else{
				renewOrNew = "INSERT INTO	section_content_meta" + 
				" 				(section_content_id, meta_key, meta_value) " +
				" VALUES	" + 
				"	( " + sectionContentId + ", '" + entry.getKey() + "', '" + AiSTr.dbEscape( entry.getValue() ) + "' )";
			}
			mDb.noReturnQuery( renewOrNew );
		}
	}
	
	/**
	 * Returns the paths of chapters accessed before the cutoff, then deletes those history rows,
	 * so the same rows are not returned by a later call.
	 */
	public String[] getChaptersToPurge(){
		
		// The cutoff lies 600000 units of SFUtil.currentTimestamp before now. A row is selected
		// only when its access_time is strictly smaller.
		Long cutoff = SFUtil.currentTimestamp() - 600000L;
		
		String query = "SELECT path " + " FROM bible_access_history " + " WHERE access_time < " + cutoff;
		String[][] lookup = mDb.query( query );
		String[] filepaths = new String[ lookup.length ];
		
		for( int sa = 0; sa < lookup.length; sa++ ){
			filepaths[sa] = AiSTr.denullifyString( lookup[sa][0] );
		}
		
		String deletequery = "DELETE " + " FROM bible_access_history " + " WHERE access_time < " + cutoff;
		mDb.query( deletequery );
		return filepaths;
	}
	
	/**
	 * Marks a version as downloaded. It first removes the history rows whose path begins with the
	 * abbreviation followed by a slash, so getChaptersToPurge no longer returns them.
	 */
	public void setDataForVersionDownload( String abbreviation ){
		
		String deleteQuery = " DELETE " + 
							" FROM bible_access_history" +
							" WHERE path LIKE '" + abbreviation + "/%'";
		mDb.noReturnQuery( deleteQuery );
		
		String query = "UPDATE bible_versions " +
						" SET is_downloaded = 1" +
						" WHERE abbreviation = " + "'" + abbreviation + "'";
		mDb.noReturnQuery( query );
	}
	/**
	 * Clears only the downloaded flag; access history and book rows stay in place.
	 */
	public void setDataForVersionDelete( String abbreviation ){
		
		String query = "UPDATE bible_versions " +
						" SET is_downloaded = 0" +
						" WHERE abbreviation = " + "'" + abbreviation + "'";
		mDb.noReturnQuery( query );
	}
	
	/**
	 * Applies only two keys from the map: "theme" when validThemes lists its value, and "navcolor"
	 * when its value is longer than five characters. All other keys are ignored.
	 */
	public void saveThemeFromHashMap( HashMap<String, String> themeData ){
		
		Iterator<Map.Entry<String, String>> iterator = themeData.entrySet().iterator();
		while( iterator.hasNext() ){
			Map.Entry<String, String> pairs = iterator.next();
			if( pairs.getKey().equals( "theme" )){
				if( Arrays.asList( validThemes() ).contains( pairs.getValue() )){
					String updateQuery = "UPDATE" +
							"		config_lookup SET" +
							"		lookup_value = '" + pairs.getValue() + "' " +
							" WHERE" +
							"		lookup_key =  " + "'theme' ";
					mDb.noReturnQuery( updateQuery );
				}
			}else if( pairs.getKey().equals( "navcolor" )){
				// A six-character value passes this check; one of five or fewer characters is
				// rejected and the stored value stays unchanged.
				if( pairs.getValue().length() > 5 ){
					String updateQuery = "UPDATE" +
							"		config_lookup SET" +
							"		lookup_value = '" + AiSTr.dbEscape( pairs.getValue() ) + "' " +
							" WHERE" +
							"		lookup_key =  " + "'navcolor' ";
					mDb.noReturnQuery( updateQuery );
				}
			}
		}
	}
	
	/**
	 * Returns the stored font size. When the key is absent, it seeds the row with "size_medium"
	 * and returns that, so later setFontSize updates have a row to change.
	 */
	public String getFontSize(){
		String query = " SELECT lookup_value " +
						" FROM config_lookup " +
						" WHERE lookup_key = 'fontsize' ";
		String[][] query1 = mDb.query( query );
		if( query1.length < 1 ){
			query = " INSERT INTO config_lookup " +
					" (lookup_key,lookup_value) " +
					" VALUES " +
					" ('fontsize', 'size_medium') ";
			mDb.noReturnQuery( query );
			
			return "size_medium";
		}
		return AiSTr.denullifyString( query1[0][0] );
		
	}
	
	public void setFontSize( String size ){
		String query = " Update config_lookup " +
				" SET lookup_value = '" + size + "'" +
				" WHERE lookup_key = 'fontsize' ";
		mDb.noReturnQuery( query );
	}
	
	/**
	 * Returns the distinct externalid meta values found across all content, converted to integers.
	 */
	public Integer[] getAppObjectIds(){
		String query = "SELECT	DISTINCT	meta_value" +
				" FROM       section_content_meta" + 
				" WHERE      meta_key = 'externalid'";
		String[][] lookup = mDb.query( query );
		Integer[] returner = new Integer[ mDb.mQueryCount ];
		for( int sa = 0; sa < lookup.length; sa++ ){
			returner[sa] = AiSTr.denullifyInt( lookup[sa][0] );
		}
		
		return returner;
	}
	
	/**
	 * Applies the section layout first through setupOnDeviceSections, then stores the app title
	 * taken from "apptitle".
	 */
	public void saveSectionsFromHashMap( HashMap<String, String> sectionData ){
		this.setupOnDeviceSections( sectionData );
		
		//for the rest of the data just update the database
		String title = sectionData.get( "apptitle" );
		try {
			// The title is URL-decoded, then reduced from HTML to plain text. On any exception,
			// the title keeps whatever decoding had already finished.
			title = java.net.URLDecoder.decode( title, "UTF-8" );
			title = Html.fromHtml( title ).toString();
		}catch( Exception e ){}
		String updateQuery = "UPDATE" +
				"		config_lookup SET" +
				"		lookup_value = '" + AiSTr.dbEscape( title ) + "' " +
				" WHERE" +
				"		lookup_key =  " + "'apptitle'";
		mDb.noReturnQuery( updateQuery );
	}
	
	/**
	 * Deletes playlist links whose ondevice_section_id no longer matches any local section id; the
	 * two id lists are compared as strings.
	 */
	public void checkPlaylists(){
		
		//remove playlist links to sections that no longer exist in the local db
		String[][] lookup;
		String query = "SELECT id FROM ondevice_sections ";
		lookup = mDb.query( query );
		String[] sectionIds = new String[lookup.length];
		for( int sa = 0; sa < lookup.length; sa++ ){
			sectionIds[sa] = AiSTr.denullifyString( lookup[sa][0] );
		}
		
		query = "SELECT DISTINCT ondevice_section_id FROM playlist_to_section";
		lookup = mDb.query( query );
		String[] linkedSectionIds = new String[lookup.length];
		for( int sa = 0; sa < lookup.length; sa++ ){
			linkedSectionIds[sa] = AiSTr.denullifyString( lookup[sa][0] );
		}
		
		boolean contains;
		// Nested linear search: each linked id is checked against the section ids, costing at most
		// linked count times section count comparisons.
		for( int sub = 0; sub < linkedSectionIds.length; sub++ ){
			contains = false;
			for( int sa = 0; sa < sectionIds.length; sa++ ){
				if( linkedSectionIds[sub].equals( sectionIds[sa] ) ){
					contains = true;
					break;
				}
			}
			if( !contains ){
				query = "DELETE FROM playlist_to_section " +
						" WHERE ondevice_section_id = " + linkedSectionIds[sub];
				mDb.noReturnQuery( query );
			}
		}
		
	}
	
	/**
	 * Replaces the content of the section whose external_id equals linkData "primaryId". All its
	 * content rows are deleted and one row holding "donateurl" is inserted; nothing happens if no
	 * such section exists.
	 */
	public void saveLinkData( HashMap<String, String> linkData ){
		String query = "SELECT id " +
				" FROM ondevice_sections " + " " +
				" WHERE external_id = " + linkData.get( "primaryId" );
		String[][] lookupTable = mDb.query( query );
		
		if( lookupTable.length > 0 ){
			Integer sectionId = AiSTr.denullifyInt( lookupTable[0][0] );
			
			String deleteQuery = "DELETE FROM section_content" +
					" WHERE ondevice_section_id = " + sectionId;
			mDb.noReturnQuery( deleteQuery );
			String insertquery = "INSERT INTO section_content " +
					" ( ondevice_section_id, content ) " +
					" VALUES" +
					"( " + sectionId + ", '" + AiSTr.dbEscape( linkData.get( "donateurl" ) ) + "')";
			mDb.noReturnQuery( insertquery );
		}
	}
	
	/**
	 * Writes the listed columns from metaData as meta rows of a single content row, under the
	 * section whose external_id is "includedin".
	 */
	public void saveMetaData( HashMap<String, String> metaData, String[] columns ){
		
		//check number of rows the includedIn references;  if 0 create row, 
		//if 1, update table, if more, destroy them and create one row
		String query = "SELECT COUNT(*) " +
						" FROM section_content " +
						" WHERE ondevice_section_id = " +
						" (SELECT id FROM ondevice_sections " +
						"	WHERE external_id = " + metaData.get( "includedin" ) + ")";
		String[][] lookup = mDb.query( query );
		if( lookup.length > 0 ){
			Integer includedIn = AiSTr.denullifyInt( lookup[0][0] );
			
			query = "SELECT id FROM ondevice_sections " +
					" WHERE external_id = " + metaData.get( "includedin" );
			lookup = mDb.query( query );
			
			// Stops when the section itself is absent, even though the count query returned a row.
			if( lookup.length > 0 && lookup[0][0] != null ){
				Integer ondeviceId = AiSTr.denullifyInt( lookup[0][0] );
			
				String notquery;
				// With exactly one content row, each column's meta is updated in place; this
				// branch does not add a column that has no existing meta row.
				if( includedIn == 1 ){ //update
					for( int sa = 0; sa < columns.length; sa++ ){
						notquery = "UPDATE section_content_meta " +
								" SET  meta_value = " + "'" + AiSTr.dbEscape( metaData.get( columns[sa] )) + "'" + 
								" WHERE meta_key = " + "'" + columns[sa] + "'" +
								" AND section_content_id = " +
								" 	(SELECT id FROM section_content WHERE ondevice_section_id = " + ondeviceId + ")";
						mDb.noReturnQuery( notquery );
					}
				}else if( includedIn > 1 ){ //destroy rows
					query = "SELECT id FROM " + "section_content " +
							" WHERE ondevice_section_id = " + ondeviceId;
					lookup = mDb.query( query );
					for( int sb = 0; sb < lookup.length; sb++ ){
						notquery = "DELETE FROM section_content_meta" +
								" WHERE section_content_id = " + lookup[sb][0];
						mDb.noReturnQuery( notquery );
						notquery = "DELETE FROM section_content" +
								" WHERE id = " + lookup[sb][0];
						mDb.noReturnQuery( notquery );
					}
				} if( includedIn != 1 ){ //0 or >1
					notquery = "INSERT INTO section_content " +
							" ( ondevice_section_id )" +
							" VALUES ( " + ondeviceId + " ) ";
					mDb.noReturnQuery( notquery );
					for( int sc = 0; sc < columns.length; sc++ ){
						notquery = "INSERT INTO section_content_meta " +
								" (section_content_id, meta_key, meta_value)" + 
								" VALUES (" + 
								" (SELECT id FROM section_content WHERE ondevice_section_id = " + ondeviceId + ")," +
								" '" + columns[sc] + "', '" + AiSTr.dbEscape( metaData.get( columns[sc] ) ) + "'" + 
								")";
						
						mDb.noReturnQuery( notquery );
					}
				}
			}
		}
	}
	
	/**
	 * Reads the requested meta properties of the content row under the section at a position. It
	 * returns null when there is no content row or when any property is missing, so callers get
	 * either all properties or null.
	 */
	public HashMap<String, String> getMetaData( int selectedRow, String[] properties ){
		HashMap<String, String> meta = new HashMap<String, String>();
		
		String query = "SELECT id FROM section_content " +
				" WHERE ondevice_section_id =  " +
				" (SELECT id FROM ondevice_sections " +
				"  WHERE position_index = " + selectedRow + ")";
		String[][] lookup;
		int contentId = -1;
		
		lookup = mDb.query( query );
		
		// If several content rows exist, the last one returned is used.
		for( int sa = 0; sa < lookup.length; sa++ ){
			contentId = AiSTr.denullifyInt( lookup[sa][0] );
		}
		
		if( contentId == -1 ){
			return null;
		}
		
		for( int sa = 0; sa < properties.length; sa++ ){
			query = "SELECT meta_value FROM section_content_meta " +
					" WHERE section_content_id = " + contentId +
					" AND meta_key = '" + properties[sa] + "'";
			lookup = mDb.query( query );
			if( lookup.length < 1 ){
				return null;
			}
			meta.put( properties[sa], AiSTr.denullifyString( lookup[0][0] ) );
		}
		return meta;
	}
	
	/**
	 * Syncs ondevice_sections with sectionData, whose per-section values use keys such as tag_N,
	 * title_N, priority_N and externalid_N. Sections are updated or added by external id, and
	 * local sections whose external id was not sent are deleted.
	 */
	private void setupOnDeviceSections( HashMap<String, String> sectionData ){
	
		// Snapshot of the external ids taken before any change; it is used at the end to find
		// stale sections.
		Integer[] sectionOnDeviceIds = this.currentSectionIds();
		Integer[] paramIds = new Integer[sectionData.size()];
		Integer count = 0;
		Set<java.util.Map.Entry<String, String>> entries = sectionData.entrySet();
		Iterator<Map.Entry<String, String>> iterator = entries.iterator();
		while( iterator.hasNext() ){
			java.util.Map.Entry<String, String> next = iterator.next();
			String key = next.getKey();
			// Counts only keys that split on "_" into exactly two parts with "tag" first: "tag_3"
			// counts, "tag_extra_1" does not.
			String[] setupKeyForCount = key.split( "_" );
			if( setupKeyForCount.length == 2 ){
				if( setupKeyForCount[0].equals( "tag" )){
					count++;
				}
			}
		}
		
		// Indices need not be contiguous, because a missing tag_N raises count by one so the loop
		// reaches one index further. With tag_0, tag_1 and tag_3, count starts at 3; sub 2 is
		// missing, so count becomes 4 and sub 3 is processed.
		for( Integer sub = 0; sub < count; sub++ ){
			if( sectionData.get( "tag_" + sub ) != null ){
				HashMap<String, String> args = new HashMap<String, String>();
				args.put( "sf_tag", sectionData.get( "tag_" + sub ) );
				args.put( "display_label", sectionData.get( "title_" + sub ) );
				args.put( "position_index", sectionData.get( "priority_" + sub ) );
				args.put( "external_id", sectionData.get( "externalid_" + sub ) );
				args.put( "titles_enabled", sectionData.get( "titlesenabled_" + sub ) );
				args.put( "layout", sectionData.get( "layout_" + sub ) );
				args.put( "parent_id", sectionData.get( "parentid_" + sub ) );
				args.put( "image", sectionData.get( "image_" + sub ) );
				args.put( "ui_location", "1" );
				args.put( "last_update", sectionData.get( "lastsync" ) );
				// Integer.valueOf throws NumberFormatException when externalid_N is missing or not
				// numeric, which aborts the whole pass.
				Integer externalId = Integer.valueOf( sectionData.get( "externalid_" + sub ) );
				paramIds[sub] = externalId;
				
				try {
					// display_label is replaced with its URL-decoded form; if decoding throws, the
					// raw title set above remains.
					args.put( "display_label", java.net.URLDecoder.decode( sectionData.get( "title_" + sub ), "UTF-8" ));
				}catch( Exception e ){}
				
				args.put( "ui_location", "1" );
				args.put( "last_update", sectionData.get( "lastsync" ) );
				// check to see if the external id exists
				if( externalSectionIdExists( externalId ) ){
					this.updateSection( args );
				} else {
					//if it doesn't then create a new database entry
					this.addSection( args );
				}
			}else{
				count = count + 1;
			}
		}
		//delete the old entries
		for( Integer each : sectionOnDeviceIds ){
			// Only the ondevice_sections row of a section not present in this pass is deleted
			// here.
			if( !Arrays.asList( paramIds ).contains( each )){
				String query = " DELETE FROM ondevice_sections " +
						" WHERE external_id = " + each;
				mDb.noReturnQuery( query );
			}
		}
		
		// Create background sync indicator
		new SFBackgroundSync( mApplication ).addHash( 0, "section" );
		
	}

	/**
	 * Inserts a new section row from args, then attaches its image. Each numeric arg
	 * (position_index, last_update, external_id, titles_enabled, layout and parent_id) must parse
	 * as an int, or Integer.valueOf throws NumberFormatException before the insert.
	 */
	public void addSection( HashMap<String, String> args ){
		String sectionName = args.get( "display_label" );
		try {
			sectionName = java.net.URLDecoder.decode( sectionName, "UTF-8" );
		}catch( Exception e ){}
		String query = "INSERT INTO	ondevice_sections " +
				"				(id, sf_tag, display_label, " +
				"				ui_location, position_index, last_update, " +
				"				external_id, titles_enabled, layout, " +
				"				parent_id ) " +
				"				VALUES " +
				"				( NULL, '" + AiSTr.dbEscape( args.get( "sf_tag" ) ) + "', '" + AiSTr.dbEscape( sectionName ) + "', " +
				"				1, " + Integer.valueOf( args.get( "position_index" ) ) + ", " + Integer.valueOf( args.get( "last_update" ) ) + ", " +
				"				" + Integer.valueOf( args.get( "external_id" ) ) + ", " + Integer.valueOf( args.get( "titles_enabled" ) ) + ", " + Integer.valueOf( args.get( "layout" ) ) + ", " +
				"				" + Integer.valueOf( args.get( "parent_id" ) ) + ")";
		// id is NULL so the database assigns it; getLastIdFromTable then reads that new id for the
		// image meta.
		mDb.query( query );
		
		// Insert image into database
		Integer lastId = mDb.getLastIdFromTable( "ondevice_sections" );
		// A non-positive id means no new row was identified, so no image meta is written.
		if( lastId < 1 ) {
			return;
		}
		String imgLink = args.get( "image" );
		try {
			imgLink = java.net.URLDecoder.decode( imgLink, "UTF-8" );
		} catch ( Exception e ) {}

		this.replaceSectionImage( lastId, imgLink );
	}
	
	/**
	 * Updates an existing section found by external_id, replacing its image only when the link
	 * changed. Returns without writing when no section has that external id.
	 */
	public void updateSection( HashMap<String, String> args ){
		Integer id = 0;
		String query = "SELECT id FROM ondevice_sections" +
						" WHERE external_id = " + Integer.valueOf( args.get( "external_id" ) );
		String[][] lookup = mDb.query( query );
		// If several sections share the external id, the last id returned wins.
		for( int sa = 0; sa < lookup.length; sa++ ){
			id = AiSTr.denullifyInt( lookup[sa][0] );
		}
		if( id < 1 ){
			return;
		}
		
		String section_name = args.get( "display_label" );
		try {
			section_name = java.net.URLDecoder.decode( section_name, "UTF-8" );
		}catch( Exception e ){}
		
		query = "UPDATE" +
				"		ondevice_sections SET" +
				"		sf_tag = '" + AiSTr.dbEscape( args.get( "sf_tag" ) ) + "', " +
				" display_label = '" + AiSTr.dbEscape( section_name ) + "', " +
				" ui_location = 1, " +
				" 			position_index = " + Integer.valueOf( args.get( "position_index" ) ) + ", " +
				" last_update = " + Integer.valueOf( args.get( "last_update" ) ) + ", " +
				" external_id = " + Integer.valueOf( args.get( "external_id" ) ) + ", " +
				" 			titles_enabled = " + Integer.valueOf( args.get( "titles_enabled" ) ) + ", " +
				" layout = " + Integer.valueOf( args.get( "layout" ) ) + ", " +
				" parent_id = " + Integer.valueOf( args.get( "parent_id" ) ) + " WHERE" +
				"		id = " + id;
		mDb.noReturnQuery( query );
		
		// Check image
		query = "SELECT meta_value FROM ondevice_section_meta WHERE ondevice_section_data_id = " + id + " AND meta_key = 'thumbnailorigin'";
		lookup = mDb.query( query );
		String origin = "";
		for( int sa = 0; sa < lookup.length; sa++ ){
			origin = AiSTr.denullifyString( lookup[sa][0] );
		}
		
		String image = args.get( "image" );
		try {
			origin = java.net.URLDecoder.decode( origin, "UTF-8" );
			image = java.net.URLDecoder.decode( image, "UTF-8" );
		}catch( Exception e ){}
		// Both sides are URL-decoded before comparing, so an encoded and a plain form of the same
		// link count as equal and the image is not downloaded again.
		if( !origin.equals( image ) ){
			this.replaceSectionImage( id, image );
		}

		
	}
	
	/**
	 * Replace old section image with new one.
	 * 1. Remove entries from database.
	 * 2. Add new entries to database.
	 * 3. Download new image and update database with its location on device.
	 * @param sectionId
	 * @param imgLink
	 */
	public void replaceSectionImage( Integer sectionId, String imgLink ) {
		
		// First remove the old data.
		String query =  "DELETE FROM ondevice_section_meta" +
				" WHERE ondevice_section_data_id = " + sectionId;
		// Deletes every meta row of the section, not only the thumbnail pair; that includes the
		// icon and icon_selected rows read by getIconsForSectionId.
		mDb.noReturnQuery( query );
		
		try {
			imgLink = java.net.URLDecoder.decode( imgLink, "UTF-8" );
		} catch ( Exception e ) {}
		query = "INSERT INTO ondevice_section_meta (ondevice_section_data_id, meta_key, meta_value) VALUES";
		// thumbnail starts empty and thumbnailorigin holds the link, so updateSection can compare
		// future links against thumbnailorigin even when the download fails.
		query += "(" + sectionId + ", 'thumbnail', '')";
		mDb.noReturnQuery( query );
		
		query = "INSERT INTO ondevice_section_meta (ondevice_section_data_id, meta_key, meta_value) VALUES";
		query += "(" + sectionId + ", 'thumbnailorigin', '" + AiSTr.dbEscape( imgLink ) + "')";
		mDb.noReturnQuery( query );

		// save image to local path in database
		if( imgLink.length() > 0 ){
			String pathOnDevice = "";
			SFCustomDownload download = new SFCustomDownload();
			try {
				pathOnDevice = download.downloadFile( imgLink );
			} catch ( Exception e ) {
				Log.e( "PROBLEM", "Something happened trying to get this: " + imgLink );
			}
			
			// Runs even after a failed download; in that case pathOnDevice is still "" and an
			// empty thumbnail is written.
			query = "UPDATE ondevice_section_meta SET meta_value = '" + AiSTr.dbEscape( pathOnDevice ) + "' WHERE ondevice_section_data_id = " + sectionId + " AND";
			query += " meta_key = 'thumbnail'";
			mDb.noReturnQuery( query );
		}
	}

	/**
	 * Returns the external ids of all local sections; setupOnDeviceSections uses this list to find
	 * sections to delete.
	 */
	public Integer[] currentSectionIds(){
		
		String query = "SELECT external_id " +
						"FROM ondevice_sections";
		String[][] lookup = mDb.query( query );
		Integer[] returner = new Integer[ mDb.mQueryCount ];
		for( int sa = 0; sa < lookup.length; sa++ ){
			returner[sa] = AiSTr.denullifyInt( lookup[sa][0] );
		}
		
		return returner;
		
	}
	
	/**
	 * True when at least one section has the external id; a missing count row yields false.
	 */
	public boolean externalSectionIdExists( Integer external_id ){
		String query = "SELECT COUNT(*) AS count FROM ondevice_sections " +
						" WHERE external_id = " + external_id;
		
		String[][] lookup = mDb.query( query );
		
		boolean val = false;
		
		for( int sa = 0; sa < lookup.length; sa++ ){
			if( AiSTr.denullifyInt( lookup[sa][0] ) > 0 ){
				val = true;
			}
			
		}
		return val;
	}
	
	/**
	 * Empties the config, section, content, meta, sync and link tables. bible_versions,
	 * bible_books, bible_version_to_book and bible_access_history are not touched.
	 */
	public void deleteAllDatabaseData(){
		mDb.noReturnQuery( "DELETE FROM config_lookup" );
		mDb.noReturnQuery( "DELETE FROM ondevice_section_meta" );
		mDb.noReturnQuery( "DELETE FROM ondevice_sections" );
		mDb.noReturnQuery( "DELETE FROM section_content" );
		mDb.noReturnQuery( "DELETE FROM section_content_meta" );
		mDb.noReturnQuery( "DELETE FROM sync_objects" );
		mDb.noReturnQuery( "DELETE FROM playlist_to_section" );
		mDb.noReturnQuery( "DELETE FROM post_to_section" );
		mDb.noReturnQuery( "DELETE FROM sermon_to_playlist" );
	}
	
	/**
	 * The only theme name that saveThemeFromHashMap accepts.
	 */
	public String[] validThemes(){
		return new String[]{ "inspire" };
	}
	
	/**
	 * Both overloads update the existing last_sync row: this one with the current SFUtil
	 * timestamp, the other with the given value.
	 */
	public static void saveSyncTime(){
		SFApplication.getInstance().getDb().noReturnQuery( "UPDATE " +  
				"    config_lookup " +
				"SET" +  
				"	lookup_value = '" + String.valueOf( SFUtil.currentTimestamp() ) + "'" +
				" WHERE" +  
				"    lookup_key = 'last_sync'" );
	}
	
	public static void saveSyncTime( int syncTime){
		SFApplication.getInstance().getDb().noReturnQuery( "UPDATE " +  
				"    config_lookup " +
				"SET" +  
				"	lookup_value = '" + String.valueOf( syncTime ) + "'" +
				" WHERE" +  
				"    lookup_key = 'last_sync'" );
	}
	
	/**
	 * Rewrites every externalid meta value equal to oldId, across all content items.
	 */
	public static void changeExternalId( String oldId, String newId ){
		SFApplication.getInstance().getDb()
		.noReturnQuery( "" +
		"UPDATE	section_content_meta " + 
		"SET	meta_value = '" + newId + "' " + 
		"WHERE	meta_key = 'externalid' " + 
		"AND	meta_value = '" + oldId + "'" );
	}
	
	/**
	 * Adds the demoidsrearranged flag with value 1 only when no row has that key, so repeated
	 * calls insert it once.
	 */
	public static void recordDemoDataRearranged(){
		AiDb conn  = SFApplication.getInstance().getDb();
		String query = "SELECT COUNT(*) as count " +
						"FROM config_lookup " +
						"WHERE lookup_key = 'demoidsrearranged'";
		String[][] lookup = conn.query( query );
		Integer count = 0;
		for( int sa = 0; sa < lookup.length; sa++ ){
			count = AiSTr.denullifyInt( lookup[sa][0] );
		}
		if( count < 1 ){
			query = "INSERT INTO config_lookup (" +
					" lookup_key, " +
					" lookup_value ) " +
					" VALUES	( 'demoidsrearranged', '1' )";
			conn.noReturnQuery( query );
		}
	}

	/**
	 * Hash input for a link section: the section's first content value followed by the external
	 * id, so content "x" and id 42 give "x42". Returns "" when the section has no content.
	 */
	public String getLinkStringToHash( int externalId ){
		
		String query = "SELECT     content " +
				" FROM       section_content " + 
				" WHERE      ondevice_section_id = " + 
				" (SELECT id FROM ondevice_sections WHERE external_id = " + externalId + ")";
		String[][] lookup = mDb.query( query );
		return ( lookup.length > 0)? AiSTr.denullifyString( lookup[0][0] ) + externalId : ""; 
	}
	
	/**
	 * Hash input for a connect section: the email, phone, facebook, twitter and content meta
	 * joined in that order, then the external id. An absent key contributes "null", because string
	 * concatenation renders a null reference that way.
	 */
	public String getConnectStringToHash( int externalId ){
		
		String returner = "";
		String query = "SELECT     meta_key, meta_value " +
				" FROM       section_content_meta " +
				" WHERE      section_content_id = " +
				" (SELECT id FROM section_content WHERE ondevice_section_id = " +
				" 	(SELECT id FROM ondevice_sections WHERE external_id = " + externalId + "))";
		String[][] lookup = mDb.query( query );
		
		if( lookup.length > 0 ){
			HashMap<String, String> meta = new HashMap<String, String>();
			for( int sa = 0; sa < lookup.length; sa++ ){
				meta.put( AiSTr.denullifyString( lookup[sa][0] ), AiSTr.denullifyString( lookup[sa][1] ) );
			}
			returner = meta.get( "email" ) +
					meta.get( "phone" ) +
					meta.get( "facebook" ) +
					meta.get( "twitter" ) +
					meta.get( "content" ) + externalId;
		}
		
		return returner;
	}
	
	/**
	 * Same pattern for a location section, joining address, city, state and zip, then the external
	 * id.
	 */
	public String getLocationStringToHash( int externalId ){
		
		String returner = "";
		String query = "SELECT     meta_key, meta_value " +
				" FROM       section_content_meta " +
				" WHERE      section_content_id = " +
				" (SELECT id FROM section_content WHERE ondevice_section_id = " +
				" 	(SELECT id FROM ondevice_sections WHERE external_id = " + externalId + "))";
		String[][] lookup = mDb.query( query );
		
		if( lookup.length > 0 ){
			HashMap<String, String> meta = new HashMap<String, String>();
			for( int sa = 0; sa < lookup.length; sa++ ){
				meta.put( AiSTr.denullifyString( lookup[sa][0] ), AiSTr.denullifyString( lookup[sa][1] ));
			}
			returner = meta.get( "address" ) + meta.get( "city" ) + meta.get( "state" ) + meta.get( "zip" ) + externalId;
		}
		return returner;
	}
	
	/**
	 * Stream input joins the streamid, includedIn, type, content and url meta; unlike the connect
	 * and location variants, no external id is appended.
	 */
	public String getStreamStringToHash( int externalId ){
		
		String returner = "";
		String query = "SELECT     meta_key, meta_value " +
				" FROM       section_content_meta " +
				" WHERE      section_content_id = " +
				" (SELECT id FROM section_content WHERE ondevice_section_id = " +
				" 	(SELECT id FROM ondevice_sections WHERE external_id = " + externalId + "))";
		String[][] lookup = mDb.query( query );

		if( lookup.length > 0 ){
			HashMap<String, String> meta = new HashMap<String, String>();
			for( int sa = 0; sa < lookup.length; sa++ ){
				meta.put( AiSTr.denullifyString( lookup[sa][0] ), AiSTr.denullifyString( lookup[sa][1] ));
			}
			String[] keys = { "streamid", "includedIn", "type", "content", "url" };
			for( int sa = 0; sa < keys.length; sa++ ){
				returner += meta.get( keys[sa] );
			}
		}
		return returner;
	}
	
	/**
	 * Builds the string whose hash shows whether an object changed, chosen by SF_TAG. "theme"
	 * gives the trimmed navcolor setting; "section" concatenates the fields of every section in
	 * position order; "inbox" gives an empty string; any other tag combines content with the meta
	 * fields from getHashFieldMap.
	 */
	public String getStringToHash( int externalId, String SF_TAG ){
		String returner = "";
		
		if( SF_TAG.equals( "theme" ) ){
			return AiSTr.denullifyString( mDb.query( "" +
					"SELECT     lookup_value " +
					"FROM       config_lookup " +
					"WHERE      lookup_key = 'navcolor' " )[0][0].trim());
		} else if( SF_TAG.equals( "section" ) ){
			String query = "SELECT     id, position_index, display_label, layout, parent_id, external_id, sf_tag, titles_enabled ";
			query += " FROM       ondevice_sections ";
			query += " 			ORDER BY position_index";
			
			
			
			String[][] lookup = mDb.query( query );
			
			Integer sectionId;
			Integer position_index;
			String display_label;
			Integer layout;
			Integer parent_id;
			Integer external_id;
			String sf_tag;
			Integer titles_enabled;
			
			String retval = "";
			
			// Section Content Data
			for( int sa = 0; sa < lookup.length; sa++ ){
				sectionId = AiSTr.denullifyInt( lookup[sa][0] );
				position_index = AiSTr.denullifyInt( lookup[sa][1] );
				display_label = AiSTr.denullifyString( lookup[sa][2] );
				layout = AiSTr.denullifyInt( lookup[sa][3] );
				parent_id = AiSTr.denullifyInt( lookup[sa][4] );
				external_id = AiSTr.denullifyInt( lookup[sa][5] );
				sf_tag = AiSTr.denullifyString( lookup[sa][6] );
				titles_enabled = AiSTr.denullifyInt( lookup[sa][7] );
				
				String hashquery = "SELECT " +
						" 	meta_value " +
						" FROM " +
						" 		ondevice_section_meta " +
						" WHERE " +
						" 		meta_key = 'thumbnailorigin'" +
						" AND ondevice_section_data_id = " + sectionId;
				
				
				String[][] originLookup = mDb.query( hashquery );
				String thumbnailOrigin = "";
				// Section Meta Data
				for( int sb = 0; sb < originLookup.length; sb++ ){
					thumbnailOrigin = AiSTr.denullifyString( originLookup[0][0] );
				}
				retval = retval + position_index + display_label + layout +
				parent_id + external_id + sf_tag + titles_enabled +
				thumbnailOrigin;
			}
			return retval;
			
			
		}else if( SF_TAG.equals( "inbox" ) ){
			
		}else{
			
			//get section_content_id from section_content_meta where metakey = externalid and metavalue = externalId
			ArrayList<String> hashFields = this.getHashFieldMap( SF_TAG );
					
			HashMap<String, String> hashData = new HashMap<String, String>();
			
			// Finds the content item carrying this externalid meta, excluding content of inbox
			// sections so a notification with the same external id is not picked. With several
			// matches the last one wins; with none, contentId stays 0.
			String query = "SELECT     section_content_id " +
							" FROM       section_content_meta " +
							" WHERE      meta_key = 'externalid' AND	" +
							"			meta_value = '" + externalId + "'" +
							" AND section_content_id NOT IN ( SELECT id FROM section_content WHERE ondevice_section_id IN ( SELECT id FROM ondevice_sections WHERE sf_tag = 'inbox' ) )";
			String[][] lookup = mDb.query( query );
			
			Integer contentId = 0;
			for( int sa = 0; sa < lookup.length; sa++ ){
				contentId = AiSTr.denullifyInt( lookup[sa][0] );
			}
			
			
			//hash field map build query
			String inString = "";
			// Fields from index 1 on form the IN list; for "donate" the fields are donateurl and
			// includedin, which gives 'includedin'. Index 0 is handled separately below.
			for( int sa = 1; sa < hashFields.size(); sa++ ){
				inString += "'" + hashFields.get( sa ) + "'";
				if( sa + 1 != hashFields.size() ){
					inString += ", ";
				}
			}
			
			// For location and connect, the main value is field 0 taken from meta (address or
			// email); other tags take section_content.content instead.
			if( SF_TAG.equals( "location" ) || SF_TAG.equals( "connect" ) ){
				//content is in meta
				query = "SELECT meta_value FROM section_content_meta " +
						" WHERE section_content_id = " + contentId +
						" AND meta_key = '" + hashFields.get( 0 ) + "'";
				lookup = mDb.query( query );
				returner = "";
				for( int sa = 0; sa < lookup.length; sa++ ){
					returner += AiSTr.denullifyString( lookup[sa][0] ).trim();
				}
			}else{
				query = "SELECT     content " +
						" FROM       section_content " +
						" WHERE      id = " + contentId;
				lookup = mDb.query( query );
				returner = "";
				for( int sa = 0; sa < lookup.length; sa++ ){
					returner += AiSTr.denullifyString( lookup[sa][0] ).trim();
				}
			}
			query = "SELECT     meta_key, meta_value" +
					" FROM       section_content_meta" +
					" WHERE      section_content_id = " + contentId +
					" AND 			meta_key IN ( " + inString + " ) ";
			lookup = mDb.query( query );
			
			for( int sa = 0; sa < lookup.length; sa++ ){
				hashData.put( AiSTr.denullifyString( lookup[sa][0] ), AiSTr.denullifyString( lookup[sa][1] ));
			}
			
			// Extra fields are appended trimmed, in getHashFieldMap order, and missing ones are
			// skipped; for location the result is address, city, state and zip concatenated.
			for( int sa = 1; sa < hashFields.size(); sa++ ){
				String value = hashData.get( hashFields.get( sa ) );
				if( value != null ){
					returner += value.trim();
				}
			}
		}
		return returner;
	}
	
	/**
	 * Lists, per object type, the fields compared for change detection. getStringToHash treats
	 * element 0 as the main value and the rest as meta keys; an unknown type gives an empty list.
	 */
	public ArrayList<String> getHashFieldMap( String type ){
		//we need to return the fields that need to be checked for changes to know if we should issue an updater
		ArrayList<String> returner = new ArrayList<String>();
		if( type.equals( "post" ) || type.equals( "newsletter" )){
			 returner.addAll( Arrays.asList( new String[] {"title", "content", "postdate", "thumbnailorigin", "includedin" }) );
		} else if ( type.equals( "sermon" )) {
			returner.addAll( Arrays.asList( new String[] { "title", "description", "sermondate", "seriestitle", "preacher", "audiourl", "notesurl", "videourl", "isdownloadable" } ) );
		} else if ( type.equals( "playlist" ) ) {
			returner.addAll( Arrays.asList( new String[] { "title", "preacher", "thumbnailorigin", "includedIn" } ) );
		} else if( type.equals( "connect" )) {
			returner.addAll( Arrays.asList( new String[] { "email", "phone", "facebook", "twitter", "content", "includedin" } ) );
		} else if( type.equals( "location" ) ){
			returner.addAll( Arrays.asList( new String[] { "address", "city", "state", "zip" } ) );
		} else if( type.equals( "donate" )) {
			returner.addAll( Arrays.asList( new String[] { "donateurl", "includedin" } ) );
		}
		return returner;
	}
	
	/**
	 * Hashes the image file behind an object's thumbnail meta and stores it as an "image" hash.
	 * Does nothing when no thumbnail path is found.
	 */
	public void hashImage( int externalId ){
		String filepath = getPathOfImageToHash( externalId );
		if( filepath.equals( "" ) ){
			return;
		}
		try {
			
			// Stored thumbnail paths are relative to appfiles/custom under the application's files
			// directory.
			String hash = SFUtil.md5HashOfPath( SFApplication.getInstance().getFilesDir() + "/appfiles/custom/" + filepath );
			addHashData( externalId, hash, "image" );
		}catch( Exception e ){
			// Errors while reading or hashing the file are logged, and no hash is stored.
			e.printStackTrace();
			Log.e( "error", "ERROR hashing image ");
		}
	}
	
	/**
	 * Returns the thumbnail meta of the content item whose externalid meta matches, or "" when
	 * none does.
	 */
	public String getPathOfImageToHash( int externalId ){
		String query = "SELECT	meta_value " +
						"FROM 	section_content_meta " +
						"WHERE	meta_key = 'thumbnail' " +
						"AND 		section_content_id = " +
						"		(SELECT section_content_id " +
						" 		FROM 	section_content_meta " +
						"		WHERE	meta_key = 'externalid' AND meta_value = " + externalId + ")";
		String[][] docs = mDb.query( query );
		if( docs.length < 1 ){
			return "";
		}
		
		return AiSTr.denullifyString( docs[0][0] );
		
	}
	
	public int getExternalIdById( int dbId ){
		String query = "SELECT meta_value " +
				" FROM section_content_meta " +
				" WHERE meta_key = externalid " +
				" AND section_content_id = " +
				dbId;
		
		
		return -1;
	}
	
	/**
	 * Returns the tag of the section that owns a content row; the cell comes back as the database
	 * gave it, without AiSTr conversion.
	 */
	public String getTagById( int id ){
		
		return SFApplication.getInstance().getDb()
		.query( "SELECT sf_tag FROM ondevice_sections " + 
				" WHERE id = " +
				" (SELECT ondevice_section_id " + 
				" FROM section_content " +
				" WHERE id = " + id + ")" )[0][0];
	}
	
	public void firstTimeAddHashes( ArrayList<String[]> hashes ){
		
		for( int sa = 0; sa < hashes.size(); sa++ ){
			String[] entry = hashes.get( sa );
			String externalId = entry[0];
			String hash = entry[1];
			String SF_TAG = entry[2];
			if( SF_TAG.equals( "contact" ) && SF_TAG.equals( "location" )){
				SF_TAG.equals( "donate" );
			}
		}
		
	}
	
	/**
	 * Stores an object's hash in sync_objects. "theme" and "section" keep one row per type, with
	 * section stored as "sections": the row is inserted with id 0 while SFApplication reports an
	 * empty hash table, and updated by type otherwise. Other types are keyed by id and type,
	 * updated if present and inserted if not.
	 */
	public void addHashData( int externalId, String hash, String type ){
		
		AiDb conn = SFApplication.getInstance().getDb();
		
		
		String query;
		if( type.equals( "theme" ) || type.equals( "section" )){
			// The rename happens before either query is built, so inserts and updates both use
			// "sections".
			if( type.equals( "section" )){ type = "sections"; }
			// If the table is empty, insert a true blank.
			if( SFApplication.getInstance().isHashTableEmpty ) {
				query = "INSERT INTO	sync_objects " +
				" (sync_object_id, hash_value, object_type)" +
				" VALUES	" +
				"	( 0, '" + hash + "', '" + type +"'" +
				")";
			} else {
				//it's going to be theme or section so we need to do an update
				query = "UPDATE	sync_objects " + 
				" SET	hash_value = '" + hash + "' " + 
				"WHERE	object_type = '" + type + "'";
			}
		} else {

			//the external id may not exist and so we have to check for it
			query = "SELECT	COUNT(*) AS count FROM sync_objects " + 
			"WHERE	sync_object_id = " + externalId + " " + 
			"AND	object_type = '" + type + "'";
			String[][] query2 = conn.query( query );
			Integer count = AiSTr.denullifyInt( query2[0][0] );
			
			if ( count > 0 ) {
				// update
				query = "UPDATE	sync_objects " + 
						" SET	hash_value = '" + hash + "' " + 
						"WHERE	sync_object_id = " + externalId + " " +
						"AND	object_type = '" + type + "' ";
			} else {
				// put it in there
				query = "INSERT INTO	sync_objects " + 
				" 		(sync_object_id, hash_value, object_type) " +
				"VALUES	" + 
				"	( " + externalId + ", '" + hash + "', '" + type + "' " +
				")";
			}
		}
		mDb.noReturnQuery( query );
	}
	
	/**
	 * Deletes every sync_objects row with this id, whatever its object_type.
	 */
	public void removeHashData( int objectId ){
		AiDb conn = SFApplication.getInstance().getDb();
		
		String query = "DELETE FROM sync_objects WHERE sync_object_id = " + objectId;
		
		conn.noReturnQuery( query );
		
	}
	
	/**
	 * Returns the parent_id of the content item whose externalid meta matches.
	 */
	public int getParentId( int externalId ){
		String query = "SELECT parent_id FROM section_content " +
						"WHERE id = " +
						"	( SELECT section_content_id " +
						"	FROM section_content_meta " +
						"	WHERE meta_key = 'externalid' " +
						"	AND meta_value = " + externalId + " )" ;
		String[][] query1 = mDb.query( query );
		return AiSTr.denullifyInt( query1[0][0] );
	}
	
	public int getLayout( int position ){
		String layoutQuery = "Select layout From ondevice_sections " +
				" WHERE position_index = " + position;
		String[][] lookup = mApplication.getDb().query( layoutQuery );
		return AiSTr.denullifyInt( lookup[0][0] );
	}
	
	/**
	 * Returns the section's titles_enabled flag converted to boolean, defaulting to true when no
	 * section is at that position.
	 */
	public boolean getIsTitleEnabled( int position ){
		String titleQuery = "Select titles_enabled From ondevice_sections " +
				" WHERE position_index = " + position;
		String[][] lookup = mApplication.getDb().query( titleQuery );
		if( lookup.length > 0 ){
			return AiSTr.dbToBool( AiSTr.stringToInt( lookup[0][0] ) );
		}
		return true;
	}
	
	/**
	 * Returns at most the first 100 characters of the content meta of the item with this external
	 * id. A 250-character post yields its first 100 characters; no match yields "".
	 */
	public String getPostContentByExternalId( String externalId ){
		String query = "Select meta_value " +
				" From section_content_meta " +
				" WHERE meta_key = 'content' " +
				" AND section_content_id IN " +
				" 	(SELECT section_content_id " +
				" 	FROM section_content_meta " +
				" 	WHERE meta_key = 'externalid' " +
				" 	AND meta_value = '" + externalId + "')";
		String[][] query1 = mDb.query( query );
		if( query1.length > 0 ){
			if( AiSTr.denullifyString( query1[0][0] ).length() > 100 ){
				return AiSTr.denullifyString( query1[0][0] ).substring( 0, 100 );
			}
			return AiSTr.denullifyString( query1[0][0] );
		}
		return "";
	}
	
	/**
	 * Same 100-character truncation, applied to sermon descriptions.
	 */
	public String getSermonDescriptionByExternalId( String externalId ){
		String query = "Select meta_value " +
				" From section_content_meta " +
				" WHERE meta_key = 'description' " +
				" AND section_content_id IN " +
				" 	(SELECT section_content_id " +
				" 	FROM section_content_meta " +
				" 	WHERE meta_key = 'externalid' " +
				" 	AND meta_value = '" + externalId + "')";
		String[][] query1 = mDb.query( query );
		if( query1.length > 0 ){
			if( AiSTr.denullifyString( query1[0][0] ).length() > 100 ){
				return AiSTr.denullifyString( query1[0][0] ).substring( 0, 100 );
			}
			
			return AiSTr.denullifyString( query1[0][0] );
		}
		return "";
	}
	
	/**
	 * Returns the position of the section a post list is linked to, or -1 when it is not linked.
	 */
	public int getParentPositionForPostSectionId( int id ){
		String query = "SELECT position_index " +
				" FROM ondevice_sections " + 
				" WHERE id IN " +
				" 	(SELECT ondevice_section_id " +
				" 	FROM post_to_section " +
				" 	WHERE post_section_content_id = " + id + ")";
		String[][] query1 = mDb.query( query );
		if( query1.length > 0 ){
			return AiSTr.denullifyInt( query1[0][0] );
		}
		return -1;
	}
	
	/**
	 * Same lookup for playlists, matched with = on the link subquery.
	 */
	public int getParentPositionForPlaylistSectionId( int id ){
		String query = "SELECT position_index " +
				" FROM ondevice_sections " + 
				" WHERE id = " +
				" 	(SELECT ondevice_section_id " +
				" 	FROM playlist_to_section " +
				" 	WHERE playlist_section_content_id = " + id + ")";
		String[][] query1 = mDb.query( query );
		if( query1.length > 0 ){
			return AiSTr.denullifyInt( query1[0][0] );
		}
		return -1;
	}
	
	/**
	 * Returns the post_to_section content id whose externalid meta matches, or -1.
	 */
	public int getPostSectionIdByExternalId( int externalId ){
		String query = "SELECT post_section_content_id " +
				" FROM post_to_section " +
				" WHERE post_section_content_id " +
				" IN " +
				" 	(SELECT section_content_id " +
				" 	FROM " +
				" 	section_content_meta " +
				" 	WHERE " +
				" 	meta_key = 'externalid' " +
				" 	AND	meta_value = '" + externalId + "')";
		String[][] query1 = mDb.query( query );
		if( query1.length > 0 ){
			return AiSTr.denullifyInt( query1[0][0] );
		}
		return -1;
	}
	
	/**
	 * Returns the playlist that contains the sermon with this external id, or -1.
	 */
	public int getPlaylistSectionIdBySermonExternalId( int externalId ){
		String query = "SELECT playlist_section_content_id " +
				" FROM sermon_to_playlist " +
				" WHERE sermon_section_content_id " +
				" IN " +
				" 	(SELECT section_content_id " +
				" 	FROM " +
				" 	section_content_meta " +
				" 	WHERE " +
				" 	meta_key = 'externalid' " +
				" 	AND	meta_value = '" + externalId + "')";
		String[][] query1 = mDb.query( query );
		if( query1.length > 0 ){
			return AiSTr.denullifyInt( query1[0][0] );
		}
		return -1;
	}
	
	/**
	 * Returns the local id of the inbox section, or -1 when there is none.
	 */
	public int getInboxSectionId(){
		
		String query = "SELECT id " + "" +
				"FROM ondevice_sections " +
				"WHERE sf_tag = 'inbox' ";
		
		String[][] query1 = mDb.query( query );
		if( query1.length > 0 ){
			return AiSTr.denullifyInt( query1[0][0] );
		}
		return -1;
	}
	
	/**
	 * Returns titles_enabled of the section a playlist is linked to, defaulting to true.
	 */
	public boolean getTitlesEnabledByPlaylistId( int playlistID ){
		String query = "SELECT titles_enabled " +
				" FROM ondevice_sections " + 
				" WHERE id " +
				" IN " +
				" 	(SELECT ondevice_section_id " +
				" 	FROM " +
				" 	playlist_to_section " +
				" 	WHERE " +
				" 	playlist_section_content_id = " + playlistID + " )";
		
		String[][] query1 = mDb.query( query );
		if( query1.length > 0 ){
			return AiSTr.dbToBool( AiSTr.stringToInt( query1[0][0] ));
		}
		return true;
	}
	
	/**
	 * Adds only notifications that are not stored yet. A notification counts as stored when a
	 * content row has the same position_index (its postdate) and content (its title).
	 */
	public void saveInboxItems( ArrayList<HashMap<String, String>> notifications ){
		// Only notifications that aren't stored yet are inserted
		int inboxId = getInboxSectionId();
		Integer notificationIds[] = getNotificationSectionIds( inboxId );
		for( int sub = 0; sub < notifications.size(); sub++ ) {
			HashMap<String, String> notification = notifications.get( sub );
			String external_id = AiSTr.denullifyString(notification.get( "externalid" ));
			String postDate = AiSTr.denullifyString(notification.get( "postdate" ));
			String payload = AiSTr.denullifyString(notification.get( "payload" ));
			String alert = AiSTr.denullifyString(notification.get( "title" ));
			String coverImage = AiSTr.denullifyString(notification.get( "image" ));
			
			String objecttype = AiSTr.denullifyString(notification.get( "objecttype" ));
			
			String metaKeys[] = { "objecttype", "payload", "postdate", "image", "externalid" };
			String metaValues[] = { objecttype, payload, postDate, coverImage, external_id };
			
			// first let's see if it's new
			String query = "SELECT id " +
					" FROM section_content " +
					" WHERE position_index = " + postDate +
					"  AND	content = '" + AiSTr.dbEscape( alert ) + "'";
			
			String[][] query1 = mDb.query( query );
			if( query1.length == 0 ){
				// insertBlank creates an empty row and returns its id; the update fills that row
				// in, and the meta inserts reference it.
				int id = mDb.insertBlank( "section_content", "id" );
				String updateQuery;
				updateQuery = "UPDATE section_content " +
					" SET " +
					" 	ondevice_section_id = " + inboxId + ", " +
					" 		parent_id = 0, " +
					" 		position_index = " + postDate + ", " +
					" 		content = '" + AiSTr.dbEscape( alert ) + "', " +
					" 		last_update = " + SFUtil.currentTimestamp() + " " +
					" WHERE id = " + id;
				mDb.noReturnQuery( updateQuery );
				
				// Writes five meta rows per new notification, pairing metaKeys with metaValues
				// index by index.
				for( int metaKeysSub = 0; metaKeysSub < metaKeys.length; metaKeysSub++ ) {
					
					updateQuery = "INSERT INTO section_content_meta " +
						" (section_content_id, meta_key, meta_value) " +
						" VALUES (" + id + ", '" + metaKeys[metaKeysSub] + "', '" + AiSTr.dbEscape( metaValues[metaKeysSub] ) + "')";
					mDb.noReturnQuery( updateQuery );
				}
			}
		}
	}
	
	/**
	 * Returns the ids of all content rows in a section.
	 */
	public Integer[] getNotificationSectionIds( int sectionId ){
		String query = "SELECT id " + 
			" FROM section_content " +
			" WHERE ondevice_section_id = " + sectionId;
		String[][] query1 = mDb.query( query );
		
		Integer[] integers = new Integer[ query1.length ];
		for( int sa = 0; sa < query1.length; sa++ ){
			integers[sa] = AiSTr.denullifyInt( query1[sa][0] );
		}
		return integers;
	}
	
	/**
	 * Rebuilds the inbox from scratch. It deletes every content row of the inbox section with its
	 * meta, inserts one content row per notification using postdate as both position and
	 * last_update, then refreshes the inbox hash.
	 */
	public void processInbox( ArrayList<HashMap<String, String>> notifications ){
		
		Integer inboxId = 0;
		
		String query = "SELECT id " +
					" FROM ondevice_sections " +
					" WHERE sf_tag = 'inbox'";
		String[][] query1 = mDb.query( query );
		
		// With no inbox section, inboxId stays 0; if there are several, the last one wins.
		for( int sa = 0; sa < query1.length; sa++ ){
			inboxId = AiSTr.denullifyInt( query1[sa][0] );
		}
		
		// clear the current inbox content
		query = "SELECT id " +
				" FROM section_content " +
				" WHERE	ondevice_section_id = " + inboxId;
		query1 = mDb.query( query );
		for( int sa = 0; sa < query1.length; sa++ ){
			Integer tempcontentid = AiSTr.denullifyInt( query1[sa][0] );
			
			String delQuery = "DELETE FROM section_content_meta " +
					" WHERE section_content_id = " + tempcontentid; 
			mDb.noReturnQuery( delQuery );
			delQuery = "DELETE FROM section_content " +
					" WHERE id = " + tempcontentid;
			mDb.noReturnQuery( delQuery );
		}
		ArrayList<String> queries = new ArrayList<String>();
		HashMap<String, String> dictionary;
		String insertQuery;
		for( int sub = 0; sub < notifications.size(); sub++ ) {
			dictionary = notifications.get( sub );
			
			insertQuery = "INSERT INTO	section_content " +
					" 				(id, ondevice_section_id, parent_id, position_index, content, last_update) " +
					"VALUES			" +
					"			(NULL, " + inboxId + ", 0, " +
					" 				" + Integer.valueOf( dictionary.get( "postdate" ) ) + ", " +
					" 				'" + AiSTr.dbEscape( dictionary.get( "title" ) ) + "', " +
					" 				" + Integer.valueOf( dictionary.get( "postdate" ) ) + ")";
			
			
			
			
			
			mDb.noReturnQuery( insertQuery );
			// The new row's id is captured right after its insert; the meta statements are queued
			// with that id and run only after all content rows exist.
			Integer lastId = mDb.getLastIdFromTable( "section_content" );
			
			insertQuery = "INSERT INTO section_content_meta " +
					" (section_content_id, meta_key, meta_value) " +
					" VALUES " +
					" (" + lastId + ", 'objecttype', '" + AiSTr.dbEscape( dictionary.get( "objecttype" ) ) + "')";
			queries.add( insertQuery );
			
			insertQuery = "INSERT INTO section_content_meta " +
					" (section_content_id, meta_key, meta_value) " +
					" VALUES " +
					" (" + lastId + ", 'payload', '" + AiSTr.dbEscape( dictionary.get( "payload" ) ) + "')";
			queries.add( insertQuery );
			
			insertQuery = "INSERT INTO section_content_meta " +
					" (section_content_id, meta_key, meta_value) " +
					" VALUES " +
					" (" + lastId + ", 'image', '" + AiSTr.dbEscape( dictionary.get( "image" ) ) + "')";
			queries.add( insertQuery );
			
			insertQuery = "INSERT INTO section_content_meta " +
					" (section_content_id, meta_key, meta_value) " +
					" VALUES " +
					" (" + lastId + ", 'externalid', '" + AiSTr.dbEscape( dictionary.get( "externalid" ) ) + "')";
			queries.add( insertQuery );
			
			insertQuery = "INSERT INTO section_content_meta " +
					" (section_content_id, meta_key, meta_value) " +
					" VALUES " +
					" (" + lastId + ", 'postdate', '" + AiSTr.dbEscape( dictionary.get( "postdate" ) ) + "')";
			queries.add( insertQuery );
			
		}
		
		for( String sub : queries ){
			mDb.noReturnQuery( sub );
		}
		
		
		// The hash is computed from the rebuilt rows, so it has to follow the queued meta inserts.
		this.saveInboxHash();
		
	}
	
	/**
	 * Hashes the inbox state. For each inbox content row in position order it appends content,
	 * payload, position, image and externalid, then stores the MD5 of the whole string on the
	 * existing 'inbox' sync_objects row.
	 */
	public void saveInboxHash(){
		String query = "SELECT		sc.content as content, sc.position_index as position, sc.id as id " +
				" FROM		section_content sc, ondevice_sections ods" +
				" WHERE		ods.sf_tag = 'inbox'" +
				" AND 			sc.ondevice_section_id = ods.id" +
				" ORDER BY	sc.position_index";
		String[][] query1 = mDb.query( query );
		String combo = "";
		
		Integer contentId;
		Integer position;
		for( int sa = 0; sa < query1.length; sa++ ){
			String value = AiSTr.denullifyString( query1[sa][0] );
			position = AiSTr.denullifyInt( query1[sa][1] );
			contentId = AiSTr.denullifyInt( query1[sa][2] );
			
			HashMap<String, String> keyVals = new HashMap<String, String>();
			String metaQuery = "SELECT meta_key, meta_value FROM section_content_meta WHERE section_content_id = " + contentId;
			String[][] metaQuery1 = mDb.query( metaQuery );
			for( int x = 0; x < metaQuery1.length; x++ ) {
				keyVals.put( AiSTr.denullifyString( metaQuery1[x][0] ), AiSTr.denullifyString( metaQuery1[x][1] ) );
			}
			combo += value + keyVals.get( "payload" ) + position + keyVals.get( "image" ) + keyVals.get( "externalid" );
		}
		String updateQuery = "UPDATE		sync_objects " +
				" SET		hash_value = '" + SFUtil.md5( combo ) + "' " +
				" WHERE		object_type = 'inbox'";
		mDb.noReturnQuery( updateQuery );
	}
	
	/**
	 * Returns the abbreviations of all stored versions, downloaded or not.
	 */
	public String[] getBibleVersionsOnDevice(){
		String query = "SELECT	abbreviation " +
						" FROM	bible_versions ";
		String[][] query1 = mDb.query( query );
		String[] bibles = new String[ query1.length ];
		for( int sa = 0; sa < query1.length; sa++ ){
			bibles[sa] = AiSTr.denullifyString( query1[sa][0] );
		}
		return bibles;
	}
	
	/**
	 * Removes a version together with its book links and its 'version' meta entries. The links are
	 * deleted first because their subquery finds the version id through the bible_versions row
	 * deleted next.
	 */
	public void removeBibleVersion( String ref ){
		String deleteQuery = "DELETE  FROM   bible_version_to_book "+
				" WHERE   version_id = "+
				"	(SELECT  id "+
				"	FROM   bible_versions "+
				"	WHERE   abbreviation = '" + ref + "')";
		mDb.noReturnQuery( deleteQuery );
		
		deleteQuery = "DELETE  FROM   bible_versions "+
				" WHERE   abbreviation = '" + ref + "'";
		mDb.noReturnQuery( deleteQuery );
		
		String updateQuery = "DELETE FROM section_content_meta " + 
				" WHERE meta_key = 'version' " + 
				" AND meta_value = '" + ref + "'";
		mDb.noReturnQuery( updateQuery );
	}
	
	/**
	 * Creates a version row from JSON, links its books, fills bible_books only for the first
	 * version, and attaches the version to the bible section's content through 'version' meta.
	 */
	public void addBibleVersion( JSONObject json, String ref ){
		// The blank row is created before the try, so if a later step throws, it remains with
		// whatever fields were already set.
		int version_id = mDb.insertBlank( "bible_versions", "id" );
		try {
			
			String updateQuery = " UPDATE bible_versions " + 
					" SET "	+
					"	abbreviation = '" + AiSTr.dbEscape( ref ) + "', " +
					"	full_name = '" + AiSTr.dbEscape( java.net.URLDecoder.decode( String.valueOf( json.get( "full_name" ) ), "UTF-8" ) ) + "', " +
					"	copyright = '" + AiSTr.dbEscape( java.net.URLDecoder.decode( String.valueOf( json.get( "copyright" ) ), "UTF-8" ) ) + "', " +
					"	sync_version = '" + AiSTr.dbEscape( String.valueOf( json.get( "sync_version" ) ) ) + "', " +
					"	language = '" + AiSTr.dbEscape( String.valueOf( json.get( "language" ) ) ) + "', " +
					"	api_provider = '" + AiSTr.dbEscape( String.valueOf( json.get( "api_provider" ) ) ) + "', " +
					"	api_key = '" + AiSTr.dbEscape( String.valueOf( json.get( "api_key" ) ) ) + "', " +
					"	path = '" + AiSTr.dbEscape( String.valueOf( json.get( "path" ) ) ) + "', " +
					"	is_downloaded = 0, " +
					"	access_time = " + json.get( "access_time" ) + " " +
					" WHERE id = " + version_id;
			
			mDb.noReturnQuery( updateQuery );
			
			JSONObject info = (JSONObject)json.get( "book_info" );
			// Checked once, before the loop; books inserted during the loop do not change it, so
			// every book of that first version is added.
			boolean booksPopulated = bibleBooksPopulated();
				Iterator<String> iter = info.keys();
				while( iter.hasNext() ) {
					String key = iter.next();
					// Only object values of book_info are treated as books, and their keys become
					// the book abbreviations.
					if(info.get( key ) instanceof JSONObject){
						
						JSONObject single = (JSONObject)info.get( key );
						addBibleBookForVersion( single, version_id );
						if( !booksPopulated ) {
							addBibleBooks( single, key );
						}
					}
				}
			
			String[][] bibleContent = mDb.query( " SELECT id " + 
					" FROM section_content "+
					" WHERE ondevice_section_id = "+
					" 	(SELECT id "+
					"	FROM ondevice_sections "+
					"		WHERE sf_tag = 'bible')" );
			
			// Attaches to the first content row of the bible section; if that section has no
			// content row, no meta is written.
			if( bibleContent.length > 0 ){
				updateQuery = " INSERT INTO section_content_meta " +
						" (section_content_id, meta_key, meta_value)"+
						" VALUES "+
						" ("+AiSTr.denullifyInt( bibleContent[0][0] )+", 'version', '" + AiSTr.dbEscape( ref ) + "') ";
				mDb.noReturnQuery( updateQuery );
			}
			
		}catch( Exception e ){
			e.printStackTrace();
			Log.e( "error", "Exception in add bible version" );
		}
	}
	
	/**
	 * True when bible_books has at least one row; otherwise it runs a DELETE on the table and
	 * returns false.
	 */
	public boolean bibleBooksPopulated(){
		
		String query = "SELECT COUNT(*) as count " + 
				" FROM bible_books ";
		String[][] query1 = mDb.query( query );
		
		if( AiSTr.denullifyInt( query1[0][0] ) >= 1 ) {
			return true;
		}
		
		query = "DELETE FROM bible_books ";
		mDb.noReturnQuery( query );
		return false;
	}
	
	/**
	 * The book id is the JSON "order" value, matching book_id in addBibleBookForVersion. Failures
	 * such as a missing key are printed and the book is skipped.
	 */
	public void addBibleBooks( JSONObject json, String ref ){

		try {
			String query = "INSERT INTO bible_books "+
					" (id, abbreviation, full_name ) "+
					" VALUES (" + json.getInt( "order" ) +
					", '" + AiSTr.dbEscape( ref ) + "', '" + AiSTr.dbEscape( java.net.URLDecoder.decode( String.valueOf( json.get( "name" ) ), "UTF-8" ) )+ "') ";
			mDb.noReturnQuery( query );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Links one book to a version, taking both book_id and book_order from "order"; getBookIndex
	 * later subtracts one from that order.
	 */
	public void addBibleBookForVersion( JSONObject json, int version_id ){
		
		try {
			String query = "INSERT INTO bible_version_to_book "+
					" (version_id, book_id, last_chapter, book_order ) "+
					" VALUES (" + version_id +
					", " + json.getInt( "order" ) + ", " + json.getInt( "last_chapter" ) + ", " + json.getInt( "order" )+ ")";
			mDb.noReturnQuery( query );
		}catch( JSONException e ) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Hashes the set of stored versions: abbreviations in alphabetical order, each followed by
	 * version. For example, "abc" and "xyz" with version 3 give "abc3xyz3", whose MD5 is stored as
	 * the object's "bible" hash.
	 */
	public void holyHash( int version, int objectID ){

		String query = "SELECT	abbreviation " +
						" FROM	bible_versions " +
						" ORDER BY abbreviation ";
		String[][] query1 = mDb.query( query );
		String holyHash = "";
		
		for( int sa = 0; sa < query1.length; sa++ ){
			holyHash += AiSTr.denullifyString( query1[sa][0] ) + version;
		}
		addHashData( objectID, SFUtil.md5( holyHash ), "bible" );
	}
	
	/**
	 * Stores a calendar for the section whose external_id is includedIn. It reuses the section's
	 * first content row or creates one, sets that row's content to uniqueId, and replaces all its
	 * meta with four rows.
	 */
	public void addCalendar( String uniqueId, String includedIn, String parsedContent, String rawContent ){
	
		String query = "SELECT id " +
				" FROM section_content " +
				" WHERE ondevice_section_id = " + 
				" (SELECT id FROM ondevice_sections " +
				" 	WHERE external_id = " + includedIn + ")";
		String[][] query1 = mDb.query( query );
		Integer lastId = 0;
		if( query1 != null && query1.length > 0 ){
			lastId = AiSTr.denullifyInt( query1[0][0] );
		}else{
			query = " SELECT id " +
					" FROM ondevice_sections " + 
					" WHERE external_id = " + includedIn;
			query1 = mDb.query( query );
			// A blank content row is created only when the section itself exists; otherwise the
			// error is logged.
			if( query1.length > 0 ){
				lastId = mDb.insertBlank( "section_content", "id" );
				
			}else{
				Log.e( "error", "ERROR: Can't find ondevice_section_id" );
			}
		}
		
		String updateQuery = " UPDATE section_content " +
					" SET ondevice_section_id = " +
					" 	( SELECT id " +
					" 	FROM ondevice_sections " +
					" 	WHERE external_id = " + includedIn + " ), " +
					" 		content = '" + AiSTr.dbEscape( uniqueId ) + "', " +
					" 		last_update = " + SFUtil.currentTimestamp() +
					" WHERE id = " + lastId; 
		mDb.noReturnQuery( updateQuery );
		
		updateQuery = "DELETE FROM section_content_meta " +
				" WHERE section_content_id = " + lastId;
		mDb.noReturnQuery( updateQuery );
		
		String[] metaKeysArg = {"calendarid", "includedin", "parsedcontent", "content"};
		String[] metaKeysVal = {AiSTr.dbEscape(uniqueId), AiSTr.dbEscape(includedIn), AiSTr.dbEscape(parsedContent), AiSTr.dbEscape(rawContent)};
		for( int sa = 0; sa < metaKeysArg.length; sa++ ){
			updateQuery = "INSERT INTO section_content_meta " +
					" (section_content_id, meta_key, meta_value) " +
					" VALUES ( " + lastId + ", '" + metaKeysArg[sa] + "', '" + metaKeysVal[sa].trim() + "') ";
			mDb.noReturnQuery( updateQuery );
		}
		
	}
	
	/**
	 * Hashes the calendarid, includedin and content of the first calendar item whose includedin
	 * meta matches, and stores the result as a "calendar" hash.
	 */
	public void hashCalendar( int externalId, String includedIn ){
		String query;
		String[] columns = { "calendarid", "includedin", "content" };
		String[] columnVals = new String[columns.length];
		
		query = " SELECT section_content_id " +
				" FROM section_content_meta " + 
				" WHERE meta_key = 'includedin' " + 
				" AND meta_value = '" + includedIn + "'";
		
		
		String[][] query1 = mDb.query( query );
		if( query1 != null && query1.length > 0 ){
			String sectionContentId = query1[0][0];
			
			try{
				for( int sa = 0; sa < columns.length; sa++ ){
					query = " SELECT meta_value " +
							" FROM section_content_meta " +
							" WHERE meta_key = '" + columns[sa] + "' " +
							" AND section_content_id = " + sectionContentId;
					
					query1 = mDb.query( query );
					if( query1 != null && query1.length > 0 ){
						columnVals[sa] = query1[0][0];
					}
				}
				// A missing value leaves null in columnVals; its trim then throws
				// NullPointerException, and the catch logs instead of hashing.
				addHashData( externalId, SFUtil.md5( columnVals[0].trim() + columnVals[1].trim() + columnVals[2].trim() ), "calendar" );
			}catch( Exception e ){
				e.getStackTrace();
				Log.e( "ERROR", "Could not hash calendar" );
			}
			
		}
		
	}
	
	/**
	 * Returns the parsedcontent meta of the calendar section at
	 * mApplication.currentCalendarPosition, or "" when there is none.
	 */
	public String getEventData() {

		String query = " SELECT meta_value " + 
						" FROM section_content_meta "+
						" WHERE meta_key = 'parsedcontent'" +
						" AND section_content_id = " +
						" 	( SELECT id FROM section_content WHERE ondevice_section_id = " +
						"		( SELECT id FROM ondevice_sections WHERE position_index = " + mApplication.currentCalendarPosition +
						"	)" + 
						"	)";
		String[][] query1 = mDb.query( query );
		if( query1 != null && query1.length > 0 ){
			return query1[0][0];
		}
		
		return "";
	}
	
	
	/**
	 * Runs the given statement unchanged, without reading any result.
	 */
	public void debugQuery( String q ){
		mDb.noReturnQuery( q );
	}
	
	/**
	 * Replaces the content meta of the stream section at mApplication.currentVideoStreamPosition;
	 * only an existing content meta row is changed.
	 */
	public void setStreamData( String streamData ){
		// find the primary id
		String query = " SELECT id FROM section_content " + 
				" 	WHERE ondevice_section_id = " + 
				"		( SELECT id FROM ondevice_sections " + 
				"		WHERE position_index = " + mApplication.currentVideoStreamPosition + " ) ";
		String[][] query1 = mDb.query( query );
		if( query1 != null && query1.length > 0 ){
			query = " UPdate section_content_meta " + 
					" SET meta_value = '" + AiSTr.dbEscape( streamData ) + "'" +
					" WHERE section_content_id = " + 
					AiSTr.denullifyInt( query1[0][0] ) +
					" AND meta_key = 'content'";
			mDb.noReturnQuery( query );
		}
		
	}

	/**
	 * A comma-separated list of quoted tags pasted into SQL IN clauses; sections whose tag is not
	 * listed are left out of getTopLevelSectionIds and getMoreData.
	 */
	public String getTagsToShow(){
		return "'posts', 'sermons', 'contact', 'location', 'donate', 'bible', 'more', 'inbox', 'calendar', 'newsletter','link','stream'";
	}
	
}
