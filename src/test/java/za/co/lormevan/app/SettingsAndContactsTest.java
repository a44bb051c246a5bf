/*
 * Exercises the LormeVanAndroid bridge, which keeps a session token and opens the app's
 * notification settings, and the LormeVanContacts bridge, which asks for READ_CONTACTS and reads
 * phone numbers as JSON. Robolectric shows no permission dialog, so answerRequest() plays the user
 * by granting or not and then calling the activity's result callback; contacts come from
 * ContactsProviderStandIn registered under com.android.contacts.
 */
package za.co.lormevan.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import za.co.lormevan.stubs.ContactsProviderStandIn;

/** Jobs 6 to 8: the page's LormeVanAndroid and LormeVanContacts bridges. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndContactsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ShadowWebView web;
    private MainActivity.SettingsBridge settings;
    private MainActivity.ContactsBridge contacts;

    @Before
    public void launch() throws Exception {
        activity = Start.launch().get();
        web = shadowOf(activity.getBridge().getWebView());
        settings = (MainActivity.SettingsBridge) web.getJavascriptInterface("LormeVanAndroid");
        contacts = (MainActivity.ContactsBridge) web.getJavascriptInterface("LormeVanContacts");
    }

    @Test
    public void tokenIsKeptInPrivatePreferencesAndCleared() {
        // With nothing stored the token reads as an empty string, not null.
        assertEquals("", settings.getToken());
        settings.setToken("abc");
        // Read straight from the gc_session preferences to show where the value is kept, not just
        // that it round-trips.
        assertEquals("abc", app.getSharedPreferences("gc_session", Context.MODE_PRIVATE).getString("token", null));
        assertEquals("abc", settings.getToken());
        settings.clearToken();
        assertEquals("", settings.getToken());
    }

    @Test
    public void nullOrEmptyTokenIsIgnored() {
        settings.setToken("abc");
        // Neither this nor the null call may overwrite or clear abc.
        settings.setToken("");
        settings.setToken(null);
        assertEquals("abc", settings.getToken());
    }

    @Test
    public void openNotificationSettingsOpensTheAppsSettings() {
        settings.openNotificationSettings();
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals(app.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /** Android's part: answers the app's last permission request. */
    private void answerRequest(int result) {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, req.requestedPermissions[0]);
        // The grant goes in before the callback, since state() is expected to report granted
        // afterward from the permission itself.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(req.requestedPermissions);
        // Called directly with the request code and permissions the app recorded, as Android would
        // after the dialog.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{result});
    }

    @Test
    public void grantedRequestReachesThePage() {
        assertEquals("ask", contacts.state());
        contacts.request();
        answerRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals("window.gcContactsPerm && window.gcContactsPerm(true)", web.getLastEvaluatedJavascript());
        assertEquals("granted", contacts.state());
    }

    @Test
    public void deniedRequestReachesThePage() {
        contacts.request();
        answerRequest(PackageManager.PERMISSION_DENIED);
        assertEquals("window.gcContactsPerm && window.gcContactsPerm(false)", web.getLastEvaluatedJavascript());
        // A denial leaves the state at ask, the same as before any request.
        assertEquals("ask", contacts.state());
    }

    @Test
    public void readGroupsNumbersByNameAndSkipsBlankOnes() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts")
            .addPhone("Ann", "011 111").addPhone("Bob", "022").addPhone("Cy", " ").addPhone("Ann", "033");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("[{\"n\":\"Ann\",\"t\":[\"011 111\",\"033\"]},{\"n\":\"Bob\",\"t\":[\"022\"]}]", contacts.read());
    }

    @Test
    public void readWithoutPermissionIsEmpty() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts").addPhone("Ann", "011");
        // The row exists but READ_CONTACTS is not granted, so read() must give an empty array
        // rather than fail.
        assertEquals("[]", contacts.read());
    }
}
