package com.quavedor.haoxueyike_teacher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import appserver.AppServer;

import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Base of the app's tests: a fresh app server stand-in and no signed-in teacher. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.get();
        server.reset();
        // The app keeps its teacher in a process-wide singleton; each test starts a new process.
        Field instance = UserInfo.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        DeviceMediaStore.paths.clear();
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * Lets the calls still on their way (a second upload, a late reply) end within the test that
     * made them: waits until the server has had no new call for a while.
     */
    @After
    public void letCallsEnd() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        int calls = -1;
        long quietSince = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (server.log().size() != calls) {
                calls = server.log().size();
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /**
     * The device's media store, as far as the app meets it: the pictures in the gallery (inserted
     * with their file path), and the scan that hands a camera's file:// output on as a content://
     * address (Android does that for apps that target an SDK below 30).
     */
    public static class DeviceMediaStore extends ContentProvider {
        static final List<String> paths = new ArrayList<>();

        /** The file a camera is asked to write: the file behind the content:// address it was handed. */
        public static java.io.File output(Intent capture) {
            Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            return new java.io.File(paths.get(Integer.parseInt(uri.getLastPathSegment())));
        }

        private Uri add(String path) {
            paths.add(path);
            return Uri.parse("content://media/external/images/media/" + (paths.size() - 1));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, add(arg));
            return result;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return add(values.getAsString(MediaStore.Images.Media.DATA));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = paths.size() - 1; i >= 0; i--) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    row[c] = MediaStore.Images.Media.DATA.equals(projection[c]) ? paths.get(i) : (Object) i;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A stored session of a seeded teacher, as the app keeps it after logging in: the server
     * knows the token, and the app holds the teacher's record.
     */
    protected JsonObject signInAs(String userId) {
        JsonObject user = server.find("users", "user_id", userId);
        String token = server.newToken();
        user.addProperty("token", token);
        SharedPreferencesUtil.saveString("uid", userId);
        SharedPreferencesUtil.saveString("token", token);
        UserInfo.build(user.toString());
        return user;
    }

    /** The picture key a Fresco view was handed, or null when it shows none. */
    protected static CacheKey shownPicture(SimpleDraweeView view) throws Exception {
        Field key = PipelineDraweeController.class.getDeclaredField("mCacheKey");
        key.setAccessible(true);
        return (CacheKey) key.get(view.getController());
    }

    /** Whether a Fresco view was handed this picture URL. */
    protected static boolean showsPicture(SimpleDraweeView view, String url) throws Exception {
        CacheKey shown = shownPicture(view);
        return shown != null && shown.containsUri(Uri.parse(url));
    }

    /** Steps of a test that may throw. */
    protected interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps with the cloud store's upload host out of reach, then brings it back. */
    protected static void withStorageOutOfReach(Steps steps) throws Exception {
        String host = System.getProperty("qiniu.upload.url");
        System.setProperty("qiniu.upload.url", "http://127.0.0.1:1/");
        try {
            steps.run();
        } finally {
            System.setProperty("qiniu.upload.url", host);
        }
    }

    /** The text of the latest toast, or null. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper until the condition holds (the HTTP callbacks come from other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A finger drags the list down from its top and lets go: a pull down. */
    public static void pullDown(View list) {
        drag(list, 300);
    }

    /** A finger drags the list up at its end and lets go: a pull up. */
    public static void pullUp(View list) {
        drag(list, -300);
    }

    private static void drag(View list, int distance) {
        long t = SystemClock.uptimeMillis();
        float x = 10;
        float y = distance > 0 ? 10 : 10 - distance;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + distance * i / 10f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + distance, 0));
    }

    /** The visible texts on an activity's window, in order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        collect(root, result);
        return result;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
