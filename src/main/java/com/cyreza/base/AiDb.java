package com.cyreza.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SQLiteOpenHelper subclass that opens its file directly by path under the app files directory,
 * not through the helper's own database location.
 */
public class AiDb extends SQLiteOpenHelper{
	public static String DB_NAME = "com.selriro.churchapp.sqlite";
	public static String DB_PATH = "/databases/";
	// shared application
	private SFApplication mApplication = SFApplication.getInstance();
	private String mTag = "Class_AiDb";
	// context
	public Context mContext;
	private SQLiteDatabase mDatabase; 
	public int mDataVersion;
	public int mQueryCount;
	public String[] mFieldNames;
	public boolean neededSetup;
	public String mDeviceDbPath;
	protected String mDbName;
	protected String mDbPath;
	private boolean mUsingSecondaryDatabase;
	private boolean mUpgradeInProgress;
	private boolean mShouldUpdate;
	
	public AiDb( Context context ) {
		// Version 1 is fixed here; schema changes run through doUpgrade and the numbered .sql
		// files, so onUpgrade stays empty.
		super( context, DB_NAME, null, 1 );
		mContext = context;
		mUsingSecondaryDatabase = false;
		setupMembers();
		// Make sure the database folder exists
		File dataPath = new File( mContext.getFilesDir() + DB_PATH );
		if ( !dataPath.exists() ) {
			// Only the last folder level is created; the files directory itself already exists.
			dataPath.mkdir();
		}
		// Open our database normally
		openDatabase();
	}
	
	/**
	 * Call this to load a secondary database
	 * @param context
	 * @param filePath
	 * @param name
	 */
	public AiDb( Context context, String filePath, String name ) {
		// A secondary database never copies the bundled asset; createDatabase skips it, so the
		// file at filePath must already exist.
		super( context, name, null, 1 );
		mContext = context;
		mDbPath = filePath;
		mDbName = name;
		mUsingSecondaryDatabase = true;
		setupMembers();
		openDatabase();
	}
	
	private void setupMembers() {
		mDataVersion = 0;
		mQueryCount = 0;
		mFieldNames = new String[ 0 ];
		neededSetup = false;
		mUpgradeInProgress = false;
		// Make sure the database name and path are set if they weren't before
		mDbName = mDbName == null ? DB_NAME : mDbName;
		mDbPath = mDbPath == null ? DB_PATH : mDbPath;
	}
	
	/**
	 * Call this method on an instance of our AiDb to create the local file,
	 * at the interior path for this application
	 */
	public void createDatabase() throws IOException {
		// Check if the database exists
		boolean dbExists = checkDatabase();
		// If we intend to set up a secondary remote database here, the createDatabase()
		// call should not perform anything
		if ( !dbExists && !mUsingSecondaryDatabase ) {
			// Recreate it
			Log.d( mTag, "Db does not exist" );
			// Get a read-only database (makes sure the folders are correct)
		    try {
		    	// Errors here are only logged; the copy below still runs and writes to
		    	// mDeviceDbPath.
		    	this.getReadableDatabase();
		    } catch( Exception e ) {
		    	Log.d( mTag, "EXCEPTION D4: " + e.toString() );
		    }
		    // Copy the file
		    try {
		    	copyDatabase();
		    } catch (IOException e) {
    		    // The IOException is turned into an Error, so callers that catch only Exception
    		    // will not catch it.
    		    throw new Error("Error copying database: " + e.toString());
        	}
		}
	}
	
	/**
	 * Counts the database as present only if the file exists and SQLite can open it read-only; an
	 * unreadable or corrupt file counts as missing and gets overwritten by the asset copy.
	 */
	private boolean checkDatabase() {
		SQLiteDatabase checkDb = null;
		try { 
			File file = new File( mDeviceDbPath );
			if ( file.exists() ) {
				checkDb = SQLiteDatabase.openDatabase( mDeviceDbPath, null, SQLiteDatabase.OPEN_READONLY );
			}
		} catch( Exception e ) {}
		if ( checkDb != null ) {
			checkDb.close();
		}
		return checkDb != null;
	}
	
