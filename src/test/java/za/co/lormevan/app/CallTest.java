/*
 * Drives the page-facing call bridge directly under Robolectric and checks what Android ends up
 * with: the foreground CallService and its notification, the audio mode and communication device,
 * the proximity wake lock, picture-in-picture, FLAG_SECURE and cleanup on destroy. Each test
 * starts from launch(), which fakes the device's earpiece, speaker and proximity support before
 * launching the app. Robolectric does not run started services, so startedService() takes the
 * intent the app queued and runs it before the notification can be read.
 */
package za.co.lormevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.WindowManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 2 to 5: the page's LormeVanCall bridge, CallService, audio, proximity, PiP and cleanup. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Built with only a type set; the tests compare these same objects with what AudioManager
     * reports as the communication device.
     */
    private final AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    private ActivityController<MainActivity> controller;
    /**
     * The object MainActivity registered under LormeVanCall; tests call its methods as the page's
     * JavaScript would, and the cast fails if another type is registered there.
     */
    private MainActivity.CallBridge call;

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    @Before
    public void launch() throws Exception {
        // The device's part: its communication devices and proximity sensor.
        shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
            .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        controller = Start.launch();
        call = (MainActivity.CallBridge) shadowOf(controller.get().getBridge().getWebView())
            .getJavascriptInterface("LormeVanCall");
    }

    /** Android's part: runs the service that the app started. */
    private CallService startedService() {
        // Takes the oldest queued start request, so each call consumes one; with none queued it is
        // null and the next line throws.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, after which the
        // service's last foreground notification is read.
        return Robolectric.buildService(CallService.class, started).create().startCommand(0, 1).get();
    }

    private static boolean proximityHeld() {
        // The most recently created wake lock of any level, or null when none was created; a
        // later, unrelated lock would hide the proximity one.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    @Test
    public void voiceCallRunsInForegroundTowardEarpieceAndStopResets() {
        call.start(false);
        Notification n = shadowOf(startedService()).getLastForegroundNotification();
        assertEquals("ongoing_call", n.getChannelId());
        assertEquals("LormeVan call", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_call_notification, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(earpiece, am.getCommunicationDevice());
        assertTrue(proximityHeld());

        // Stopping must undo each start-up step: the stopped-service queue, audio mode,
        // speakerphone flag and wake lock are checked, and FLAG_SECURE must still be set
        // afterward.
        call.stop();
        assertEquals(CallService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        assertFalse(proximityHeld());
        assertTrue((controller.get().getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void videoCallGoesToSpeakerWithoutWakeLock() {
        call.start(true);
        Notification n = shadowOf(startedService()).getLastForegroundNotification();
        assertEquals("LormeVan video call", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(speaker, am.getCommunicationDevice());
        // Null rather than released: a video call must never create the proximity lock at all.
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void speakerphoneFlagWhenNoDeviceOfTheTypeIsOffered() {
        // Only the earpiece is offered, so the speaker a video call wants cannot be chosen as a
        // device and the speakerphone flag is expected instead.
        shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(earpiece));
        call.start(true);
        assertTrue(am.isSpeakerphoneOn());
    }

    @Test
    public void setSpeakerSwitchesOutputOnlyDuringCall() {
        // Outside a call this must change neither the mode nor the communication device.
        call.setSpeaker(true);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertNull(am.getCommunicationDevice());

        call.start(false);
        call.setSpeaker(true);
        assertEquals(speaker, am.getCommunicationDevice());
        call.setSpeaker(false);
        assertEquals(earpiece, am.getCommunicationDevice());
    }

    @Test
    public void leavingEntersPictureInPictureOnlyDuringCall() {
        // userLeaving() delivers onUserLeaveHint; only while a call runs should it put the
        // activity into picture-in-picture.
        controller.userLeaving();
        assertFalse(controller.get().isInPictureInPictureMode());
        call.start(true);
        controller.userLeaving();
        assertTrue(controller.get().isInPictureInPictureMode());
    }

    @Test
    public void destroyStopsServiceAndResetsAudio() {
        call.start(false);
        controller.pause().stop().destroy();
        assertEquals(CallService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(proximityHeld());
        // These static notifications arrive after the activity is gone and must not run any
        // gcScreen script on its WebView; the last evaluated script may also be null.
        MainActivity.notifyFrame();
        MainActivity.notifyShareStopped();
        String js = shadowOf(controller.get().getBridge().getWebView()).getLastEvaluatedJavascript();
        assertFalse(js != null && js.contains("gcScreen"));
    }
}
