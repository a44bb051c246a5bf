/*
 * Drives the LormeVanScreen bridge through a whole screen share: the page asks to start, the test
 * answers the system consent, runs the CallService command the app sends, mirrors a frame and
 * pulls it back as the page would. The two ScreenCaptureStandIn shadows supply the projection and
 * the captured pixels, and the qualifiers fix the screen at 360 by 800 dp at xxhdpi, 1080 by 2400
 * pixels. The service controller is kept across commands so stop and watchdog tests act on the one
 * running service.
 */
package za.co.lormevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.HandlerThread;
import android.util.Base64;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import za.co.lormevan.stubs.ScreenCaptureStandIn;

/** Job 9: the page's LormeVanScreen bridge and CallService's in-process capture. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi",
        shadows = {ScreenCaptureStandIn.MirroringVirtualDisplay.class, ScreenCaptureStandIn.ScreenImage.class})
public class ScreenShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ShadowWebView web;
    private MainActivity.ScreenBridge screen;
    // Null until the first command runs; destroyService() relies on that.
    private ServiceController<CallService> service;

    @Before
    public void launch() throws Exception {
        activity = Start.launch().get();
        web = shadowOf(activity.getBridge().getWebView());
        screen = (MainActivity.ScreenBridge) web.getJavascriptInterface("LormeVanScreen");
    }

    @After
    public void destroyService() {
        // Runs CallService's teardown after every test that created it.
        if (service != null) service.destroy();
    }

    /** The page starts a share; the user answers the system's consent. */
    private void startAndConsent(int result, Intent data) {
        screen.start();
        // screen.start() is expected to have launched the system consent for a result; receiving
        // the result on that intent routes it back with the request code Robolectric recorded.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, result, data);
    }

    /** Android's part: runs the service command that the app sent. */
    private void runServiceCommand() {
        Intent sent = shadowOf(app).getNextStartedService();
        // Only the first command creates the service; later ones go to the same instance with the
        // new intent, as Android sends onStartCommand to a running service.
        service = service == null ? Robolectric.buildService(CallService.class, sent).create() : service.withIntent(sent);
        service.startCommand(0, 1);
    }

    private void startSharing() {
        startAndConsent(Activity.RESULT_OK, ScreenCaptureStandIn.consent());
        assertEquals("window.gcScreenReady && window.gcScreenReady(true)", web.getLastEvaluatedJavascript());
        runServiceCommand();
        assertEquals("sharing", screen.state());
    }

    @Test
    public void startSharesJpegFramesThatThePagePulls() {
        assertTrue(screen.available());
        assertEquals("idle", screen.state());
        startSharing();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4801);
        assertEquals("Sharing your screen · tap to return", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stop sharing", n.actions[0].title);
        assertEquals(CallService.ACTION_STOP_SHARE, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());

        ScreenCaptureStandIn.mirror();
        // With the clock moved on, settle() runs work posted with a delay; the page is then only
        // told a frame is ready and fetches it through frame().
        ShadowSystemClock.advanceBy(Duration.ofMillis(160));
        Start.settle();
        assertEquals("window.gcScreenFrame && window.gcScreenFrame()", web.getLastEvaluatedJavascript());
        // A frame reads number|width|height|base64 JPEG. 480 by 1066 keeps the 1080 by 2400 screen
        // in proportion: 2400 × 480 / 1080 = 1066.7, rounded down.
        String[] frame = screen.frame(0).split("\\|");
        assertEquals("480", frame[1]);
        assertEquals("1066", frame[2]);
        byte[] jpeg = Base64.decode(frame[3], Base64.DEFAULT);
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(480, shot.getWidth());
        // Passing back the number of the frame just read yields an empty string while no newer
        // frame exists.
        assertEquals("", screen.frame(Integer.parseInt(frame[0])));
    }

    @Test
    public void refusedConsentReportsFalse() {
        startAndConsent(Activity.RESULT_CANCELED, null);
        assertEquals("window.gcScreenReady && window.gcScreenReady(false)", web.getLastEvaluatedJavascript());
        // A refused consent must not send any command to CallService.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopEndsTheShare() {
        startSharing();
        screen.stop();
        runServiceCommand();
        Start.settle();
        assertEquals("idle", screen.state());
        assertEquals("window.gcScreenStopped && window.gcScreenStopped()", web.getLastEvaluatedJavascript());
    }

    @Test
    public void shareNobodyPollsStopsAfterTenSeconds() throws Exception {
        startSharing();
        // Read by reflection from CallService's field named thread, so renaming that field breaks
        // this test.
        HandlerThread capture = ReflectionHelpers.getField(service.get(), "thread");
        // No frame() call is made, so the share goes ten seconds unpolled.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Start.settle();
        // The watchdog may run on the capture thread by itself, which quits and unlists its
        // looper before it posts the stop to the page; wait for that thread to finish.
        capture.join();
        Start.settle();
        assertEquals("idle", screen.state());
        assertEquals("window.gcScreenStopped && window.gcScreenStopped()", web.getLastEvaluatedJavascript());
    }
}
