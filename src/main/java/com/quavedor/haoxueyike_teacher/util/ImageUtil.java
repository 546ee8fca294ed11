/*
 * Shrinks a picture file by power-of-two subsampling and saves it as a JPEG at quality 80.
 * compress first reads only the image bounds to choose a sample size, then decodes, writes and
 * recycles the bitmap. The callback gets the destination path only when writing finished without
 * an exception; otherwise it gets the source path. All of this runs on the caller's thread.
 */
package com.quavedor.haoxueyike_teacher.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩：长边缩到不超过MAX_SIZE，存为JPEG
 */
public class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();
    private static final int MAX_SIZE = 1280;
    private static final int QUALITY = 80;

    /**
     * 在调用线程上压缩，完成后回调输出路径；无法解码时回调原图路径。
     */
    public static void compress(String srcPath, String destPath, OnImageCompression callback) {
        String result = srcPath;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int sampleSize = 1;
        // The sample size doubles until the long side divided by it is at most 1280. For example,
        // 4000x3000 goes 4000, then 2000 (both over 1280), then 1000, so the sample size is 4 and
        // the output is about 1000 pixels on its long side, with no further scaling.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(destPath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
                result = destPath;
            } catch (IOException e) {
                MLog.w(TAG, "Compression failed: " + e);
            } finally {
                bitmap.recycle();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The callback is optional, and when given it is called exactly once on every path,
        // including failures.
        if (callback != null) {
            callback.onCompressionCompleted(result);
        }
    }

    public interface OnImageCompression {
        void onCompressionCompleted(String imagePath);
    }
}
