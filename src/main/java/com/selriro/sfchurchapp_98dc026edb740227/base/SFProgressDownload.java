/*
 * Downloads a sermon's audio or notes file to local storage in the background and records it on
 * the sermon when done. Callers set mSermon and mDownloadType, and optionally mProgressButton,
 * before calling downloadFile. downloadFile picks the target folder from the type, builds a unique
 * local name and starts DownloadWithProgressTask. The task streams the bytes to disk, updates the
 * button and then calls finish. finish saves the file name and date on the sermon unless mHadError
 * was set during either step.
 */
package com.selriro.sfchurchapp_98dc026edb740227.base;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFSermonModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class SFProgressDownload {

    public SFSermonModel mSermon;
    public String mDownloadType;
    public String mLocalFilename;
    public CircularProgressButton mProgressButton;
    /**
     * Set on failure by downloadFile or by the task; finish reads it to skip updating the sermon.
     */
    public boolean mHadError = false;

    String mAddress;
    String mOutputPath;
    SFApplication mApplication = SFApplication.getInstance();

    public String downloadFile (String address) throws IOException {

        // An empty address returns "" and starts nothing.
        if ( address.length() < 1 ) {
            return "";
        }
        mAddress = address;

        String localFilename;
        SFConfig config = new SFConfig();

        // Only "sermonaudio" goes to the media folder; every other type, notes included, goes to
        // the custom folder.
        if ( mDownloadType.equals("sermonaudio") ) {
            mOutputPath = config.mMediaAssetPath;
        } else {
            mOutputPath = config.mCustomAssetPath;
        }

        String fileExt = "";
        try {
            // The extension is read off the file name of the address's path. With no dot,
            // lastIndexOf gives -1 and substring throws, which returns "" without downloading.
            String name = new File( new URL( mAddress ).getPath() ).getName();
            fileExt = name.substring( name.lastIndexOf( "." ) );
        } catch ( Exception e ) {
            e.printStackTrace();
            return "";
        }
        // For example, a path ending in talk.mp3 gives ".mp3" and then "mp3" here. The saved name
        // is SFUtil.md5 of the address, the current timestamp and "mp3", followed by ".mp3", so
        // repeated downloads of one address get different names.
        fileExt = fileExt.substring(1);
        localFilename = SFUtil.md5( mAddress + SFUtil.currentTimestamp() + fileExt ) + "." + fileExt;

        mOutputPath = mOutputPath + localFilename;
        mLocalFilename = localFilename;

        DownloadWithProgressTask downloadTask = new DownloadWithProgressTask( mOutputPath );
        downloadTask.mProgressButton = mProgressButton;
        downloadTask.mCaller = this;
        try {
            downloadTask.execute( mAddress );
        } catch ( Exception e ) {
            mHadError = true;
            String errorMessage = mApplication.getString( R.string.file_error ) + e.getLocalizedMessage();
            SFApplication.makeToast( errorMessage );
        }

        // The name is returned as soon as the task has been started, before any bytes are written.
        return localFilename;
    }

    /**
     * Runs from the task's onPostExecute. Audio downloads also mark progress as 100, while notes
     * downloads open the saved file with showNotesFile. Any other type changes nothing.
     */
    public void finish() {
        if ( mDownloadType.equals( "sermonaudio" ) ) {
            if (! mHadError) {
                mSermon.mAudioLocation = mLocalFilename;
                mSermon.mAudioDownloadProgress = 100;
                mSermon.mAudioDownloadDate = ( int ) SFUtil.currentTimestamp();
                mSermon.saveMembers();
            }
        } else if ( mDownloadType.equals( "sermonnotes" ) ) {
            if ( ! mHadError ) {
                SFConfig config = new SFConfig();
                mSermon.mNotesLocation = mLocalFilename;
                mSermon.mNotesDownloadDate = ( int ) SFUtil.currentTimestamp();
                mSermon.saveMembers();
                mApplication.showNotesFile( config.mCustomAssetPath + mSermon.mNotesLocation );
            }
        }
    }

    private class DownloadWithProgressTask extends AsyncTask<String, Integer, Long> {

        public SFProgressDownload mCaller;
        public CircularProgressButton mProgressButton;

        private SFConfig mConfig = new SFConfig();
        public SFApplication mApplication = SFApplication.getInstance();

        public long mTotalSize;
        public long mReceivedSize;
        public String mOutputPath;

        public DownloadWithProgressTask( String outputPath ) {
            mOutputPath = outputPath;
        }

        @Override
        protected Long doInBackground( String... params ) {

            mReceivedSize = 0;
            mTotalSize = 0;

            HttpURLConnection http = null;
            FileOutputStream output = null;
            try {
                http = ( HttpURLConnection ) new URL( params[0] ).openConnection();
                http.connect();

                // The server's declared byte count is the denominator for the progress percentage.
                mTotalSize = http.getContentLength();

                BufferedInputStream input = new BufferedInputStream( http.getInputStream() );
                output = new FileOutputStream( mOutputPath );

                byte data[] = new byte[256];
                int count;

                while (( count = input.read(data) ) != -1) {

                    mReceivedSize += count;
                    output.write(data, 0, count);

                    // For example, 1000 of 4000 bytes gives 25.0 and publishes 25; ceil rounds any
                    // fraction up.
                    double progressPercent = ((mReceivedSize * 1.0) / (mTotalSize * 1.0)) * 100;
                    publishProgress( ( int ) Math.ceil( progressPercent ) );
                }

                output.close();
                input.close();
            } catch ( Exception e ) {
                mCaller.mHadError = true;
                String errorMessage = mApplication.getString( R.string.file_error ) + e.getLocalizedMessage();
                SFApplication.makeToast( errorMessage );
            } finally {
                // The file is closed on an error too; disconnect closes the input.
                try {
                    if ( output != null ) {
                        output.close();
                    }
                } catch ( IOException ignored ) {
                }
                if ( http != null ) {
                    http.disconnect();
                }
            }

            return mTotalSize;
        }

        @Override
        protected void onProgressUpdate( Integer... values ) {
            // The published percentage is not read; each update only clears the button's
            // background.
            if ( mProgressButton != null ) {
                mProgressButton.setBackgroundColor( Color.TRANSPARENT );
            }
        }

        /**
         * Runs even after an error, so the button (the downloads screen starts notes downloads
         * without one) is always reset and finish always called.
         */
        @Override
        protected void onPostExecute(Long result) {
            mApplication.logEvent( "audio", "download" );
            if ( mProgressButton != null ) {
                mProgressButton.setBackgroundColor( Color.TRANSPARENT );
                mProgressButton.revertAnimation();
                mProgressButton.setVisibility( View.GONE );
            }
            mCaller.finish();
        }
    }
}