	private void copyDatabase() throws IOException{
		// Create the given streams
		InputStream input = null;
		try {
			// The asset name is always DB_NAME, even when mDbName was given another value.
			input = mContext.getAssets().open( DB_NAME );
		} catch( Exception e ) {
			Log.d( mTag, "Exception DA1: " + e.toString() );
		}
		// Creates or truncates the target file even if the asset failed to open; in that case
		// input stays null and the read below throws.
		OutputStream output = new FileOutputStream( mDeviceDbPath );
		// Prepare to copy
		byte[] buffer = new byte[ 1024 ];
		int length;
		// Do the copy
		try {
			while ( ( length = input.read( buffer ) ) > 0 ) {
				output.write( buffer, 0, length );
			}
		} catch( Exception e ) {
			Log.d( mTag, "Exception DA2: " + e.toString() );
			// A copy that broke off is deleted, so it is never taken for the database; the next open
			// copies the asset again.
			output.close();
			new File( mDeviceDbPath ).delete();
			throw new IOException( e );
		}
		// Flush the output
		output.flush();
		// Close the streams
		output.close();
		input.close();
		// Flip our flag
		neededSetup = true;
	}
	
	/**
	 * Opens the database, recreating it if necessary
	 * @throws SQLiteException
	 */
	public void openDatabase() throws SQLiteException {
		// Recomputed on every call so checkDatabase and the copy always use the current path and
		// name.
		mDeviceDbPath = mContext.getFilesDir() + mDbPath + mDbName;
		// Attach the database, if we need it
		if ( mDatabase == null || !mDatabase.isOpen() ) {
			// Check if the database exists
			boolean dbExists = checkDatabase();
			if ( !dbExists ) {
				// Try creating the database
				try {
					this.createDatabase();
				} catch( Exception e ) {
					// Any failure to create, including the Error thrown by copyDatabase, becomes
					// this Error without the original cause.
					throw new Error("Cannot create the database");
				}
			}
			// Attach the database in read/write mode
			try {
				// An open failure is only logged, so mDatabase can still be null or closed
				// afterwards; later calls then open again.
				mDatabase = SQLiteDatabase.openDatabase( mDeviceDbPath, null, SQLiteDatabase.OPEN_READWRITE );
			} catch( Exception e ){
			    Log.d( mTag, "EXCEPTION: " + e.getMessage() );
			}
		}
	}
	
	/**
	 * Closes only when a database is open; otherwise super.close() is not called either.
	 */
	public synchronized void close () {
	    // If we have a valid database, disconnect it
	    if ( mDatabase != null && mDatabase.isOpen() ) {
	    	mDatabase.close();
	    	// Holdover from default behavior
	    	super.close();
	    }
	}
	
	/**
	 * Call this to create a void record in a given table
	 * @param tableName Name of the SQL table in which to create a record
	 * @param idColumn Name of the id column in the SQL table
	 * @return the id of the new record
	 */
	public int insertBlank( String tableName, String idColumn ) {
		// Table and column names are joined into the SQL as they are, so they must come from code
		// and never from user input.
		String queryString = "INSERT INTO " + tableName + " ( " + idColumn + " ) VALUES ( NULL )";
		noReturnQuery( queryString );
		// Prep the id
		int id = 0;
		// Get last row id
		queryString = "SELECT last_insert_rowid() FROM " + tableName;
		// Run query
		String[][] dbResult = query ( queryString );
		// Process result
		for ( int i = 0; i < dbResult.length; i++ ) {
			id = Integer.valueOf( dbResult[ i ][ 0 ] );
		}
		// Return record id, if applicable
		return id;
	}
	
	public int insertBlank ( String tableName, String idColumn, String[] columns,
			int[] data ) {
		return 0;
	}
	
	public void onCreate ( SQLiteDatabase qDb ) {
		// Do nothing (DB already created)
	}
	
	public void onUpgrade ( SQLiteDatabase qDb, int oldVersion, int newVersion ) {
	}
	
	public void noReturnQuery ( String queryString ) {
		if ( mDatabase == null || !mDatabase.isOpen() ) {
			openDatabase();
		}
		try {
			mDatabase.execSQL( queryString );
		} catch( SQLiteException sle ) {
			Log.d( mTag, "Exception D1: " + sle.getMessage() );
		}
	}
	
	public void noReturnQuery ( String queryString, Object[] bindArgs ) {
		if ( mDatabase == null || !mDatabase.isOpen() ) {
			openDatabase();
		}
		try {
			mDatabase.execSQL( queryString, bindArgs );
		} catch( SQLiteException sle ) {
			Log.d( mTag, "Exception D1: " + sle.getMessage() );
		}
	}
	
	public String[][] query( String queryString ) {
		return query( queryString, null );
	}
	
