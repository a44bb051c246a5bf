package za.co.lormevan.app;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.getcapacitor.BridgeActivity;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final int REQ_CONTACTS = 4471;
    private static final int REQ_SCREEN   = 4472;

    /** No screenshots, and no background thumbnail, of anything sensitive. */
    private static final boolean SECURE_DURING_CALLS = true;

    /** The live activity, so the in-process screen-share capture can post frames. */
    private static java.lang.ref.WeakReference<MainActivity> live =
        new java.lang.ref.WeakReference<>(null);

    /**
     * True only while a call is actually connected. Gates the in-call audio
     * routing and proximity behaviour so mounting the native call bridge can
     * never disturb normal (non-call) audio or output.
     */
    private volatile boolean inCall = false;

    /** True if the current call carries video (proximity screen-off off). */
    private volatile boolean callHasVideo = false;

    /** Proximity wake-lock: screen blanks when the phone is held to the ear on audio. */
    private PowerManager.WakeLock proximityLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SECURE_DURING_CALLS) {
            applySecure(true);
        }
        getBridge().getWebView().addJavascriptInterface(new CallBridge(), "LormeVanCall");
        getBridge().getWebView().addJavascriptInterface(new SettingsBridge(), "LormeVanAndroid");
        getBridge().getWebView().addJavascriptInterface(new ContactsBridge(), "LormeVanContacts");
        getBridge().getWebView().addJavascriptInterface(new ScreenBridge(), "LormeVanScreen");
        // Static callbacks from CallService reach this activity only through this weak reference,
        // so a destroyed activity is never kept alive by it. onDestroy clears it again.
        live = new java.lang.ref.WeakReference<>(this);
    }

    /** The in-process capture stopped itself (system revoke/stop): reset the UI. */
    static void notifyShareStopped() {
        MainActivity a = live.get();
        if (a == null) return;
        // Posted to the UI thread because the WebView must be driven from it. The
        // "window.gcScreenStopped &&" guard makes this a no-op if the page has not defined the
        // handler.
        a.runOnUiThread(() -> a.screenJs("window.gcScreenStopped && window.gcScreenStopped()"));
    }

    /** A new frame is ready; ask the page to pull it over the bridge. */
    static void notifyFrame() {
        MainActivity a = live.get();
        if (a == null) return;
        a.runOnUiThread(() -> a.screenJs("window.gcScreenFrame && window.gcScreenFrame()"));
    }

    private void screenJs(String js) {
        // Failures are swallowed, so a message sent while the WebView is unavailable is simply
        // dropped.
        try { getBridge().getWebView().evaluateJavascript(js, null); } catch (Exception ignored) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_CONTACTS) return;
        // Only the first result is read because request() asks for a single permission. An empty
        // array, from a cancelled request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        final String s = "window.gcContactsPerm && window.gcContactsPerm(" + (granted ? "true" : "false") + ")";
        runOnUiThread(() -> getBridge().getWebView().evaluateJavascript(s, null));
    }

    /** Result of the system "Share your screen" picker started by ScreenBridge.start(). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_SCREEN) return;
        // A null result Intent is treated as a refusal, since the service needs it to start the
        // capture.
        boolean ok = resultCode == android.app.Activity.RESULT_OK && data != null;
        if (ok) {
            try {
                Intent svc = new Intent(this, CallService.class)
                    .setAction(CallService.ACTION_START_SHARE)
                    .putExtra(CallService.EXTRA_RESULT_CODE, resultCode)
                    .putExtra(CallService.EXTRA_RESULT_DATA, data);
                // From API 26 the service is started as a foreground service, which obliges it to
                // call startForeground promptly.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(svc);
                } else {
                    startService(svc);
                }
            } catch (Exception ignored) { ok = false; }
        }
        screenJs("window.gcScreenReady && window.gcScreenReady(" + (ok ? "true" : "false") + ")");
    }

    /** In-process screen capture for sharing: frames are served to the page over a bridge. */
    public class ScreenBridge {
        @JavascriptInterface
        public boolean available() { return true; }

        @JavascriptInterface
        public String state() { return CallService.isSharing() ? "sharing" : "idle"; }

        /** Ask for permission and start capturing in this process. */
        @JavascriptInterface
        public void start() {
            runOnUiThread(() -> {
                try {
                    MediaProjectionManager mpm =
                        (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    if (mpm == null) { screenJs("window.gcScreenReady && window.gcScreenReady(false)"); return; }
                    // The outcome arrives in onActivityResult under REQ_SCREEN. The page learns it
                    // only through gcScreenReady.
                    startActivityForResult(mpm.createScreenCaptureIntent(), REQ_SCREEN);
                } catch (Exception e) {
                    screenJs("window.gcScreenReady && window.gcScreenReady(false)");
                }
            });
        }

        @JavascriptInterface
        public void stop() {
            runOnUiThread(() -> {
                try {
                    Intent svc = new Intent(MainActivity.this, CallService.class)
                        .setAction(CallService.ACTION_STOP_SHARE);
                    if (Build.VERSION.SDK_INT >= 26) {
                        startForegroundService(svc);
                    } else {
                        startService(svc);
                    }
                } catch (Exception ignored) {}
            });
        }

        /** Next frame newer than afterSeq, packed as "seq|w|h|base64"; "" if none ready. */
        @JavascriptInterface
        public String frame(int afterSeq) {
            // The page passes the last seq it received. If it last got seq 12, frame(12) returns
            // "" until a frame with a higher seq exists.
            CallService.Frame f = CallService.frameAfter(afterSeq);
            if (f == null) return "";
            return f.seq + "|" + f.w + "|" + f.h + "|" + f.b64;
        }
    }

    /** Reads the local address book on demand, once READ_CONTACTS is granted. */
    public class ContactsBridge {
        @JavascriptInterface
        public String state() {
            return checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                ? "granted" : "ask";
        }

        @JavascriptInterface
        public void request() {
            runOnUiThread(() -> requestPermissions(
                new String[]{ Manifest.permission.READ_CONTACTS }, REQ_CONTACTS));
        }

        /** Returns [{ "n": name, "t": [numbers…] }, …], numbers grouped by name. */
        @JavascriptInterface
        public String read() {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) return "[]";
            JSONArray out = new JSONArray();
            LinkedHashMap<String, JSONArray> merged = new LinkedHashMap<>();
            android.database.Cursor c = null;
            try {
                c = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                  ContactsContract.CommonDataKinds.Phone.NUMBER },
                    null, null, null);
                int n = 0;
                // The cap counts phone rows, not people. Rows skipped below for a blank number
                // still count toward the 6000.
                while (c != null && c.moveToNext() && n < 6000) {
                    n++;
                    String name = c.getString(0);
                    String num = c.getString(1);
                    if (num == null || num.trim().isEmpty()) continue;
                    // Rows without a name all merge under the key "". Rows sharing a name merge
                    // into one entry, and LinkedHashMap keeps first-seen cursor order.
                    String key = name == null ? "" : name;
                    JSONArray nums = merged.get(key);
                    if (nums == null) { nums = new JSONArray(); merged.put(key, nums); }
                    nums.put(num);
                }
                for (java.util.Map.Entry<String, JSONArray> e : merged.entrySet()) {
                    JSONObject o = new JSONObject();
                    o.put("n", e.getKey());
                    o.put("t", e.getValue());
                    out.put(o);
                }
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.close();
            }
            return out.toString();
        }
    }

    /** Opens the app's system notification settings and keeps the session token. */
    public class SettingsBridge {
        @JavascriptInterface
        public void openNotificationSettings() {
            runOnUiThread(() -> {
                try {
                    Intent i;
                    if (Build.VERSION.SDK_INT >= 26) {
                        i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    } else {
                        i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + getPackageName()));
                    }
                    startActivity(i);
                } catch (Exception ignored) {}
            });
        }

        private static final String VAULT = "gc_session";
        private static final String VAULT_KEY = "token";

        /** The auth token kept in private shared preferences; "" if none. */
        @JavascriptInterface
        public String getToken() {
            try {
                SharedPreferences sp = getSharedPreferences(VAULT, MODE_PRIVATE);
                String t = sp.getString(VAULT_KEY, "");
                return t == null ? "" : t;
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public void setToken(String token) {
            try {
                // A null or empty token is ignored, so it can never blank the stored one. Only
                // clearToken removes it.
                if (token == null || token.isEmpty()) return;
                getSharedPreferences(VAULT, MODE_PRIVATE)
                    .edit().putString(VAULT_KEY, token).apply();
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void clearToken() {
            try {
                getSharedPreferences(VAULT, MODE_PRIVATE)
                    .edit().remove(VAULT_KEY).apply();
            } catch (Exception ignored) {}
        }
    }

    public class CallBridge {
        /** Start the foreground call service and route the call audio. */
        @JavascriptInterface
        public void start(boolean video) {
            // The flags are set on the calling thread before the UI task runs. routeAudio in that
            // task then sees callHasVideo for its proximity decision.
            inCall = true;
            callHasVideo = video;
            runOnUiThread(() -> {
                Intent svc = new Intent(MainActivity.this, CallService.class);
                svc.putExtra(CallService.EXTRA_VIDEO, video);
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(svc);
                } else {
                    startService(svc);
                }
                // Voice: toward the ear. Video: toward the room.
                routeAudio(video);
            });
        }

        /** Switch the in-call audio output: speaker on, or back toward the ear. */
        @JavascriptInterface
        public void setSpeaker(boolean on) {
            // inCall is checked when the task runs, so a request outside a call leaves normal
            // audio untouched.
            runOnUiThread(() -> { if (inCall) routeAudio(on); });
        }

        @JavascriptInterface
        public void stop() {
            // Cleared before posting, so a setSpeaker task already queued sees inCall false and
            // does nothing.
            inCall = false;
            callHasVideo = false;
            runOnUiThread(() -> {
                stopService(new Intent(MainActivity.this, CallService.class));
                // Nothing in this class ever passes false, so FLAG_SECURE stays on for the
                // activity's whole life.
                applySecure(true);
                resetAudio();
            });
        }
    }

    // --- In-call audio routing & proximity (gated entirely on `inCall`) -----
    //
    // Routing is applied with "communication" audio semantics so the earpiece
    // is actually reachable on modern Android: the computed communication
    // device is the source of truth, and the legacy speakerphone flag is only
    // a fallback for devices that don't expose device selection.

    /** Set up in-call communication audio; speaker=true forces the loudspeaker. */
    private void routeAudio(boolean speaker) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        try {
            // The mode is set first; communication-device selection works within it.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= 31) {
                int want = speaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                                   : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                boolean set = false;
                java.util.List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
                for (AudioDeviceInfo d : devices) {
                    // The first device of the wanted type is used. If there is no match, or
                    // setCommunicationDevice returns false, the legacy speakerphone flag is used
                    // instead.
                    if (d.getType() == want) { set = am.setCommunicationDevice(d); break; }
                }
                if (!set) am.setSpeakerphoneOn(speaker);
            } else {
                am.setSpeakerphoneOn(speaker);
            }
        } catch (Exception ignored) {}
        // Proximity sensing only matters for audio calls held to the ear.
        setProximity(!speaker && inCall && !callHasVideo);
    }

    /** Restore normal audio mode and speaker after the call ends. */
    private void resetAudio() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        try {
            // Undoes routeAudio step by step: the chosen device, the speaker flag, then the mode.
            if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ignored) {}
        setProximity(false);
    }

    /** Hold/release the proximity wake-lock (screen off when pressed to the ear). */
    private void setProximity(boolean on) {
        try {
            if (on) {
                if (proximityLock == null) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // Returning without storing a lock means the next request repeats the support
                    // check.
                    if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
                    proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "lormevan:call");
                    // Not reference-counted, so one release() frees it however many times it was
                    // acquired.
                    proximityLock.setReferenceCounted(false);
                }
                // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms. A call longer than 4 hours
                // loses proximity blanking.
                if (!proximityLock.isHeld()) proximityLock.acquire(4 * 60 * 60 * 1000L);
            } else if (proximityLock != null && proximityLock.isHeld()) {
                proximityLock.release();
            }
        } catch (Exception ignored) {}
    }

    private void applySecure(boolean secure) {
        if (secure) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                                 WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Picture-in-picture during a call rather than minimising.
        if (inCall && Build.VERSION.SDK_INT >= 26 && enterCallPip()) {
            return;
        }
        super.onUserLeaveHint();
    }

    private boolean enterCallPip() {
        try {
            PictureInPictureParams p = new PictureInPictureParams.Builder()
                .setAspectRatio(new android.util.Rational(9, 16))
                .build();
            return enterPictureInPictureMode(p);
        } catch (IllegalStateException | IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // A destroyed activity must never leave call audio routed.
        stopService(new Intent(this, CallService.class));
        resetAudio();
        // After this, notifyFrame and notifyShareStopped become no-ops.
        live.clear();
        super.onDestroy();
    }
}
