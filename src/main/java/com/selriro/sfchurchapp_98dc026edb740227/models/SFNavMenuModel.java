package com.selriro.sfchurchapp_98dc026edb740227.models;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;

/**
 * Loads one row of ondevice_sections by id into public fields.
 */
public class SFNavMenuModel {

    // Members
    public int mId
            , mUiLocation
            , mPositionIndex
            , mLastUpdate
            , mExternalId
            , mLayout;
    public String mSfTag
            , mDisplayLabel
            , mCurrentTheme;
    public boolean mTitlesEnabled;
    private AiDb mDb;


    // Constructor
    public SFNavMenuModel() {
        this( 0 );
    }
    public SFNavMenuModel( int sectionId ) {
        // Negative ids are clamped to 0.
        mId = sectionId < 0 ? 0 : sectionId;
        mDb = SFApplication.getInstance().getDb();
        refreshMembers();
    }


    // Refresh members with current data
    public void refreshMembers() {

        // Initialize member variables
        this.mSfTag = "";
        this.mDisplayLabel = "";
        this.mUiLocation = 0;
        this.mPositionIndex = 0;
        this.mLastUpdate = 0;
        this.mExternalId = 0;
        this.mTitlesEnabled = true;
        // These defaults remain when no row matches the id.
        this.mLayout = -1;

        // Get the database if not already set
        if ( mDb == null ) {
            mDb = SFApplication.getInstance().getDb();
        }

        // Create new config object to grab values from
        SFConfig sfConfig = new SFConfig();
        // The theme is only filled from the config once, so a later refresh keeps the theme that
        // was already set.
        if ( mCurrentTheme == null || mCurrentTheme.length() < 1 ) {
            mCurrentTheme = sfConfig.mTheme;
        }

        // Prepare the query and get data from local database
        String sql = "SELECT     sf_tag, display_label, ui_location, position_index, last_update, external_id, titles_enabled, layout "
                +    "FROM       ondevice_sections "
                +    "WHERE      id = " + mId;
        String[][] results = mDb.query( sql );

        // Iterate through results if needed...should just be one
        for ( int i = 0; i < results.length; i++ ) {
            this.mSfTag = AiSTr.denullifyString( results[i][0] );
            this.mDisplayLabel = AiSTr.denullifyString( results[i][1] );
            this.mUiLocation = AiSTr.denullifyInt( results[i][2] );
            this.mPositionIndex = AiSTr.denullifyInt( results[i][3] );
            this.mLastUpdate = AiSTr.denullifyInt( results[i][4] );
            this.mExternalId = AiSTr.denullifyInt( results[i][5] );
            this.mTitlesEnabled = AiDb.fixBoolean( AiSTr.denullifyInt( results[i][6] ) );
            this.mLayout = AiSTr.denullifyInt( results[i][7] );
        }
    }


    // Static method that returns all of the top level nav menu items as objects
    public static SFNavMenuModel[] getTopLevel() {

        // Declare model array
        SFNavMenuModel[] topMenuItems;

        // Call method that will get the top menu item Ids
        SFAppData appData = new SFAppData();
        // The returned array keeps the order of the ids, and each model runs its own query.
        Integer[] topLevelSectionIds = appData.getTopLevelSectionIds();

        // Set the lenth of the return array from the number of Ids that have been querried
        topMenuItems = new SFNavMenuModel[ topLevelSectionIds.length ];

        // Loop through the Ids and get the object and add it to the array
        for ( int i = 0; i < topLevelSectionIds.length; i++ ) {
            topMenuItems[ i ] = new SFNavMenuModel( topLevelSectionIds[ i ] );
        }

        return topMenuItems;
    }



}
