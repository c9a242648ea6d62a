// Stand-in for NineGridImageViewAdapter (com.jaeger.ninegridimageview).
package com.jaeger.ninegridimageview;

import android.content.Context;
import android.widget.ImageView;

public abstract class NineGridImageViewAdapter<T> {
    /** Loads one item into its cell. */
    public abstract void onDisplayImage(Context context, ImageView imageView, T t);
}