	public String[][] query( String queryString, String[] selectionArgs ) {
		// Force-open the connection, if necessary
		if ( mDatabase == null || !mDatabase.isOpen() ) {
			Log.d( mTag, "Had to open the database" );
			openDatabase();
		}
		// Handle the query
		Cursor results = null;
		try {
			results = mDatabase.rawQuery( queryString, selectionArgs );
			// The count is kept for getQueryCount; on an error this keeps its previous value.
			mQueryCount = results.getCount();
			// Process it into a two-dimensional array of strings
			int numRows = results.getCount();
			int numCols = results.getColumnCount();
			// clean up column names
			mFieldNames = null;
			// grab new values
			mFieldNames = results.getColumnNames();
			// Rows first, then columns: a 3-row, 2-column result gives acc[3][2]. SQL NULL values
			// become null entries.
			String acc[][] = new String[ numRows ][ numCols ];
			int j = 0;
			while ( results.moveToNext() ) {
				for ( int i = 0; i < numCols; i++) {
					// Integers are read as long and floats as double, so 2.75 and values beyond the
					// int range come back whole.
					if ( results.getType( i ) == Cursor.FIELD_TYPE_INTEGER ) {
						acc[ j ][ i ] = String.valueOf( results.getLong( i ) );
					} else if ( results.getType( i ) == Cursor.FIELD_TYPE_FLOAT ) {
						acc[ j ][ i ] = String.valueOf( results.getDouble( i ) );
					} else {
						acc[ j ][ i ] = results.getString( i );
					}
				}
				++j;
			}
			return acc;
		} catch ( SQLiteException sle ) { // Handle and return void
			Log.d( mTag, "Exception RmDb.query(): " + sle.getMessage() );
			return new String[ 0 ][ 0 ];
		} finally {
			if ( results != null ) {
				results.close();
			}
		}
	}
	
	public boolean queriesFromAttached( String[] queryStrings, String secondaryDbPath ) {
		boolean success = true;
		// Force-open the connection, if necessary
		if ( mDatabase == null || !mDatabase.isOpen() ) {
			openDatabase();
		}
		// Steps: attach secondary database
		String queryString = "ATTACH DATABASE '" + secondaryDbPath + "' AS attachedDb";
		try {
			// Run the attach
			mDatabase.execSQL( queryString );
			// Run each of the stored queries
			for ( int i = 0; i < queryStrings.length; i++ ) {
				// The statements run in order; the first failure skips the rest and is returned
				// as false.
				mDatabase.execSQL( queryStrings[ i ] );
			}
		} catch( SQLiteException sle ) {
			Log.d( mTag, "Exception D1: " + sle.getMessage() );
			success = false;
		}
		// Close the database connection
		mDatabase.close();
		return success;
	}
		
	public int getQueryCount () {
		return mQueryCount;
	}
	
	public static boolean fixBoolean( int bit ) {
		if ( bit == 0 ) {
			return false;
		} else {
			return true;
		}
	}
	
	public static int fixDbBoolean( boolean bool ) {
		if ( bool ) {
			return 1;
		} else {
			return 0;
		}
	}
	
