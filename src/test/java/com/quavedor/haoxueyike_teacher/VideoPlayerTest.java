/*
 * Tests video playback by driving VideoPlayerActivity through Robolectric's ActivityController.
 * play() looks up the course's play URL in the server data, opens the player with the same intent
 * the course screens build, and keeps the controller and its IjkVideoView for later assertions.
 * Time moves only through idleFor on the main looper, so positions are checked against simulated
 * seconds with a 1000 ms tolerance. The second test writes a downloaded course into external
 * storage and fetches its key and a segment over HTTP from localhost:8899 while the player runs.
 * It then checks that this server stops with the player, and that a port already in use makes the
 * player show an error toast and finish.
 */
package com.quavedor.haoxueyike_teacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.quavedor.haoxueyike_teacher.util.StorageManager;
import com.quavedor.haoxueyike_teacher.video.player.VideoPlayerActivity;
import com.quavedor.haoxueyike_teacher.video.player.widget.media.IjkVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Video playback: the player over the ijk stand-in, and the local HLS server for downloaded courses. */
public class VideoPlayerTest extends AppTest {

    /**
     * Both fields are replaced on every play() call, so each belongs to the most recently opened
     * player.
     */
    private ActivityController<VideoPlayerActivity> controller;
    private IjkVideoView video;

    /** The player as the course screens open it, with the play URL the server gives for the course. */
    private void play(String courseId) {
        String url = server.find("course_videos", "course_id", courseId).get("play_url").getAsString();
        Intent intent = VideoPlayerActivity.buildVideoPlayIntent(RuntimeEnvironment.getApplication(), courseId, url);
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        video = (IjkVideoView) controller.get().findViewById(R.id.video_view);
    }

    /**
     * Advances the main looper's clock and runs the tasks due by then; playback position follows
     * this simulated time rather than wall time.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Reads the whole response into memory; a refused connection surfaces as ConnectException,
     * which the second test relies on after the player is destroyed.
     */
    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void playsPausesResumesAcrossTheLifecycleAndEnds() {
        signInAs("1");
        play("101");
        waitFor(video::isPlaying);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Course 101 is expected to last 750000 ms, i.e. 750 s; the 751-second idle below runs one
        // second past that end.
        assertEquals(750000, video.getDuration());
        idleFor(60);
        // The third argument is a tolerance, so after 60 simulated seconds any position from 59000
        // to 61000 passes.
        assertEquals(60000, video.getCurrentPosition(), 1000);

        controller.pause();
        idleFor(30);
        assertFalse(video.isPlaying());
        // The 30 seconds spent paused must not count: the position stays near 60000, then reaches
        // about 70000 (60000 + 10000) after 10 s resumed.
        assertEquals(60000, video.getCurrentPosition(), 1000);
        controller.resume();
        idleFor(10);
        assertTrue(video.isPlaying());
        assertEquals(70000, video.getCurrentPosition(), 1000);

        // stopped (another app in front), the player is released; back again, the video plays anew
        controller.pause().stop();
        assertFalse(video.isPlaying());
        controller.restart().resume();
        waitFor(video::isPlaying);
        // Near zero because the player released on stop starts the video again from its beginning.
        assertEquals(0, video.getCurrentPosition(), 1000);

        // 751 s is past the 750 s duration, so playback ends and the position is exactly the
        // duration, with no tolerance.
        idleFor(751);
        assertFalse(video.isPlaying());
        assertEquals(750000, video.getCurrentPosition());

        // another course handed to the running player plays in place of this one
        server.putFile("course_103/index.m3u8",
                "#EXTM3U\n#EXT-X-TARGETDURATION:120\n#EXTINF:120.0,\nseg0.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8));
        // Pausing before newIntent and resuming after follows the order Android uses to hand an
        // intent to a running activity.
        controller.pause().newIntent(VideoPlayerActivity.buildVideoPlayIntent(RuntimeEnvironment.getApplication(),
                "103", server.fileUrl("course_103/index.m3u8"))).resume();
        // The 120000 ms duration, one 120 s segment, tells the new course apart from the 750 s
        // one.
        waitFor(() -> video.isPlaying() && video.getDuration() == 120000);
        controller.pause().stop().destroy();
    }

    @Test
    public void localCourseIsServedWithItsKeyByTheHlsServer() throws Exception {
        signInAs("1");
        // a phone with its storage mounted, holding the course's downloaded files
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String storage = StorageManager.getInstance(RuntimeEnvironment.getApplication()).getExternalStorageDirectory();
        // Non-empty only because external storage was marked mounted first.
        assertFalse(storage.isEmpty());
        // The HLS server serves this folder's files under /course_102/ on port 8899, as the
        // fetches below show.
        File folder = new File(storage, "haoxue_teacher/course_102");
        assertTrue(folder.isDirectory() || folder.mkdirs());
        // Segment lengths 600 + 485 = 1085 s give the 1085000 ms duration asserted below; the key
        // URI points at the same local server.
        Files.write(new File(folder, "index.m3u8").toPath(), ("#EXTM3U\n#EXT-X-TARGETDURATION:600\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"http://localhost:8899/hlscheck/102\"\n"
                + "#EXTINF:600.0,\nseg0.ts\n#EXTINF:485.0,\nseg1.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        // Only seg0 is written and later compared byte for byte; seg1 is never created.
        byte[] segment = {0x47, 0x40, 0x00, 0x10, 0x00};
        Files.write(new File(folder, "seg0.ts").toPath(), segment);

        play("102");
        waitFor(video::isPlaying);
        assertEquals(1085000, video.getDuration());
        StringBuilder md5 = new StringBuilder();
        // The expected key is the lowercase hex MD5 of the course id followed by
        // "_encrypt_hls_hx": 32 hex digits, of which substring(8, 24) keeps the middle 16.
        for (byte b : MessageDigest.getInstance("MD5").digest("102_encrypt_hls_hx".getBytes(StandardCharsets.UTF_8))) {
            md5.append(String.format("%02x", b));
        }
        assertEquals(md5.substring(8, 24), new String(fetch("http://localhost:8899/hlscheck/102"), StandardCharsets.UTF_8));
        assertArrayEquals(segment, fetch("http://localhost:8899/course_102/seg0.ts"));

        // Destroying the player must also stop its HLS server, so the next fetch is expected to be
        // refused.
        controller.pause().stop().destroy();
        try {
            fetch("http://localhost:8899/course_102/seg0.ts");
            fail("the HLS server still runs after the player closed");
        } catch (ConnectException expected) {
            // stopped with the player
        }

        // the port is taken: the player says so and closes
        try (ServerSocket taken = new ServerSocket(8899, 1, InetAddress.getByName("localhost"))) {
            // The test's own ServerSocket holds port 8899, so the player cannot start its server
            // for this course.
            play("102");
            waitFor(() -> "视频解析错误...".equals(toast()));
            assertTrue(controller.get().isFinishing());
            controller.pause().stop().destroy();
        }
    }
}
