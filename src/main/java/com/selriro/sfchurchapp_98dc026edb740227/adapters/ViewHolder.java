/*
 * Holds a row's subviews for SFVideoStreamAdapter, which stores it as the row view's tag; position
 * records the row last bound.
 */
package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class ViewHolder {

    public TextView titleView;
    public TextView dateView;
    public TextView excerptView;
    public TextView status;

    public ImageView imageView;
    public File imgFile;
    public int position;

}
