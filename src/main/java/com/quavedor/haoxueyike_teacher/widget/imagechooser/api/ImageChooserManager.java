/*
 * Runs the pick or capture flow for one chooser type. choose launches the gallery or the camera
 * with the type as the request code, and the host then passes the result to submit. submit runs
 * process on a new thread, which turns the result into a file in the "imagechooser" folder,
 * optionally adds two JPEG thumbnails, and reports success or failure to the listener. capturePath
 * is the only state carried from choose to process, and reinitialize restores it after the manager
 * is recreated. Each constructor sets one of activity and fragment and leaves the other null.
 */
package com.quavedor.haoxueyike_teacher.widget.imagechooser.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;

import com.quavedor.haoxueyike_teacher.widget.imagechooser.factory.DateFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a picture from the gallery (REQUEST_PICK_PICTURE) or takes one with the camera
 * (REQUEST_CAPTURE_PICTURE). The picture ends up in this manager's own folder; the result is
 * reported to the listener from a worker thread.
 */
public class ImageChooserManager {

    private static final String FOLDER = "imagechooser";
    /**
     * Target long side, in pixels, of the larger thumbnail.
     */
    private static final int THUMBNAIL_SIZE = 600;
    /**
     * Target long side, in pixels, of the smaller thumbnail.
     */
    private static final int THUMBNAIL_SMALL_SIZE = 120;

    private final Activity activity;
    private final Fragment fragment;
    private final int type;
    private final boolean shouldCreateThumbnails;
    /**
     * Must be set before submit, because process calls it without a null check.
     */
    private ImageChooserListener listener;
    // where the camera writes the picture
    private String capturePath;

    public ImageChooserManager(Activity activity, int type, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.fragment = null;
        this.type = type;
        this.shouldCreateThumbnails = shouldCreateThumbnails;
    }

    public ImageChooserManager(Fragment fragment, int type, boolean shouldCreateThumbnails) {
        this.activity = null;
        this.fragment = fragment;
        this.type = type;
        this.shouldCreateThumbnails = shouldCreateThumbnails;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the gallery or the camera. For the camera it returns the path the picture will be
     * written to; keep it to call reinitialize() if this manager is lost before the result.
     */
    public String choose() throws Exception {
        switch (type) {
            case ChooserType.REQUEST_PICK_PICTURE:
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                // A gallery pick has no file yet, so there is no path to return.
                startActivityForResult(pick);
                return null;
            case ChooserType.REQUEST_CAPTURE_PICTURE:
                File file = newFile("jpg");
                capturePath = file.getAbsolutePath();
                Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT tells the camera app to write the full-size picture to this file
                // rather than return a small bitmap.
                capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                startActivityForResult(capture);
                return capturePath;
            default:
                // Only the two chooser types above are accepted.
                throw new IllegalArgumentException("Unknown chooser type: " + type);
        }
    }

    public void reinitialize(String filePath) {
        capturePath = filePath;
    }

    /** Deletes the pictures and thumbnails left in the folder by earlier choices. */
    public void clearOldFiles() {
        // listFiles returns null when the folder does not exist. The results of delete are not
        // checked, and thumbnails are removed along with the originals.
        File[] files = getFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Hands the result of the gallery or camera over; the work runs on a new thread. */
    public void submit(final int requestCode, final Intent data) {
        // Returns at once. Listener callbacks arrive on this worker thread, so any UI work in them
        // must be posted to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                process(requestCode, data);
            }
        }).start();
    }

    private void process(int requestCode, Intent data) {
        try {
            File original;
            // Request codes are matched against the same ChooserType constants that choose passed
            // as request codes.
            if (requestCode == ChooserType.REQUEST_PICK_PICTURE) {
                if (data == null || data.getData() == null) {
                    listener.onError("No picture was picked");
                    return;
                }
                original = copyToFolder(data.getData());
            } else if (requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
                // capturePath is null when choose was not run on this instance and reinitialize
                // was not called.
                if (capturePath == null) {
                    listener.onError("No capture file");
                    return;
                }
                original = new File(capturePath);
            } else {
                listener.onError("Unknown request code: " + requestCode);
                return;
            }
            // A missing or empty file, for example when the camera wrote nothing, becomes an error
            // rather than a result.
            if (!original.isFile() || original.length() == 0) {
                listener.onError("File not found: " + original);
                return;
            }
            String thumbnail = null;
            String thumbnailSmall = null;
            // Each thumbnail decodes the original separately.
            if (shouldCreateThumbnails) {
                thumbnail = writeThumbnail(original, "_thumb", THUMBNAIL_SIZE);
                thumbnailSmall = writeThumbnail(original, "_thumb_small", THUMBNAIL_SMALL_SIZE);
            }
            listener.onImageChosen(new ChosenImage(original.getAbsolutePath(), thumbnail, thumbnailSmall));
        } catch (IOException e) {
            // Only IOException is turned into onError here.
            listener.onError(e.getMessage());
        }
    }

    private File copyToFolder(Uri uri) throws IOException {
        // getType may return null, or the MIME type may have no known extension; either way the
        // copy is named .jpg.
        String extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(getContext().getContentResolver().getType(uri));
        File file = newFile(extension != null ? extension : "jpg");
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        // openInputStream can return null, so that case is reported as an IOException.
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    /**
     * Writes a JPEG next to the original whose long side is at most maxSide pixels,
     * e.g. IMG_1.jpg gives IMG_1_thumb.jpg.
     */
    private String writeThumbnail(File original, String suffix, int maxSide) throws IOException {
        String path = original.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot decode " + path);
        }
        int longSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // The loop keeps the decoded long side at or above maxSide, so the exact scaling below
        // only ever shrinks. For 4000 pixels and 600, it goes 2000, then 1000 (both ≥ 600), then
        // stops because 500 < 600, giving a sample size of 4. For 120 it stops at 32, which
        // decodes to about 125 pixels.
        while (longSide / (sampleSize * 2) >= maxSide) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + path);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // For example, a 1000x750 decode with maxSide 600 gives a scale of 0.6 and a 600x450
        // thumbnail.
        if (Math.max(width, height) > maxSide) {
            float scale = (float) maxSide / Math.max(width, height);
            // Math.max(1, …) keeps very thin images at least one pixel wide and tall.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        String name = original.getName();
        int dot = name.lastIndexOf('.');
        // With dot > 0, a name that starts with its only dot keeps its whole name. The thumbnail
        // lands in the same folder, so clearOldFiles removes it too.
        File thumbnail = new File(original.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + suffix + ".jpg");
        OutputStream out = new FileOutputStream(thumbnail);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
        return thumbnail.getAbsolutePath();
    }

    private File newFile(String extension) {
        File folder = getFolder();
        folder.mkdirs();
        // The name is IMG_, then the millisecond value from DateFactory, then the extension.
        return new File(folder, "IMG_" + DateFactory.getInstance().getTimeInMillis() + "." + extension);
    }

    private File getFolder() {
        return new File(getContext().getExternalFilesDir(null), FOLDER);
    }

    private Context getContext() {
        // Fragment.getActivity returns null while the fragment is not attached.
        return fragment != null ? fragment.getActivity() : activity;
    }

    private void startActivityForResult(Intent intent) {
        if (fragment != null) {
            // The result comes back to this fragment's or activity's onActivityResult with the
            // type as the request code, and the host passes it on to submit.
            fragment.startActivityForResult(intent, type);
        } else {
            activity.startActivityForResult(intent, type);
        }
    }
}
