package net.mivorio.dev24266.app186185;

import com.bumptech.glide.f_2;

/**
 * Glide module hook that sets decoding to prefer ARGB_8888, giving full-quality bitmaps at twice
 * the memory of RGB_565.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 glideBuilder) {
        glideBuilder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
