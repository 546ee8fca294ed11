// Stand-in for the share and sign-in SDK (not served): an image to share, given by its URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    public final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }
}
