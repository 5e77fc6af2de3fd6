/*
 * Image view that plays an animated GIF from a resource id through Glide and remembers that id for
 * the getter.
 */
package com.tencent.authsdk.widget;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class GifImageView extends ImageView {

    private int gifResId;

    public GifImageView(Context context) {
        super(context);
    }

    public void setGifResId(int gifResId) {
        this.gifResId = gifResId;
        // Disk caching is turned off for this request, so Glide decodes the resource again instead
        // of storing it on disk.
        Glide.with(this.getContext()).asGif().load(gifResId).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(this);
    }

    public int getGifResId() {
        return gifResId;
    }
}
