package com.selriro.sfchurchapp_98dc026edb740227.base;

import android.app.Activity;
import android.os.AsyncTask;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFBibleActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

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
            String zipName = mAbbreviation + ".zip";

            HttpURLConnection http = null;
            try {
                mVersionDir.mkdirs();
                http = ( HttpURLConnection ) new URL( params[0] ).openConnection();
                if ( http.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                    throw new IOException( "HTTP " + http.getResponseCode() );
                }

                BufferedInputStream input = new BufferedInputStream( http.getInputStream() );
                FileOutputStream output = new FileOutputStream( new File( mVersionDir, zipName ) );
                byte data[] = new byte[8192];
                int count;
                while ( ( count = input.read( data ) ) != -1 ) {
                    output.write( data, 0, count );
                }
                output.close();
                input.close();

                boolean unpacked = SFUtil.unpackZip( mVersionDir.getPath(), zipName );
                new File( mVersionDir, zipName ).delete();
                if ( !unpacked ) {
                    throw new IOException( zipName );
                }
            } catch ( Exception e ) {
                return "" + e.getLocalizedMessage();
            } finally {
                if ( http != null ) {
                    http.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute( String error ) {
            if ( error != null ) {
                new SFAppData().setDataForVersionDelete( mAbbreviation );
                mApplication.deleteFilesFromDir( mVersionDir );
                mVersionDir.delete();
                SFApplication.makeToast( mApplication.getString( R.string.network_error ) + error );
            }
            mApplication.isDownloadingBible = false;

            Activity activity = mApplication.getCurrentActivity();
            if ( activity instanceof SFBibleActivity ) {
                ( ( SFBibleActivity ) activity ).refreshView();
            }
        }
    }
}
