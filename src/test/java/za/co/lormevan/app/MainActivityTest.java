/*
 * Checks the launch that Start.launch performs: the bridge's WebView loads a localhost page, all
 * four Start.BRIDGES interfaces are registered, and the window carries FLAG_SECURE.
 */
package za.co.lormevan.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsBridgeWithFourInterfacesAndSecureWindow() throws Exception {
        MainActivity a = Start.launch().get();
        WebView w = a.getBridge().getWebView();
        ShadowWebView web = shadowOf(w);
        assertTrue(web.getLastLoadedUrl().startsWith("http://localhost"));
        // Passing the name as the message makes a missing interface's failure say which one.
        for (String name : Start.BRIDGES) assertNotNull(name, web.getJavascriptInterface(name));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}
