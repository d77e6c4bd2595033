package com.selriro.sfchurchapp_98dc026edb740227.base;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking download into the custom asset folder; the caller uses the file on the next line.
 * Runs on background threads only.
 */
public class SFCustomDownload {

    SFBackgroundSync mCaller;

    public SFCustomDownload() {
    }

    /**
     * Bytes read are reported to the sync through updateProgress.
     */
    public SFCustomDownload( SFBackgroundSync caller ) {
        mCaller = caller;
    }

    /**
     * Returns the bare file name under SFConfig.mCustomAssetPath, "" for an empty address. Throws
     * on a network failure or a status other than 200, so no error page is ever stored.
     */
    public String downloadFile( String address ) throws IOException {

        if ( address == null || address.trim().length() < 1 ) {
            return "";
        }

        SFConfig config = new SFConfig();

        // The extension of the URL path is kept (zip, sqlite, jpg...); the name is unique per call.
        URL url = new URL( address.trim().replace( " ", "%20" ) );
        String path = url.getPath();
        String fileName = path.substring( path.lastIndexOf( "/" ) + 1 );
        String fileExt = fileName.lastIndexOf( "." ) > -1 ? fileName.substring( fileName.lastIndexOf( "." ) + 1 ) : "";
        // nanoTime makes the name unique, so two downloads of the same address never overwrite
        // each other.
        String localFilename = SFUtil.md5( address + System.nanoTime() );
        // Only a letters-and-digits extension is kept: ".../talk.mp3" gives "<md5>.mp3", while
        // ".../talk" or ".../a.b-c" gives just "<md5>".
        if ( fileExt.matches( "[A-Za-z0-9]+" ) ) {
            localFilename = localFilename + "." + fileExt;
        }
        File outputFile = new File( config.mCustomAssetPath + localFilename );

        HttpURLConnection http = ( HttpURLConnection ) url.openConnection();
        try {
            // getResponseCode opens the connection, so network errors are thrown from here.
            int status = http.getResponseCode();
            if ( status != HttpURLConnection.HTTP_OK ) {
                throw new IOException( "HTTP " + status + " for " + address );
            }

            BufferedInputStream input = new BufferedInputStream( http.getInputStream() );
            FileOutputStream output = new FileOutputStream( outputFile );
            try {
                byte data[] = new byte[8192];
                int count;
                while ( ( count = input.read( data ) ) != -1 ) {
                    output.write( data, 0, count );
                    if ( mCaller != null ) {
                        // Reports the bytes of this chunk only; the caller adds them up.
                        mCaller.updateProgress( count );
                    }
                }
            } catch ( IOException e ) {
                // A partly written file is removed, so a failed download leaves no file behind.
                outputFile.delete();
                throw e;
            } finally {
                output.close();
                input.close();
            }
        } finally {
            http.disconnect();
        }

        return localFilename;
    }
}
