package com.selriro.sfchurchapp_98dc026edb740227.models;

import com.cyreza.base.AiSTr;

import java.util.HashMap;

/**
 * Holds one item of the "more" list built from a key-value map of item data.
 */
public class SFMoreModel {

    // Members
    public String mThumbnailURL = ""
            , mThumbnailPath = ""
            , mTitle = ""
            , mType = "";
    public int mPosition;


    // Constructor
    public SFMoreModel( HashMap<String,String> itemData ) {
        refreshMembers( itemData );
    }


    // Refresh members with current data
    public void refreshMembers( HashMap<String,String> itemData ) {

        // Initialize member variables
        mThumbnailURL = "";
        mThumbnailPath = "";
        mTitle = "";
        mType = "";
        mPosition = -1;

        // Pull the information out of the hash map that was passed in and save it into model object
        mThumbnailURL = itemData.get( "thumbnailorigin" );
        mThumbnailPath = itemData.get( "thumbnail" );
        mTitle = itemData.get( "display_label" );
        mType = itemData.get( "sf_tag" );
        // A missing or non-numeric position falls back to whatever denullifyInt returns in place
        // of the -1 default.
        mPosition = AiSTr.denullifyInt( itemData.get( "position_index" ) );
    }
}
