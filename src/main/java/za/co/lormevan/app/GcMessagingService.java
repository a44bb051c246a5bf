package za.co.lormevan.app;

import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Replacement for Capacitor's default {@link MessagingService}. A "clear"
 * push cancels the local notification(s) carrying the given tag; all other
 * messages are handled by the default service.
 */
public class GcMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Clear pushes are consumed here and never reach the default handling, so they show
        // nothing themselves.
        if ("clear".equals(data.get("kind"))) {
            clearByTag(data.get("tag"));
            return;
        }
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    /**
     * Dismiss the local notification (and any same-tag siblings) whose tag
     * matches the given one.
     */
    private void clearByTag(String tag) {
        // Without a tag there is nothing to match, so nothing is cancelled.
        if (tag == null || tag.isEmpty()) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            // This covers a notification posted with this tag and id 0. The loop below then
            // removes same-tag notifications with other ids.
            nm.cancel(tag, 0);
            StatusBarNotification[] active = nm.getActiveNotifications();
            if (active == null) return;
            for (StatusBarNotification n : active) {
                if (!tag.equals(n.getTag())) continue;
                nm.cancel(n.getTag(), n.getId());
            }
        } catch (Exception ignored) {
            // best-effort
        }
    }
}
