package com.selriro.sfchurchapp_98dc026edb740227.base;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.selriro.sfchurchapp_98dc026edb740227.R;

/**
 * Push helper created by SFMainActivity.onCreate. It makes the notification channel pushes are
 * shown in, and when the app was opened from a push, stores that push (SFPushHandler) so that
 * onResume handles it.
 */
public class NotificationUtils {

    private static final String CHANNEL_ID = "default";

    public NotificationUtils( Context context ) {

        if ( Build.VERSION.SDK_INT >= 26 ) {
            NotificationManager manager = ( NotificationManager ) context.getSystemService( Context.NOTIFICATION_SERVICE );
            manager.createNotificationChannel( new NotificationChannel( CHANNEL_ID, context.getString( R.string.app_name ), NotificationManager.IMPORTANCE_DEFAULT ) );
        }

        // A launch from the recent apps list carries the old push again; it was stored already.
        if ( context instanceof Activity ) {
            Intent intent = ( ( Activity ) context ).getIntent();
            Bundle extras = intent != null ? intent.getExtras() : null;
            if ( extras != null && extras.containsKey( "channel" )
                    && ( intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY ) == 0 ) {
                new SFPushHandler( context ).prepareIncoming( extras );
            }
        }
    }
}
