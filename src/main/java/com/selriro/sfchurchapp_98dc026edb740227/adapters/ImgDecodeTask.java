/*
 * Decodes an image file off the UI thread and then fades the bitmap into the holder's image view,
 * hiding its date view. Each bitmap is decoded at half width and half height. Up to ten decoded
 * bitmaps, keyed by file path, sit in one cache that all tasks share, so a repeated path skips
 * decoding.
 */
package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.selriro.sfchurchapp_98dc026edb740227.R;

public class ImgDecodeTask extends AsyncTask<String, Void, Bitmap> {
    private ViewHolder holder;
    /**
     * Static, so one cache serves every task; the first constructor call creates it with room for
     * ten bitmaps.
     */
    private static LimitedMapCache<String, Bitmap> BitMapCache;

    public ImgDecodeTask(ViewHolder holder) {
        this.holder = holder;
        if (BitMapCache == null) {
            BitMapCache = new LimitedMapCache<String, Bitmap>(10);
        }
    }

    protected Bitmap doInBackground(String... params) {
        // The key is the file path passed to execute, and only params[0] is read.
        Bitmap bitmap = BitMapCache.get(params[0]);
        if (bitmap == null) {
            long start = System.currentTimeMillis();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each dimension, so a 1000x800 file decodes to 500x400, a
            // quarter of the pixels.
            options.inSampleSize = 2;
            options.inScaled = false;
            // Cancellation is checked once before the costly decode, and the task then returns
            // null.
            if (isCancelled()) {
                return bitmap;
            }
            bitmap = BitmapFactory.decodeFile(params[0], options);
            BitMapCache.add(params[0], bitmap);
        } else {
            Log.w("SFAPP", "CACHED");
        }
        return bitmap;
    }

    // once complete, see if the holder is still around and set bitmap.
    protected void onPostExecute(Bitmap bitmap) {
        if (holder != null) {
            holder.dateView.setVisibility(View.INVISIBLE);
            Animation fade = AnimationUtils.loadAnimation(holder.imageView.getContext(), R.anim.sf_fade_in);
            holder.imageView.startAnimation(fade);
            holder.imageView.setImageBitmap(bitmap);
        }
    }
}
