package za.co.lormevan.stubs;

import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's screen-capture system, which Robolectric does not have: the
 * projection token that a granted consent carries, and the screen that the system mirrors into
 * a virtual display's surface. The screen shows one colour, SCREEN_ARGB; the capture buffer's
 * rows are padded to 256 bytes, as graphics buffers often are. A test adds the two shadows with
 * {@code @Config(shadows = ...)}.
 */
public final class ScreenCaptureStandIn {
    private static final int SCREEN_ARGB = 0xFF2A7FD4;
    private static Surface mirrored;

    private ScreenCaptureStandIn() {}

    /** The result data of a granted consent: it carries a fresh projection token. */
    public static Intent consent() {
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Token());
        return new Intent().putExtras(extras);
    }

    /** The system mirrors the screen once into the last virtual display's surface. */
    public static void mirror() {
        Canvas c = mirrored.lockCanvas(null);
        mirrored.unlockCanvasAndPost(c);
    }

    /** The projection token, as the system's projection service keeps it. */
    static final class Token extends IMediaProjection.Stub {
        private boolean running;

        @Override public void start(IMediaProjectionCallback cb) { running = true; }
        @Override public void stop() { running = false; }
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        /**
         * Callbacks are dropped, so stopping this token notifies nobody, unlike the system's
         * projection, which calls onStop on its registered callbacks.
         */
        @Override public void registerCallback(IMediaProjectionCallback cb) {}
        @Override public void unregisterCallback(IMediaProjectionCallback cb) {}
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {}
        @Override public void setTaskId(int taskId) {}
        @Override public boolean isValid() { return running; }
        @Override public void notifyVirtualDisplayCreated(int displayId) {}
    }

    /** Keeps the surface of each virtual display the system creates, to mirror the screen into. */
    @Implements(VirtualDisplay.class)
    public static class MirroringVirtualDisplay {
        @RealObject private VirtualDisplay real;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display display,
                                       IVirtualDisplayCallback token, Surface surface) {
            mirrored = surface;
            Shadow.invokeConstructor(VirtualDisplay.class, real,
                ClassParameter.from(DisplayManagerGlobal.class, global), ClassParameter.from(Display.class, display),
                ClassParameter.from(IVirtualDisplayCallback.class, token), ClassParameter.from(Surface.class, surface));
        }
    }

    /** The captured image's one RGBA plane: the screen's pixels, rows padded to 256 bytes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ScreenImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Image image;

        @Implementation
        protected Image.Plane[] getPlanes() {
            // The plane always holds SCREEN_ARGB, whatever was drawn into the surface; a real
            // ImageReader image carries the drawn frame.
            int w = image.getWidth();
            int h = image.getHeight();
            int rowStride = (w * 4 + 255) / 256 * 256;
            ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * h);
            for (int i = 0; i < rowStride * h; i += 4) {
                buffer.put((byte) (SCREEN_ARGB >> 16)).put((byte) (SCREEN_ARGB >> 8))
                    .put((byte) SCREEN_ARGB).put((byte) (SCREEN_ARGB >>> 24));
            }
            buffer.rewind();
            return new Image.Plane[]{new Image.Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }
    }
}
