/*
 * Keeps a call running as a foreground service with an ongoing notification and can mirror the
 * screen through MediaProjection into an ImageReader, turning frames into Base64 JPEGs that other
 * code reads through the static isSharing and frameAfter methods. Start intents pick a path by
 * action: start sharing, stop sharing, or neither, which marks the call live with a video flag.
 * Image callbacks, delayed publishes and the projection callback run on a dedicated HandlerThread,
 * and onImage and publishPending copy and publish under captureLock. stopShare tears down the
 * display, reader, projection and thread in that order. Publishing is limited to one frame per
 * MIN_FRAME_MS, and a share that gets no poll within 10 seconds of starting stops itself.
 */
package za.co.lormevan.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;

public class CallService extends Service {

    /**
     * onStartCommand dispatches on these actions; an intent carrying neither marks the call live
     * instead.
     */
    public static final String ACTION_START_SHARE = "za.co.lormevan.app.START_SHARE";
    public static final String ACTION_STOP_SHARE = "za.co.lormevan.app.STOP_SHARE";

    public static final String EXTRA_VIDEO = "video";
    /**
     * Carry the result code and data Intent passed to getMediaProjection; startShare does nothing
     * unless the code is RESULT_OK and the data is non-null.
     */
    public static final String EXTRA_RESULT_CODE = "shareResultCode";
    public static final String EXTRA_RESULT_DATA = "shareResultData";

    private static final String CHANNEL_ID = "ongoing_call";
    private static final int NOTIF_ID = 4801;

    /**
     * Cap on the shorter capture side in pixels; a 1080x2400 screen is captured at 480x1066.
     */
    private static final int SHARE_SHORT_SIDE = 480;
    private static final int JPEG_QUALITY = 60;

    /**
     * Minimum gap between published frames, so at most about six frames a second.
     */
    private static final int MIN_FRAME_MS = 160;

    /**
     * Static and volatile so callers without a service instance can read them while the capture
     * thread writes them.
     */
    private static volatile boolean sharing = false;
    /**
     * Incremented once per published frame, so the first frame of the process has seq 1.
     */
    private static volatile int seq = 0;
    private static volatile Frame lastFrame = null;
    /**
     * Set by any frameAfter call and read by the 10-second check in startShare.
     */
    private static volatile boolean polled = false;

    public static boolean isSharing() {
        return sharing;
    }

    /**
     * Returns the newest frame only if it is newer than the caller's last seq: with lastFrame at
     * seq 7, passing 5 returns it and passing 7 returns null; after stopShare it returns null.
     */
    public static Frame frameAfter(int after) {
        polled = true;
        Frame f = lastFrame;
        if (f != null && f.seq > after) return f;
        return null;
    }

    /**
     * Snapshot of one published frame: its sequence number, the JPEG's pixel size and the JPEG
     * bytes as Base64 without line breaks.
     */
    public static final class Frame {
        public final int seq;
        public final int w;
        public final int h;

        public final String b64;

        Frame(int seq, int w, int h, String b64) {
            this.seq = seq;
            this.w = w;
            this.h = h;
            this.b64 = b64;
        }
    }

    /**
     * Only chooses the notification title.
     */
    private volatile boolean video = false;

    /**
     * Set by a plain start intent; decides whether stopping a share also stops the service.
     */
    private volatile boolean callLive = false;

    /**
     * Once true, every later goForeground call in this instance keeps the media projection type.
     */
    private volatile boolean projectionTyped = false;

    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private HandlerThread thread;
    private Handler handler;
    private MediaProjection.Callback projectionCb;

    /**
     * Guards the reader and display swap, the capture bitmaps, the pending-shot state and the
     * clearing of lastFrame.
     */
    private final Object captureLock = new Object();

    /**
     * Reused while the padded width and height stay the same, so steady capture allocates nothing.
     */
    private Bitmap scratch;

    /**
     * Used only when rows are padded, to hold the frame with the padding cut off.
     */
    private Bitmap cropped;
    private Canvas cropCanvas;

    /**
     * pendingShot is the newest copied shot; pendingDirty says it has not been published yet;
     * pendingPost is true while a delayed publishPending is queued, so at most one is queued.
     */
    private Bitmap pendingShot;
    private boolean pendingDirty = false;
    private boolean pendingPost = false;
    private long lastShotAt = 0L;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notifications on API 26 and later need the channel to exist first; createChannel returns
        // early if it already does.
        createChannel();

