package com.valnedex.alan_songs_walker;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide module hook applied to each builder it is given.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 gbuilder) {
        // The only setting touched here is PREFER_ARGB_8888.
        gbuilder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
