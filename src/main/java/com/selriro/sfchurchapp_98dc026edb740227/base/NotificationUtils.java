package com.selriro.sfchurchapp_98dc026edb740227.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Push helper created by SFMainActivity.onCreate. When the app was opened from a push, it stores
 * that push (SFPushHandler) so that onResume handles it.
 */
public class NotificationUtils {

    /**
     * context must be the launching Activity; any other Context fails the cast below with a
     * ClassCastException.
     */
    public NotificationUtils( Context context ) {

        // A launch from the recent apps list carries the old push again; it was stored already.
        Intent intent = ( ( Activity ) context ).getIntent();
        if ( intent.hasExtra( "channel" )
                && ( intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY ) == 0 ) {
            new SFPushHandler( context ).prepareIncoming( intent.getExtras() );
        }
    }
}
