/*
 * A Glide module that asks Glide to prefer ARGB_8888, the 32-bit format with alpha, when decoding
 * bitmaps; it registers no extra components.
 */
package com.valnedex.alan_songs_walker;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder gbuilder) {
        gbuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
