/*
 * Registers with Glide a decoder that reads any image InputStream into its pixel width and height
 * without decoding the pixels, so that a request for Size.class yields only the image's bounds.
 * Glide calls registerComponents once while it builds its registry, and from then on every
 * InputStream-to-Size load goes through SizeDecoder.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Size;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

/**
 * The app's Glide module, found through com.bumptech.glide.GeneratedAppGlideModuleImpl. It lets
 * as(Size.class) read only an image's bounds, which the avatar loads use to tell a real picture
 * from an empty one.
 */
public class GladGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // append places this decoder after any decoder already registered for the same source and
        // result types, and Glide tries those decoders in order.
        registry.append(InputStream.class, Size.class, new SizeDecoder());
    }

    static class SizeDecoder implements ResourceDecoder<InputStream, Size> {
        @Override
        public boolean handles(@NonNull InputStream source, @NonNull Options options) {
            // Accepts every stream, so any InputStream requested as a Size reaches decode, whether
            // it holds an image or not.
            return true;
        }

        @Override
        public Resource<Size> decode(@NonNull InputStream source, int width, int height, @NonNull Options options) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream reads only the header and returns null,
            // filling in only outWidth and outHeight; a stream that cannot be decoded leaves both
            // at -1, so the result is a Size of (-1, -1), not an error. The requested width and
            // height are ignored.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(source, null, bounds);
            return new SimpleResource<>(new Size(bounds.outWidth, bounds.outHeight));
        }
    }
}