	public void copyTestDatabase(String source) throws IOException{
		// Create the given streams
		InputStream input = null;
		try {
			input = mContext.getAssets().open(source);
		} catch (Exception e) {
			Log.d(mTag, "Exception DA1: " + e.toString());
		}
		OutputStream output = new FileOutputStream(mDeviceDbPath);
		// Prepare to copy
		byte[] buffer = new byte[1024];
		int length;
		// Do the copy
		try {
			while ((length = input.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
		} catch (Exception e) {
			Log.d(mTag, "Exception DA2: " + e.toString());
		}
		// Flush the output
		output.flush();
		// Close the streams
		output.close();
		input.close();
	}

	/**
	 * Applies any pending schema update files to the database
	 */
	public void doUpgrade() {
		// Check to see if an upgrade is already going on
		if ( !mUpgradeInProgress ) {
			// Set update in progress
			mUpgradeInProgress = true;
			mApplication.isUpdatingDB = true;
			// ensure the files are present (copied from assets if necessary)
			SFConfig.databaseFileSync();
			// Get current version
			int currentVersion = getCurrentVersion();
			// Get max version desired
			int maxVersion = getMaxUpdateVersion();
			// Check if an update is needed!
			if ( maxVersion > currentVersion ) {
				// The flags below are reset only if this returns normally; if it throws, both stay
				// true.
				upgradeToMaxVersion( currentVersion, maxVersion );
			}
			// The flags are cleared even when no upgrade was needed.
			mUpgradeInProgress = false;
			mApplication.isUpdatingDB = false;
		}
	}
	
	public boolean checkForV2update() {
		boolean didUpgradeToV2 = false;
		
		// Every check is run; any one of them passing marks the upgrade as done
		if( isFieldFilled( "playlist_section_content_id", "playlist_to_section" ) ) {
			didUpgradeToV2 = true;
		}
		if( isFieldFilled( "post_section_content_id", "post_to_section" ) ) {
			didUpgradeToV2 = true;
		}
		if( isFieldFilled( "id", "bible_versions" ) ) {
			didUpgradeToV2 = true;
		}
		
		return didUpgradeToV2;
	}
	
	/**
	 * Get the current version of the database
	 * @return
	 */
	private int getCurrentVersion() {
		// Create query
		String queryString = "SELECT     MAX( version_number ) as version " +
							 "FROM       schema_versions ";
		// Initialize version tracker
		int versionNumber = 0;
		// Run the query
		String[][] dbResult = query( queryString );
		// Process result
		// Should be just one
		for ( int i = 0; i < dbResult.length; i++ ) {
			// MAX() on an empty table yields NULL, which denullifyInt turns into 0, so every
			// update file counts as pending.
			versionNumber = AiSTr.denullifyInt( dbResult[ i ][ 0 ] );
		}
		return versionNumber;
	}
	
	/**
	 * Gets the maximum appropriate version number for an update
	 * @return
	 */
	private int getMaxUpdateVersion() {
		// Prep config object
		SFConfig config = new SFConfig();
		// Process file list
		File[] files = new File( mContext.getFilesDir() + config.mDbUpdatesPath ).listFiles(); // watch out for nullptr
		// Initialize highest version number tracker
		int highestVersion = 0;
		// Get them all
		if ( files != null ) {
			for ( File file : files ) {
				// Process only SQL files
				String path = file.getPath();
				String name = path.substring( path.lastIndexOf( '/' ) + 1 );
				if ( name.endsWith( ".sql" ) ) {
					// Get only the version number
					int version = Integer.parseInt( name.replace( ".sql", "" ) );
					if ( version > 0 ) {
						// Test to see if higher than current
						if ( version > highestVersion ) {
							highestVersion = version;
						}
					}
				}
			}
		}
		return highestVersion;
	}
	
	private void upgradeToMaxVersion( int currentVersion, int maxVersion ) {
		// Set up tools
		// Prep config object
		SFConfig config = new SFConfig();
		int nextVersion = currentVersion + 1; // incremented once
		String queryString;
		// Main loop: process update files one by one
		for ( int v = nextVersion; v <= maxVersion; v++ ) {
			File upgradeFile = new File( mContext.getFilesDir() + config.mDbUpdatesPath + v + ".sql" );
			// Make sure the file exists
			if ( upgradeFile.exists() ) {
				// start assuming valid
				mShouldUpdate = true;
				// Make sure this hasn't already been done
				if ( v == 2 && !shouldUpdateTwo() ) {
					mShouldUpdate = false;
				} else if ( v == 3 && !shouldUpdateThree() ) {
					mShouldUpdate = false;
				} else if ( v == 5 && !shouldUpdateFive() ) {
					mShouldUpdate = false;
				}
				// If that all above checks out, perform the update...
				if ( mShouldUpdate ) {
					// Save here
					queryString = "";
					// for use in query preformatting
					int i;
					// Read file line by line
					try ( FileReader upgradeFileReader = new FileReader( upgradeFile );
							BufferedReader bufferReader = new BufferedReader( upgradeFileReader ) ) {
						String line = "";
						while ( ( line = bufferReader.readLine() ) != null ) {
							queryString += line + "\n";
						}
					} catch( Exception e ) {
						Log.e( mTag, "Exception reading file: " + e.getLocalizedMessage() );
						// A file read in part runs nothing and stays unrecorded, so the next upgrade
						// tries it again.
						return;
					}
					// Split it up into individual queries
					String qSets[] = queryString.split( ";\n" );
					// Run each one
					for ( i = 0; i < qSets.length; i++ ) {
						// Sometimes the split creates an empty extra array item -- ignore those
						if ( qSets[ i ].length() > 0 ) {
							// Executed individually
							query( qSets[ i ] );
						}
					}
				}
				// Mark it done
				recordSchemaVersion( v );
			}
		}
	}
	
	/**
	 * Tests to see if version 2 should be performed
	 * @return boolean with test results
	 */
	private boolean shouldUpdateTwo() {
		// Skipped if ondevice_sections already has an external_id column.
		boolean shouldUpdate = false;
		// Only update if external_id is not present on ondevice_sections
		if ( !fieldExistsInTable( "external_id", "ondevice_sections" ) ) {
			shouldUpdate = true;
		}
		return shouldUpdate;
	}
	
	/**
	 * Tests to see if version 3 should be performed
	 * @return boolean with test results
	 */
	private boolean shouldUpdateThree() {
		boolean shouldUpdate = false;
		// Only update if the bible_access_history table does not exist yet
		if ( !tableExists( "bible_access_history" ) ) {
			shouldUpdate = true;
		}
		return shouldUpdate;
	}
	
	/**
	 * Tests to see if version 5 should be performed
	 * @return boolean with test results
	 */
	private boolean shouldUpdateFive() {
		boolean shouldUpdate = false;
		// Only update if the post_to_section table does not exist yet
		if ( !tableExists( "post_to_section" ) ) {
			shouldUpdate = true;
		}
		return shouldUpdate;
	}
	
	/**
	 * Returns true when at least one row has a non-empty value, and false for an all-empty table
	 * or a failed query.
	 */
	private boolean isFieldFilled( String field, String table ) {
		// preset the return
		boolean isFilled = false;
		// get the record count!
		String queryString = "SELECT COUNT(*)" +
							 "  FROM " + table +
							 "  WHERE " + field + " != '' ";
		String dbResult[][] = query( queryString );
		if ( dbResult.length > 0 ) {
			if ( AiSTr.denullifyInt( dbResult[ 0 ][ 0 ] ) != 0 ) {
			    isFilled = true;
			} else {
				isFilled = false;
			}
		}
		return isFilled;
	}
	
	/**
	 * Test to see if a field exists in a table
	 * @param field field to test
	 * @param table table to search in
	 * @return boolean result of test
	 */
	private boolean fieldExistsInTable( String field, String table ) {
		// preset the return
		boolean fieldExists = false;
		// get the table info!
		String queryString = "PRAGMA table_info( '" + table + "' )";
		String dbResult[][] = query( queryString );
		// process the table info!
		for ( int i = 0; i < dbResult.length; i++ ) {
			String[] line = dbResult[ i ];
			// Direct comparison required
			for ( int j = 0; j < line.length; j++ ) {
				if ( line[ j ] != null && line[ j ].equals( field ) ) {
					fieldExists = true;
				}
			}
		}
		return fieldExists;
	}
	
	/**
	 * Test to determine if a table exists
	 * @param table table to find
	 * @return boolean result of test
	 */
	private boolean tableExists( String table ) {
		// preset the return
		boolean tableExists = false;
		// get the record count!
		String queryString = "SELECT COUNT(*) as count FROM sqlite_master WHERE type='table' AND name='" + table + "'";
		String dbResult[][] = query( queryString );
		for ( int i = 0; i < dbResult.length; i++ ) {
			if ( AiSTr.denullifyInt( dbResult[ i ][ 0 ] ) > 0 ) {
				tableExists = true;
			}
		}
		return tableExists;
	}
	
	/**
	 * Record the schema version in the local database
	 * @param version Database version number being marked
	 */
	private void recordSchemaVersion ( int version ) {
		// count records with passed version
		int recordCount = 0;
		// get the record count!
		String queryString = "SELECT COUNT(*) AS count FROM " +
							 "schema_versions WHERE " +
							 "version_number = " + version;
		String dbResult[][] = query( queryString );
		for ( int i = 0; i < dbResult.length; i++ ) {
			recordCount = AiSTr.denullifyInt( dbResult[ i ][ 0 ] );
		}
		// process the query
		if ( recordCount > 0 ) {
			queryString = "UPDATE schema_versions SET " +
						  "update_time = " + SFUtil.currentTimestamp() + 
						  " WHERE version_number = " + version;
		} else {
			queryString = "INSERT INTO schema_versions ( version_number, update_time ) " +
						  "values( " + version + ", " + SFUtil.currentTimestamp() + " )";
		}
		// perform the query
		noReturnQuery( queryString );
	}
	
	/**
	 * Checks whether the database needs to be deleted or not
	 */
	public void CheckDatabaseForV2() {
		// When the checks fail, all data is cleared. Setting mLastSync applies only to this new
		// SFConfig instance.
		if( !checkForV2update() ) {
			// need to blow out database
			SFAppData db = new SFAppData();
			SFConfig config = new SFConfig();
			// do clear all
			db.deleteAllDatabaseData();
			// nuke lastSync variable
			config.mLastSync = 0;
		}
	}
	
	/**
	 * Dirty, universal method to get the last inserted ID for a given table
	 * @param table
	 * @return
	 */
	public Integer getLastIdFromTable( String table ) {
		// set up query
		String queryString = "SELECT ROWID FROM " + table + 
							 " ORDER BY ROWID DESC LIMIT 1";
		// prep return value
		Integer id = 0;
		// run query
		String[][] dbResult = query( queryString );
		for ( int i = 0; i < dbResult.length; i++ ) {
			// assuming only one result
			id = AiSTr.denullifyInt( dbResult[ i ][ 0 ] );

		}
		return id;
	}
}
