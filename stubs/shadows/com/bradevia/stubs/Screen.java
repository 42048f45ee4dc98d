// Stand-in for the phone's screen capture, which Robolectric lacks: the MediaProjection that the
// permission screen's OK hands out, the VirtualDisplay mirroring the screen, and the frames an
// ImageReader receives from it. A projection's virtual display (a real Robolectric one) gets one
// frame: every window on the screen drawn into a bitmap of the display's size; the ImageReader on
// that surface hands it out as an RGBA_8888 Image with its rows padded, as screen buffers come.
// stop() ends the projection and tells its callbacks.
package com.bradevia.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManagerGlobal;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowImageReader;

public final class Screen {
    /** Frames mirrored into each surface, not yet taken. */
    private static final Map<Surface, Bitmap> frames = new HashMap<>();

    private Screen() {}

    @Implements(MediaProjectionManager.class)
    public static class Projections {
        @Resetter
        public static void reset() { frames.clear(); }

        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null
                ? new MediaProjection(RuntimeEnvironment.getApplication(), null, null) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        private final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();

        /**
         * Unlike the framework constructor, this one ignores its context, projection binder and
         * display manager, so no system projection service takes part.
         */
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displays) {}

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            callbacks.put(callback, handler);
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            Context app = RuntimeEnvironment.getApplication();
            DisplayMetrics m = app.getResources().getDisplayMetrics();
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(frame);
            c.scale(width / (float) m.widthPixels, height / (float) m.heightPixels);
            WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
            // The windows are drawn once, when the display is made, so the surface gets a single
            // frame; a real projection keeps sending frames as the screen changes.
            for (String root : windows.getViewRootNames()) windows.getRootView(root).draw(c);
            frames.put(surface, frame);
            return app.getSystemService(DisplayManager.class)
                .createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
        }

        @Implementation
        protected void stop() {
            callbacks.forEach((cb, h) -> { if (h != null) h.post(cb::onStop); else cb.onStop(); });
            callbacks.clear();
        }
    }

    @Implements(ImageReader.class)
    public static class Frames extends ShadowImageReader {
        @RealObject private ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            Bitmap f = frames.remove(reader.getSurface());
            return f == null ? null : new Frame(f);
        }
    }

    /** One frame, RGBA_8888, each row padded to 64 bytes. */
    private static final class Frame extends Image {
        private final int width, height, rowStride;
        private final ByteBuffer pixels;

        Frame(Bitmap b) {
            width = b.getWidth();
            height = b.getHeight();
            rowStride = (width * 4 + 63) / 64 * 64;
            Bitmap padded = Bitmap.createBitmap(rowStride / 4, height, Bitmap.Config.ARGB_8888);
            new Canvas(padded).drawBitmap(b, 0, 0, null);
            pixels = ByteBuffer.allocate(rowStride * height);
            padded.copyPixelsToBuffer(pixels);
            pixels.rewind();
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        /**
         * Each call reads the clock anew, whereas a real Image keeps the one timestamp of its
         * frame.
         */
        @Override public long getTimestamp() { return SystemClock.elapsedRealtimeNanos(); }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        /**
         * Closing does nothing here; a real Image frees its buffers when closed and throws if used
         * afterwards.
         */
        @Override public void close() {}

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{ new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return pixels; }
            } };
        }
    }
}
