/*
 * Configures Glide to prefer ARGB_8888 when decoding images and registers no extra components.
 */
package com.obberia.gudanglaguqosidah;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // decode images as ARGB_8888
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its standard loaders and decoders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
