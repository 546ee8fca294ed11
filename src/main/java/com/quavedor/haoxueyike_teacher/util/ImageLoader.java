/*
 * Hands image addresses to a Fresco SimpleDraweeView, which loads them asynchronously. The string
 * overload parses to a Uri first, and both overloads log and swallow any exception, such as from a
 * null view or string, instead of crashing.
 */
package com.quavedor.haoxueyike_teacher.util;

import android.net.Uri;

import com.facebook.drawee.view.SimpleDraweeView;

public class ImageLoader {

    private static final String TAG = ImageLoader.class.getSimpleName();

    public static void loadImageAsync(SimpleDraweeView imageView, String imageUrl) {
        try {
            loadImageAsync(imageView, Uri.parse(imageUrl));
        } catch (Exception e) {
            e.printStackTrace();
            MLog.d(TAG, "Image loading exception.");
        }
    }

    public static void loadImageAsync(SimpleDraweeView imageView, Uri imageUri) {
        try {
            imageView.setImageURI(imageUri);
        } catch (Exception e) {
            e.printStackTrace();
            MLog.d(TAG, "Image loading exception.");
        }
    }
}
