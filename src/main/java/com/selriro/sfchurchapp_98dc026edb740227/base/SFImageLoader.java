/*
 * Decodes an image file on a background AsyncTask and shows it in an ImageView, so that each view
 * ends up with the bitmap of its latest request. loadImage asks cancelPotentialLoad whether a new
 * load is needed, puts a LoadedDrawable that weakly holds the new task on the view, and starts the
 * task. The running task for a view is always found through the view's current drawable. A
 * finished task only sets its bitmap if the view still holds that same task's drawable.
 */
package com.selriro.sfchurchapp_98dc026edb740227.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class SFImageLoader {

    public void loadImage ( String filePath, ImageView imageView ) {

        if ( cancelPotentialLoad( filePath, imageView ) ) {
            BitmapLoaderTask task = new BitmapLoaderTask( imageView );
            LoadedDrawable loadedDrawable = new LoadedDrawable( task );
            // Setting the placeholder marks the view as owned by this task. An older task whose
            // drawable has been replaced will then leave the view alone.
            imageView.setImageDrawable( loadedDrawable );
            task.execute( filePath );
        }
    }

    private static boolean cancelPotentialLoad ( String filePath, ImageView imageView ) {
        BitmapLoaderTask loaderTask = getBitmapLoaderTask( imageView );

        if ( loaderTask != null ) {
            String loaderPath = loaderTask.filePath;

            // filePath is only assigned in doInBackground, so a task that has not started yet has
            // a null path and is cancelled. For example, a view loading a.jpg that is asked for
            // b.jpg cancels the a.jpg task, but asked for a.jpg again it returns false and keeps
            // the running task.
            if ( ( loaderPath == null ) || ( !loaderPath.equals( filePath ) ) ) {
                loaderTask.cancel( true );
            } else {
                // The same file is already being loaded.
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled.
        return true;
    }

    private static BitmapLoaderTask getBitmapLoaderTask ( ImageView imageView ) {
        if ( imageView != null ) {
            Drawable drawable = imageView.getDrawable();

            // A null view or any other drawable means no load is tracked, so null is returned.
            if ( drawable instanceof LoadedDrawable ) {
                LoadedDrawable loadedDrawable = (LoadedDrawable) drawable;
                return loadedDrawable.getBitmapLoaderTask();
            }
        }

        return null;
    }

    // -------------------------------------------------------------------------
    // Classes
    // -------------------------------------------------------------------------
    static class LoadedDrawable extends Drawable {

        /**
         * Weak, so the placeholder does not keep a task alive. If it is collected, get() returns
         * null and the view counts as having no task.
         */
        private final WeakReference<BitmapLoaderTask> bitmapLoaderTaskReference;

        public LoadedDrawable ( BitmapLoaderTask bitmapWorkerTask ) {
            bitmapLoaderTaskReference = new WeakReference<>( bitmapWorkerTask );
        }

        public BitmapLoaderTask getBitmapLoaderTask () {
            return bitmapLoaderTaskReference.get();
        }

        /**
         * Draws nothing, because the placeholder only carries the task link; the view stays blank
         * until the bitmap arrives.
         */
        @Override
        public void draw ( Canvas canvas ) {

        }

        @Override
        public void setAlpha ( int alpha ) {

        }

        @Override
        public void setColorFilter ( ColorFilter colorFilter ) {

        }

        @Override
        public int getOpacity () {
            return 0;
        }
    }

    class BitmapLoaderTask extends AsyncTask<String, Void, Bitmap> {

        private String filePath;
        private final WeakReference<ImageView> imageViewReference;

        public BitmapLoaderTask ( ImageView imageView ) {
            imageViewReference = new WeakReference<>( imageView );
        }

        @Override
        protected Bitmap doInBackground ( String... params ) {
            filePath = params[0];
            return BitmapFactory.decodeFile( params[0], SFUtil.commonImgOpt() );
        }

        @Override
        protected void onPostExecute ( Bitmap bitmap ) {

            if ( isCancelled() ) {
                bitmap = null;
            }

            if ( imageViewReference != null ) {
                ImageView imageView = imageViewReference.get();
                BitmapLoaderTask bitmapWorkerTask = SFImageLoader.getBitmapLoaderTask( imageView );

                // This identity check stops a slower, earlier load from overwriting the bitmap of
                // a newer request on the same view.
                if ( this == bitmapWorkerTask ) {
                    imageView.setImageBitmap( bitmap );
                }
            }
        }
    }
}
