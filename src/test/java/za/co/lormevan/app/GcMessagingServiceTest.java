/*
 * Feeds pushes to GcMessagingService through the same handleIntent entry that FCM uses and checks
 * two outcomes: a clear push cancels the status-bar notifications sharing its tag, while any other
 * push or a new token goes to the page through Capacitor's PushNotifications plugin. Every test
 * starts with three notifications posted, and the page-facing tests first register a listener the
 * way Capacitor's JavaScript does, so delivery can be matched by callback id.
 */
package za.co.lormevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Job 10: pushes delivered to GcMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class GcMessagingServiceTest {
    private final NotificationManager nm = (NotificationManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    private final GcMessagingService service = Robolectric.buildService(GcMessagingService.class).create().get();

    /**
     * Arguments are key, value pairs added as data; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static RemoteMessage push(String... keyValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) b.addData(keyValues[i], keyValues[i + 1]);
        return b.build();
    }

    /** FCM's part: hands the message to the service's own dispatch, as Google Play services does. */
    private void deliver(RemoteMessage message) {
        service.handleIntent(message.toIntent().setAction("com.google.android.c2dm.intent.RECEIVE"));
    }

    private List<String> activeTags() {
        List<String> tags = new ArrayList<>();
        // Each entry reads tag#id, so chat-1 with id 12 shows as chat-1#12.
        for (StatusBarNotification n : nm.getActiveNotifications()) tags.add(n.getTag() + "#" + n.getId());
        return tags;
    }

    /** The page, as Capacitor's JavaScript does it: listens for a push plugin event. */
    private static ShadowWebView pageListeningFor(String event) throws Exception {
        WebView w = Start.launch().get().getBridge().getWebView();
        ShadowWebView web = shadowOf(w);
        ((com.getcapacitor.MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"PushNotifications\","
                + "\"methodName\":\"addListener\",\"options\":{\"eventName\":\"" + event + "\"}}");
        // Runs the plugin call the message queued, so the listener is in place before any push
        // arrives.
        Start.settle();
        return web;
    }

    @Before
    public void postNotifications() {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "push").build();
        // Two ids under chat-1 and the same id 0 under chat-2: a clear for chat-1 has to cancel by
        // tag across ids, and cancelling by id alone would also remove chat-2#0.
        nm.notify("chat-1", 0, n);
        nm.notify("chat-1", 12, n);
        nm.notify("chat-2", 0, n);
    }

    @Test
    public void clearCancelsEveryNotificationWithTheTagOnly() {
        deliver(push("kind", "clear", "tag", "chat-1"));
        assertEquals(List.of("chat-2#0"), activeTags());
    }

    @Test
    public void clearWithoutTagCancelsNothing() {
        deliver(push("kind", "clear"));
        assertEquals(3, activeTags().size());
    }

    @Test
    public void otherPushReachesThePageThroughThePlugin() throws Exception {
        ShadowWebView web = pageListeningFor("pushNotificationReceived");
        deliver(push("kind", "message", "body", "hello"));
        // Delivery may post work to loopers; settling runs it before the page's last script is
        // read.
        Start.settle();
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.Capacitor.fromNative(") && js.contains("\"callbackId\":\"7\"")
            && js.contains("\"body\":\"hello\""));
        assertEquals(3, activeTags().size());
    }

    @Test
    public void newTokenReachesThePageThroughThePlugin() throws Exception {
        ShadowWebView web = pageListeningFor("registration");
        // A bare NEW_TOKEN intent with a token extra, as FCM sends for onNewToken; no
        // RemoteMessage is involved.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1"));
        Start.settle();
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"callbackId\":\"7\"") && js.contains("fcm-token-1"));
    }
}
