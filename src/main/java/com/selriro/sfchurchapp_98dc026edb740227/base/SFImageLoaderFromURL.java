/*
 * Fetches an image from a URL on a background AsyncTask and shows it in an ImageView, so that each
 * view ends up with the image it was last asked for. loadImageFromURL asks
 * cancelPotentialLoadFromURL whether a new fetch is needed, puts a LoadedFromURLDrawable that
 * weakly holds the new task on the view, and starts the task. The view's current drawable is the
 * only link from a view to its task. A finished task sets its bitmap only if the view still points
 * at that task.
 */
package com.selriro.sfchurchapp_98dc026edb740227.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class SFImageLoaderFromURL {

    public void loadImageFromURL (String url, ImageView imageView) {

        if (cancelPotentialLoadFromURL(url, imageView)) {
            BitmapLoaderFromURLTask task = new BitmapLoaderFromURLTask(imageView);
            LoadedFromURLDrawable loadedDrawable = new LoadedFromURLDrawable(task);
            // The placeholder marks the view as owned by this task. A previous task for the view
            // then fails the identity check in onPostExecute.
            imageView.setImageDrawable( loadedDrawable );
            task.execute( url );
        }
    }

    private static boolean cancelPotentialLoadFromURL (String url, ImageView imageView) {
        BitmapLoaderFromURLTask loaderTask = getBitmapLoaderFromURLTask(imageView);

        if (loaderTask != null){
            String loaderURL = loaderTask.url;
            // url is assigned only when doInBackground starts, so a task that is still waiting has
            // a null URL and is cancelled. For example, a view fetching /a.png that is asked for
            // /b.png cancels the old task, while a repeat request for /a.png returns false and
            // keeps it.
            if ( ( loaderURL == null) || (!loaderURL.equals( url ) ) ) {
                loaderTask.cancel( true );
            } else {
                return false;
            }
        }

        return true;
    }

    private static BitmapLoaderFromURLTask getBitmapLoaderFromURLTask( ImageView imageView ) {

        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();

            // A null view or any other drawable means no fetch is tracked.
            if( drawable instanceof LoadedFromURLDrawable ) {
                LoadedFromURLDrawable loadedFromURLDrawable = (LoadedFromURLDrawable)drawable;
                return loadedFromURLDrawable.getBitmapLoaderFromURLTask();
            }
        }

        return null;
    }

    static class LoadedFromURLDrawable extends Drawable {

        /**
         * Weak, so the placeholder does not keep the task alive; a collected task reads as null,
         * meaning no fetch is tracked.
         */
        private final WeakReference<BitmapLoaderFromURLTask> bitmapLoaderFromURLTaskReference;

        public LoadedFromURLDrawable (BitmapLoaderFromURLTask task) {
            bitmapLoaderFromURLTaskReference = new WeakReference<>(task);
        }

        public BitmapLoaderFromURLTask getBitmapLoaderFromURLTask() {
            return bitmapLoaderFromURLTaskReference.get();
        }

        /**
         * Draws nothing; the placeholder exists only to carry the task link.
         */
        @Override
        public void draw( Canvas canvas ) {

        }

        @Override
        public void setAlpha( int alpha ) {

        }

        @Override
        public void setColorFilter( ColorFilter colorFilter ) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }
    }

    class BitmapLoaderFromURLTask extends AsyncTask<String, Void, Bitmap> {

        private String url;
        private final WeakReference<ImageView> imageViewReference;

        public BitmapLoaderFromURLTask( ImageView imageView ) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground( String... params ) {
            url = params[0];
            Bitmap thisBitmap = null;
            // An I/O failure is logged and yields a null bitmap, which onPostExecute then sets on
            // the view. The content stream is closed either way.
            try ( InputStream content = ( InputStream ) new URL( params[0] ).getContent() ) {
                // decodeStream gives null when the content is not a decodable image, and that null
                // is returned in the same way as an I/O failure.
                thisBitmap = BitmapFactory.decodeStream(
                        content,
                        null,
                        SFUtil.commonImgOpt()
                );
            } catch ( IOException e ) {
                e.printStackTrace();
            }
            return thisBitmap;
        }

        @Override
        protected void onPostExecute( Bitmap bitmap ) {

            if ( isCancelled() ) {
                bitmap = null;
            }

            if ( imageViewReference != null ) {
                ImageView thisImageView = imageViewReference.get();
                BitmapLoaderFromURLTask bitmapLoaderFromURLTask = SFImageLoaderFromURL.getBitmapLoaderFromURLTask( thisImageView );

                // The bitmap is set only while the view's drawable still links to this task, so an
                // outdated fetch cannot replace a newer image.
                if ( this == bitmapLoaderFromURLTask ) {
                    thisImageView.setImageBitmap( bitmap );
                }
            }
        }
    }
}
