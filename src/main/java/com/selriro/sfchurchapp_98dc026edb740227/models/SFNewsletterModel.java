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

/**
 * Reads and writes a newsletter item stored as a section_content row plus key-value rows in
 * section_content_meta.
 */
public class SFNewsletterModel {

    // Members
    public int mId
            , mPostDate
            , mExternalId;

    public String mSfTag
            , mTitle
            , mThumbnail
            , mThumbnailOrigin
            , mContent
            , mShowDate;
    private AiDb mDb;


    // Constructor
    public SFNewsletterModel() {
        this( 0 );
    }
    public SFNewsletterModel( int id )  {
        // An id of 0 means not yet saved; saveMembers inserts a new row for it.
        mId = id < 0 ? 0 : id;
        mSfTag = "newsletter";
        mDb = SFApplication.getInstance().getDb();
        refreshMembers();
    }


    // Refresh members with latest datas
    public void refreshMembers() {

        // Initialize option members
        mTitle = "";
        mContent = "";
        mThumbnail = "";
        mPostDate = 0;
        mShowDate = "";
        mExternalId = 0;
        mThumbnailOrigin = "";

        // Prepare database query
        if ( mDb == null ) {
            mDb = SFApplication.getInstance().getDb();
        }
        // The content column holds the item's title, which is why it is read into mTitle.
        String sql = "SELECT     COALESCE( content, '' ) as content "
                + "FROM       section_content "
                + "WHERE      id = " + mId;
        String[][] results = mDb.query( sql );

        // Loop through results and add to member
        for ( int i = 0; i < results.length; i++ ) {
            mTitle = AiSTr.denullifyString( results[i][0] );
        }

        // Prepare next database query
        sql = "SELECT     meta_key, meta_value "
                + "FROM       section_content_meta "
                + "WHERE      section_content_id = " + mId;
        results = mDb.query( sql );

        // Loop through results and update members
        for ( int i = 0; i < results.length; i++ ) {
            String key = AiSTr.denullifyString( results[i][0] );
            String value = AiSTr.denullifyString( results[i][1] );
            if ( key.equals( "thumbnail" ) ) {
                if ( value.length() > 0 ) {
                    mThumbnail = value;
                } else {
                    mThumbnail = "";
                }
            } else if ( key.equals( "postdate" ) ) {
                mPostDate = AiSTr.denullifyInt( value );
                // postdate is stored in seconds, and Date expects milliseconds, for example 1000
                // becomes 1000000.
                Date postDate = new Date( ( long ) mPostDate * 1000 );
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "MMMM d\nyyyy" );
                mShowDate = simpleDateFormat.format( postDate );
            } else if ( key.equals( "externalid" ) ) {
                // Unlike the other numeric keys, this throws on an empty or non-numeric value.
                mExternalId = Integer.valueOf( value );
            } else if ( key.equals( "thumbnailorigin" ) ) {
                mThumbnailOrigin = value;
            } else if( key.equals( "content" ) ) {
                mContent = value;
            }
        }
    }
    public static SFNewsletterModel[] getAll() {
        Integer[] allIds = getAllIds();
        SFNewsletterModel[] arrayToReturn = new SFNewsletterModel[ allIds.length ];
        for ( int i = 0; i < allIds.length; i++ ) {
            arrayToReturn[ i ] = new SFNewsletterModel( allIds[ i ] );
        }
        return arrayToReturn;
    }
    /**
     * Items are sorted by position_index, highest first; setOrder fills that column from postdate
     * so the newest come first.
     */
    public static Integer[] getAllIds() {
        String sql = "SELECT     id "
                + "FROM       section_content "
                + "WHERE      ondevice_section_id = "
                + "\t\t\t(SELECT id FROM ondevice_sections WHERE sf_tag = '" + new SFNewsletterModel().mSfTag + "') AND "
                + "\t\t\tparent_id = 0 ORDER BY"
                + "\tposition_index DESC";
        AiDb db = SFApplication.getInstance().getDb();
        String[][] results = db.query( sql );
        Integer[] returnValues = new Integer[ results.length ];
        for ( int i = 0; i < results.length; i++ ) {
            returnValues[ i ] = AiSTr.denullifyInt( results[ i ][ 0 ] );
        }
        return returnValues;
    }
    /**
     * When nothing matches, the returned model has id 0 and default fields; when several match,
     * the last one is used.
     */
    public static SFNewsletterModel objectFromExternalId( int externalId ) {
        SFNewsletterModel newModel = new SFNewsletterModel( 0 );
        String sql = "SELECT     section_content.id AS id "
                + "FROM       section_content, section_content_meta "
                + "WHERE      section_content.ondevice_section_id = "
                + "\t\t\t\t(SELECT id FROM ondevice_sections WHERE sf_tag = '" + newModel.mSfTag + "') AND "
                + "\t\t\tsection_content.parent_id = 0 AND "
                + "\t\t\tsection_content_meta.section_content_id = section_content.id AND "
                + "\t\t\tsection_content_meta.meta_key = 'externalid' AND "
                + "\t\t\tsection_content_meta.meta_value = " + externalId;
        AiDb db = SFApplication.getInstance().getDb();
        String[][] results = db.query( sql );
        for ( int i = 0; i < results.length; i++ ) {
            int id = AiSTr.denullifyInt( results[ i ][ 0 ] );
            newModel = new SFNewsletterModel( id );
        }
        return newModel;
    }


    // Save members to database with current content
    public void saveMembers( boolean forceThumbnailDownload ) {

        // Initialize insert variable and update main section content
        boolean insert = false;
        if ( mId == 0 ) {
            // Meta rows are created with blank values for a new item, because the updates below
            // only change rows that already exist.
            mId = mDb.insertBlank( "section_content", "id" );
            insert = true;
        }

        // Prepare database query
        String sql = "UPDATE\t\tsection_content "
                + "SET\t\tcontent = '" + AiSTr.dbEscape( mTitle ) + "', "
                + "\t\t\tondevice_section_id = "
                + "\t\t\t\t( SELECT id FROM ondevice_sections WHERE sf_tag = 'newsletter' ) "
                + "WHERE\t\tid = " + mId;
        mDb.noReturnQuery( sql );

        // Set local variables we need for meta data
        String[] metaKeys = { "postdate", "content", "thumbnail", "thumbnailorigin", "externalid" };

        // If this is an insert, we need to insert these meta data keys with blank values first
        if ( insert ) {
            for ( int i = 0; i < metaKeys.length; i++ ) {
                sql = "INSERT INTO\tsection_content_meta "
                        + "\t\t\t\t( section_content_id, meta_key, meta_value ) VALUES"
                        + "\t\t\t( " + mId + ", '" + metaKeys[ i ] + "', '' )";
                mDb.noReturnQuery( sql );
            }
        }

        // Add current values to hash map and save to database
        HashMap<String, String> metaValues = new HashMap<>();
        metaValues.put( "postdate", String.valueOf( mPostDate ) );
        metaValues.put( "content", mContent );
        metaValues.put( "thumbnail", mThumbnail );
        metaValues.put( "thumbnailorigin", mThumbnailOrigin );
        metaValues.put( "externalid", String.valueOf( mExternalId ) );

        // Loop through hash map and update the meta data for each key value
        for( Map.Entry<String,String> entry : metaValues.entrySet() ) {
            sql = "UPDATE\t\tsection_content_meta "
                    + "SET\t\tmeta_value = '" + AiSTr.dbEscape( entry.getValue() ) + "' "
                    + "WHERE\t\tsection_content_id = " + mId + " AND "
                    + "\t\t\tmeta_key = '" + entry.getKey() + "' ";
            mDb.noReturnQuery( sql );
        }

        // When forced, download the thumbnail and store its local path
        if ( forceThumbnailDownload ) {
            SFCustomDownload customDownload = new SFCustomDownload();
            String newPath = "";
            // A failed download still writes an empty thumbnail path.
            try {
                newPath = customDownload.downloadFile( mThumbnailOrigin );
            } catch ( Exception e ) {
                // Download failures are ignored; the path stays empty
            }

            // Save the thumbnail path, here and in the model
            mThumbnail = newPath;
            sql = "UPDATE\t\tsection_content_meta "
                    + "SET\t\tmeta_value = '" + newPath + "' "
                    + "WHERE\t\tsection_content_id = " + mId + " AND "
                    + "\t\t\tmeta_key = 'thumbnail' ";
            mDb.noReturnQuery( sql );
        }
    }


    // Delete self from database
    public void remove() {

        // Create config object
        SFConfig config = new SFConfig();

        // If we have a thumbnail, delete it
        if ( mThumbnail.length() > 0 ) {
            String path = config.mCustomAssetPath + mThumbnail;
            File imageFile = new File( path );
            // The file is removed before the rows so the stored thumbnail name is still known.
            imageFile.delete();
        }

        // Delete the meta data
        String sql = "DELETE FROM\tsection_content_meta "
                + "WHERE\t\tsection_content_id = " + mId;
        mDb.noReturnQuery( sql );

        // Delete section from the section content database
        sql = "DELETE FROM\tsection_content "
                + "WHERE\t\tid = " + mId;
        mDb.noReturnQuery( sql );

        // Delete from the posts to section database
        sql = "DELETE FROM\tpost_to_section "
                + "WHERE\t\t\tpost_section_content_id = " + mId;
        mDb.noReturnQuery( sql );
    }


    // Static method that sets the order of every item
    public static void setOrder() {

        // Get database
        AiDb database = SFApplication.getInstance().getDb();
        SFNewsletterModel[] fullModelArray = SFNewsletterModel.getAll();

        // Loop through the models and set the order of each one
        for ( int i = 0; i < fullModelArray.length; i++ ) {

            // Get local object
            SFNewsletterModel object = fullModelArray[ i ];

            // Querry results
            String sql = "SELECT     meta_value "
                        + "FROM       section_content_meta "
                        + "WHERE      section_content_id = " + object.mId + " AND "
                        + "\t\t\tmeta_key = 'postdate'";
            String[][] results = database.query( sql );

            // Save temp show date
            int showDate = 0;

            // Loop through the querry results and set show date
            for ( int j = 0; j < results.length; j++ ) {
                showDate = AiSTr.denullifyInt( results[ j ][ 0 ] );
            }

            // Set the order
            sql = "UPDATE\t\tsection_content "
                    + "SET\t\tposition_index = " + showDate + " "
                    + "WHERE\t\tid = " + object.mId;
            database.noReturnQuery( sql );
        }
    }


    // Save the current hash value of the item to database
    public String saveHashValue() {

        // Create new app data object
        SFAppData appData = new SFAppData();

        // Calculate the hash and get rid of old one from database
        String hash = calculateHashValue();
        // Old hash rows are keyed only by external id, so they are deleted before inserting to
        // keep one row per item.
        String sql = "DELETE FROM sync_objects WHERE sync_object_id = " + mExternalId;
        mDb.noReturnQuery( sql );

        // Save the new hash value to the database
        sql = "INSERT INTO sync_objects ( sync_object_id, hash_value, object_type ) "
                + "VALUES ( " + mExternalId + ", '" + hash + "', 'newsletter' )";
        mDb.noReturnQuery( sql );

        // Hash the images
        appData.hashImage( mExternalId );

        return hash;
    }


    // Calculate the hash value and return String
    public String calculateHashValue() {

        // Hash the content and return
        String cleanContent = mContent.trim();
        String stringForMd5 = mTitle
                + cleanContent
                + mPostDate
                + mThumbnailOrigin;
        return SFUtil.md5( stringForMd5 );
    }
}