        // A null intent falls through to the plain start branch with video false.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_START_SHARE.equals(action)) {
            startShare(intent);
            return START_NOT_STICKY;
        }
        if (ACTION_STOP_SHARE.equals(action)) {
            // The stop action is sent as a foreground-service PendingIntent on API 26 and later,
            // so startForeground is called before tearing down; stopShare then reposts the
            // notification if a share was running.
            goForeground(false);
            stopShare(true);
            // With no live call, stopping the share ends the whole service.
            if (!callLive) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        callLive = true;
        video = intent != null && intent.getBooleanExtra(EXTRA_VIDEO, false);
        goForeground(false);
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        // Tapping the notification reopens MainActivity.
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(video ? "LormeVan video call" : "LormeVan call")
                .setContentText(sharing ? "Sharing your screen · tap to return" : "Tap to return to the call")
                .setSmallIcon(R.drawable.ic_call_notification)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // The stop action appears only while sharing; request code 1 keeps its PendingIntent
        // separate from the content intent's 0.
        if (sharing) {
            Intent stop = new Intent(this, CallService.class).setAction(ACTION_STOP_SHARE);
            PendingIntent stopPi = Build.VERSION.SDK_INT >= 26
                    ? PendingIntent.getForegroundService(this, 1, stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                    : PendingIntent.getService(this, 1, stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(R.drawable.ic_call_notification, "Stop sharing", stopPi);
        }
        return b.build();
    }

    /**
     * promote is true only from startShare. On API 29 and later the microphone type is always
     * included. If the typed call throws, it retries without a type, and if that fails too it just
     * posts the notification.
     */
    private void goForeground(boolean promote) {
        if (promote) projectionTyped = true;
        try {
            Notification n = buildNotification();
            if (Build.VERSION.SDK_INT >= 29) {
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        | (projectionTyped ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0);
                startForeground(NOTIF_ID, n, type);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception fgStartRefused) {
            try {
                startForeground(NOTIF_ID, buildNotification());
            } catch (Exception stillRefused) {
                postNotification();
            }
        }
    }

    /**
     * Reposting under NOTIF_ID updates the existing notification in place; failures are ignored.
     */
    private void postNotification() {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification());
        } catch (Exception ignored) {
        }
    }

    private void startShare(Intent intent) {
        // Only one projection at a time; a second start request while sharing is ignored.
        if (projection != null) return;
        if (intent == null) return;

        int code = intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
        Intent data = intent.getParcelableExtra(EXTRA_RESULT_DATA);
        if (code != Activity.RESULT_OK || data == null) return;

        // The service takes the media projection type before getMediaProjection, which recent
        // Android versions require.
        goForeground(true);

        try {
            MediaProjectionManager mpm = (MediaProjectionManager)
                    getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (mpm == null) {
                shareFailed();
                return;
            }
            MediaProjection mp = mpm.getMediaProjection(code, data);
            if (mp == null) {
                shareFailed();
                return;
            }
            // Stored before the remaining setup so that any later failure lets stopShare stop it.
            projection = mp;

            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                shareFailed();
                return;
            }
            wm.getDefaultDisplay().getRealMetrics(dm);

            // Scale down so the shorter side is at most SHARE_SHORT_SIDE
            int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
            float scale = shortSide > SHARE_SHORT_SIDE ? (float) SHARE_SHORT_SIDE / shortSide : 1f;
            // For 1080x2400 the scale is 480/1080, giving 480 and round(1066.67)=1067, which even
            // turns into 1066; a screen whose short side is 480 or less keeps scale 1.
            int w = even(Math.round(dm.widthPixels * scale));
            int h = even(Math.round(dm.heightPixels * scale));

            // Hosts image callbacks, the projection callback, delayed publishes and the 10-second
            // check.
            thread = new HandlerThread("lormevan-screen");
            thread.start();
            handler = new Handler(thread.getLooper());

            // At most two buffered images; onImage takes the latest and drops older ones.
            reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
            reader.setOnImageAvailableListener(this::onImage, handler);

            // Called when the projection is stopped from outside, so the share is torn down and
            // the web side is told.
            projectionCb = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopShare(true);
                }
            };
            mp.registerCallback(projectionCb, handler);

            // Mirrors the default display into the reader's surface at the scaled size.
            display = mp.createVirtualDisplay(
                    "lormevan-screen", w, h,
                    dm.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    reader.getSurface(), null, handler
            );
            if (display == null) {
                shareFailed();
                return;
            }

            // sharing becomes true only after every step succeeded; polled is reset so the check
            // counts from now.
            sharing = true;
            polled = false;

            // Stop sharing if nobody has asked for a frame within 10 seconds
            handler.postDelayed(() -> {
                if (sharing && !polled) {
                    stopShare(true);
                }
            }, 10_000L);

            // Updates the notification to show sharing text and the stop action.
            postNotification();
        } catch (Exception e) {
            shareFailed();
        }
    }

    /**
     * Notifies MainActivity directly because stopShare only notifies when sharing was already
     * true, and a failed start never set it.
     */
    private void shareFailed() {
        stopShare(false);
        MainActivity.notifyShareStopped();
    }

    private void stopShare(boolean notifyWeb) {
        // sharing is cleared first so a queued publishPending or the 10-second check do nothing.
        // wasSharing makes repeated calls, such as onDestroy after a stop, skip the notification
        // update.
        final boolean wasSharing = sharing;
        sharing = false;

        // Taking the lock waits for any onImage or publishPending in progress, so the reader is
        // never closed while a frame is being copied, and a frame it publishes is cleared too.
        synchronized (captureLock) {
            lastFrame = null;
            VirtualDisplay d = display;
            ImageReader r = reader;
            display = null;
            reader = null;
            if (d != null) {
                try {
                    // The display is released before its reader is closed.
                    d.release();
                } catch (Exception ignored) {
                }
            }
            if (r != null) {
                try {
                    // The listener is removed before closing, so no further callbacks arrive for
                    // this reader.
                    r.setOnImageAvailableListener(null, null);
                } catch (Exception ignored) {
                }
                try {
                    r.close();
                } catch (Exception ignored) {
                }
            }

            // Dropped so the next share allocates bitmaps for its own size.
            scratch = null;
            cropped = null;
            cropCanvas = null;
            pendingShot = null;
            pendingDirty = false;
            pendingPost = false;
        }

        // Cleared outside the lock. Unregistering before stop keeps stop from firing the
        // callback's stopShare.
        MediaProjection mp = projection;
        MediaProjection.Callback cb = projectionCb;
        projection = null;
        projectionCb = null;
        if (mp != null) {
            if (cb != null) {
                try {
                    mp.unregisterCallback(cb);
                } catch (Exception ignored) {
                }
            }
            try {
                mp.stop();
            } catch (Exception ignored) {
            }
        }

        HandlerThread t = thread;
        thread = null;
        handler = null;
        if (t != null) {
            try {
                // quitSafely runs messages already due and discards delayed ones, so a queued
                // publishPending or the 10-second check is dropped.
                t.quitSafely();
            } catch (Exception ignored) {
            }
        }

        if (wasSharing) {
            postNotification();
            if (notifyWeb) MainActivity.notifyShareStopped();
        }
    }

    private void onImage(ImageReader r) {
        synchronized (captureLock) {
            // A null reader means stopShare already ran and this is a late callback.
            if (reader == null) return;

            Image img = null;
            try {
                img = r.acquireLatestImage();
                if (img == null) return;

                Image.Plane plane = img.getPlanes()[0];
                int pixelStride = plane.getPixelStride();
                int rowStride = plane.getRowStride();
                int imgW = img.getWidth();
                int imgH = img.getHeight();
                // Rows may be padded; copy the full padded width, then crop it away
                int pad = (rowStride - pixelStride * imgW) / pixelStride;
                int srcW = imgW + pad;

                if (scratch == null || scratch.getWidth() != srcW || scratch.getHeight() != imgH) {
                    scratch = Bitmap.createBitmap(srcW, imgH, Bitmap.Config.ARGB_8888);
                }
                scratch.copyPixelsFromBuffer(plane.getBuffer());

                Bitmap shot;
                // Without padding the scratch bitmap is used directly with no second copy.
                if (srcW == imgW) {
                    shot = scratch;
                } else {
                    if (cropped == null || cropped.getWidth() != imgW || cropped.getHeight() != imgH) {
                        cropped = Bitmap.createBitmap(imgW, imgH, Bitmap.Config.ARGB_8888);
                        cropCanvas = new Canvas(cropped);
                    }
                    // Drawing at the origin onto the narrower bitmap clips off the padding
                    // columns.
                    cropCanvas.drawBitmap(scratch, 0, 0, null);
                    shot = cropped;
                }

                pendingShot = shot;
                pendingDirty = true;

                // Publish at most once per MIN_FRAME_MS; otherwise defer the latest shot
                long now = SystemClock.uptimeMillis();
                // With lastShotAt 1000 and now 1100, waitMs is 60 and publishing is deferred 60
                // ms; the first frame has lastShotAt 0, so it publishes at once.
                long waitMs = MIN_FRAME_MS - (now - lastShotAt);
                if (waitMs <= 0) {
                    publish(shot);
                } else if (!pendingPost && handler != null) {
                    pendingPost = true;
                    handler.postDelayed(this::publishPending, waitMs);
                }
            } catch (Exception ignored) {
            } finally {
                if (img != null) {
                    try {
                        img.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    private void publishPending() {
        synchronized (captureLock) {
            pendingPost = false;
            // Skips if sharing stopped or the shot was already published since the post.
            if (!sharing || !pendingDirty || pendingShot == null) return;
            publish(pendingShot);
        }
    }

    /**
     * Both callers hold captureLock. It compresses to JPEG, advances seq, records the time and
     * tells MainActivity. If anything throws, the frame is lost and lastShotAt stays unchanged.
     */
    private void publish(Bitmap bm) {
        try {
            // Only the buffer's starting capacity; it grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(48 * 1024);
            bm.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            lastFrame = new Frame(++seq, bm.getWidth(), bm.getHeight(),
                    Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            // Clearing this makes a queued publishPending skip a shot already sent.
            pendingDirty = false;
            lastShotAt = SystemClock.uptimeMillis();
            MainActivity.notifyFrame();
        } catch (Exception ignored) {
        }
    }

    private void createChannel() {
        // Channels exist only on API 26 and later; an existing channel is left unchanged.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Ongoing call",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Keeps a LormeVan call running while you use other apps");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public void onDestroy() {
        // The share is torn down without telling MainActivity, and stopForeground(true) then
        // removes the notification.
        stopShare(false);
        callLive = false;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Rounds down to an even number with a floor of 2: 1067 becomes 1066, and 1 becomes 2.
     */
    private static int even(int v) {
        int e = v & ~1;
        return e < 2 ? 2 : e;
    }
}
