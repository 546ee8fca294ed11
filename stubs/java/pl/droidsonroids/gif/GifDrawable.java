// Stand-in for the GIF library's drawable (served, but its decoder is native and fails here): reads a GIF
// resource's size, frames and frame delays; a renderer is not rebuilt, so each frame is a solid fill, odd
// frames half as opaque as even ones, and start/stop switch a Handler-driven frame advance.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a GIF resource's header and blocks for its logical screen size and one delay per image,
 * taken from the preceding graphic control extension in hundredths of a second times ten, with
 * zero giving 100 ms; truncated, frameless or unknown-block data throws IOException. Unlike the
 * library, it decodes no pixels: draw fills the bounds gray, odd frames at half alpha, and start
 * runs a main-thread loop advancing frames by their delays.
 */
public class GifDrawable extends Drawable implements Animatable {
    private static final int DEFAULT_DELAY_MS = 100;

    private final int width;
    private final int height;
    /** Delay of each frame in ms. */
    private final List<Integer> delays = new ArrayList<Integer>();
    private final Paint paint = new Paint();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int alpha = 255;
    private int frame;
    private boolean running;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            frame = (frame + 1) % delays.size();
            invalidateSelf();
            handler.postDelayed(this, delays.get(frame));
        }
    };

    public GifDrawable(Resources res, int id) throws IOException {
        byte[] b = readAll(res.openRawResource(id));
        if (b.length < 13 || !new String(b, 0, 6, "US-ASCII").matches("GIF8[79]a")) {
            throw new IOException("not a GIF");
        }
        width = u16(b, 6);
        height = u16(b, 8);
        try {
            int pos = 13 + colorTableSize(b[10]);
            int delay = DEFAULT_DELAY_MS;
            while (b[pos] != 0x3B) {
                if (b[pos] == 0x2C) {
                    delays.add(delay);
                    delay = DEFAULT_DELAY_MS;
                    pos = skipSubBlocks(b, pos + 10 + colorTableSize(b[pos + 9]) + 1);
                } else if (b[pos] == 0x21) {
                    if ((b[pos + 1] & 0xFF) == 0xF9) {
                        int d = u16(b, pos + 4) * 10;
                        delay = d > 0 ? d : DEFAULT_DELAY_MS;
                    }
                    pos = skipSubBlocks(b, pos + 2);
                } else {
                    throw new IOException("bad GIF block 0x" + Integer.toHexString(b[pos] & 0xFF));
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("truncated GIF");
        }
        if (delays.isEmpty()) {
            throw new IOException("GIF without frames");
        }
        paint.setColor(Color.GRAY);
    }

    public int getNumberOfFrames() {
        return delays.size();
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(advance, delays.get(frame));
        }
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(advance);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setAlpha(frame % 2 == 0 ? alpha : alpha / 2);
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    private static int u16(byte[] b, int pos) {
        return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8;
    }

    /** Bytes of the colour table a packed field announces (0 when it has none). */
    private static int colorTableSize(byte packed) {
        return (packed & 0x80) == 0 ? 0 : 3 << ((packed & 7) + 1);
    }

    /** Position after the sub-blocks starting at pos and their zero terminator. */
    private static int skipSubBlocks(byte[] b, int pos) {
        while (b[pos] != 0) {
            pos += (b[pos] & 0xFF) + 1;
        }
        return pos + 1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
