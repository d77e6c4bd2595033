/*
 * Keeps the latest push notification's channel and payload in the config_lookup table and reads
 * them back later. prepareIncoming sorts an incoming extras Bundle into a simple push, keyed by
 * its url, or a deep push, keyed by a content id. Both paths end in savePush, which replaces any
 * stored pair. getPush loads the stored pair into mChannel and mPayload, and clearPush deletes it.
 */
package com.selriro.sfchurchapp_98dc026edb740227.base;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_98dc026edb740227.R;

import io.sentry.Sentry;

public class SFPushHandler {

    private AiDb mDb;
    private SFApplication mApplication = SFApplication.getInstance();

    /**
     * Stays -1, and mPayload stays "", when getPush finds no stored rows.
     */
    public int mChannel = -1;
    public String mPayload = "";

    public SFPushHandler(Context context) {
        mDb = mApplication.getDb();
    }

    public SFPushHandler getPush() {

        String query = "SELECT\t\tlookup_key, lookup_value " +
                "FROM\t\tconfig_lookup " +
                "WHERE\t\tlookup_key = 'pushchannel' OR " +
                "\t\t\tlookup_key = 'pushpayload'";

        String[][] setup = mDb.query( query );
        for ( int i = 0; i < setup.length; i++ ) {
            String lookupName = AiSTr.denullifyString( setup[i][0] );
            String lookupValue = AiSTr.denullifyString( setup[i][1] );

            if ( lookupName.equals( "pushchannel" ) ) {
               mChannel = Integer.valueOf( lookupValue );
            } else if ( lookupName.equals( "pushpayload" ) ) {
                mPayload = lookupValue;
            }
        }

        return this;
    }

    public void prepareIncoming( Bundle extras ) {
        String channel = ( extras.getString( "channel", "" ) );

        try {
            Integer pushChannel = Integer.valueOf( channel );
            // Any channel other than the simple one goes to consumeDeepPush, which applies its own
            // range check. An absent or non-numeric channel makes valueOf throw, and the error is
            // logged and sent to Sentry with nothing saved.
            if ( pushChannel == mApplication.getResources().getInteger(R.integer.push_channel_simple )) {
                consumeSimplePush(extras);
            } else {
                consumeDeepPush(extras);
            }
        } catch ( Exception e ) {
            Log.e( "mTag", "ERROR: Could not handle push" );
            Sentry.capture( e );
        }
    }

    public void consumeSimplePush( Bundle extras ) {
        String hrefContent = ( extras.getString( "url", "" ) );
        if ( hrefContent.length() <= 0 ) {
            hrefContent = "";
        }
        savePush( mApplication.getResources().getInteger(R.integer.push_channel_simple), hrefContent );
    }

    public void consumeDeepPush( Bundle extras ) {
        String deepContentId = ( extras.getString( "id", "" ) );
        Integer channel = Integer.valueOf( extras.getString( "channel", "0" ) );

        //if channel isn't within range, this isn't a deep push
        if ( channel < mApplication.getResources().getInteger(R.integer.push_channel_sermon) ||
                channel > mApplication.getResources().getInteger(R.integer.push_channel_post) ) {
            return;
        }

        // An empty id is stored as "0".
        if ( deepContentId.length() < 1 ) {
            deepContentId = "0";
        }

        savePush( channel, deepContentId );
    }

    public void clearPush() {
        if ( mDb == null ) {
            mDb = mApplication.getDb();
        }

        String query = "DELETE FROM\tconfig_lookup " +
                "WHERE\t\t\tlookup_key = 'pushchannel' OR " +
                "\t\t\t\tlookup_key = 'pushpayload'";
        mDb.noReturnQuery( query );
    }

    public void savePush ( int channel, String payload ) {
        // Clearing first keeps at most one row per key. The channel is an int, so only the payload
        // goes through dbEscape before it is placed in the SQL text.
        clearPush();
        String query = "INSERT INTO\tconfig_lookup " +
                "\t\t\t\t( lookup_key, lookup_value ) " +
                "VALUES\t\t\t( 'pushchannel', '" + String.valueOf( channel ) + "' )";
        mDb.noReturnQuery( query );
        query = "INSERT INTO\tconfig_lookup " +
                "\t\t\t\t( lookup_key, lookup_value ) " +
                "VALUES\t\t\t( 'pushpayload', '" + AiSTr.dbEscape( payload ) + "' )";
        mDb.noReturnQuery( query );
    }
}
