/*
 * Downloads a Bible version on an AsyncTask worker thread, then moves the zip from the custom
 * asset folder into the version folder, unpacks it and deletes the zip. onPostExecute runs on the
 * main thread, rolls back a failed version, clears the download flag and refreshes the Bible
 * screen if it is showing.
 */
package com.selriro.sfchurchapp_98dc026edb740227.base;

import android.app.Activity;
import android.os.AsyncTask;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFBibleActivity;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a Bible version's zip in the background and unpacks it into
 * files/appfiles/bibles/<abbr>/ as <BOOK>/<n>.html. The version abbreviation is the last segment
 * of the URL. The caller has already marked the version downloaded and set isDownloadingBible.
 */
public class SFBibleDownloader {

    SFApplication mApplication = SFApplication.getInstance();

    public void downloadBible( String url ) {
        new BibleDownloadTask().execute( url );
    }

    /**
     * Returns null on success, else the error message.
     */
    private class BibleDownloadTask extends AsyncTask<String, Void, String> {

        String mAbbreviation;
        File mVersionDir;

        @Override
        protected String doInBackground( String... params ) {

            mAbbreviation = params[0].substring( params[0].lastIndexOf( "/" ) + 1 );
            mVersionDir = new File( mApplication.getFilesDir() + "/" + mApplication.getString( R.string.sf_bibles_path ) + "/" + mAbbreviation );
            try {
                mVersionDir.mkdirs();
                String zipName = new SFCustomDownload().downloadFile( params[0] );
                // downloadFile saves under the custom asset folder, so the zip is moved to where
                // unpackZip looks for it.
                new File( new SFConfig().mCustomAssetPath + zipName ).renameTo( new File( mVersionDir, zipName ) );

                boolean unpacked = SFUtil.unpackZip( mVersionDir.getPath(), zipName );
                // The zip is removed before the failure check, so it is gone on both outcomes.
                new File( mVersionDir, zipName ).delete();
                if ( !unpacked ) {
                    throw new IOException( zipName );
                }
            } catch ( Exception e ) {
                // Prefixing "" turns a null message into "null", so a failure never returns null.
                return "" + e.getLocalizedMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute( String error ) {
            if ( error != null ) {
                // Failure undoes the caller's downloaded mark and empties the folder first,
                // because File.delete cannot remove a non-empty directory.
                new SFAppData().setDataForVersionDelete( mAbbreviation );
                mApplication.deleteFilesFromDir( mVersionDir );
                mVersionDir.delete();
                SFApplication.makeToast( mApplication.getString( R.string.network_error ) + error );
            }
            // Cleared on success and failure alike.
            mApplication.isDownloadingBible = false;

            Activity activity = mApplication.getCurrentActivity();
            if ( activity instanceof SFBibleActivity ) {
                ( ( SFBibleActivity ) activity ).refreshView();
            }
        }
    }
}
