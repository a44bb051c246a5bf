/*
 * Provides what the other tests share: launch() builds MainActivity from the manifest's launcher
 * intent with a WebView package set, settle() drains every looper with the main one last, and
 * BRIDGES lists the four JavaScript interface names. Run as a program, main() runs only this
 * class's start() test and prints the loaded URL, each interface's presence and FLAG_SECURE.
 */
package za.co.lormevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start (not a test): plays the host's part under Robolectric, the device's WebView package
 * and the launcher starting the manifest's MAIN/LAUNCHER activity, and prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String[] BRIDGES = {"LormeVanCall", "LormeVanAndroid", "LormeVanContacts", "LormeVanScreen"};

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exit status 0 when start() passed, 1 otherwise, after printing each failure's trace.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Launches the app as Android's launcher does; the device has a current WebView. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        // Set before the activity is built, since setup() runs onCreate through onResume at once.
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context app = RuntimeEnvironment.getApplication();
        // Null when the manifest has no launcher activity, and then the next line throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends MainActivity> activity =
            Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class);
        return Robolectric.buildActivity((Class<MainActivity>) activity, launcher).setup();
    }

    /** Android's part: runs what the app's threads, then its main thread, have queued. */
    static void settle() {
        Looper main = Looper.getMainLooper();
        // One pass only: background loopers first, so what they post to the main thread runs when
        // the main looper idles; anything main then posts back waits for the next settle().
        for (Looper l : ShadowLooper.getAllLoopers()) {
            try {
                if (l != main) shadowOf(l).idle();
            } catch (IllegalStateException quit) {
                // A looper that has quit has nothing left to run.
            }
        }
        shadowOf(main).idle();
    }

    @Test
    public void start() throws Exception {
        MainActivity a = launch().get();
        WebView w = a.getBridge().getWebView();
        System.out.println("Loaded URL: " + shadowOf(w).getLastLoadedUrl());
        for (String name : BRIDGES) {
            System.out.println("JavaScript interface " + name + ": " + (shadowOf(w).getJavascriptInterface(name) != null));
        }
        boolean secure = (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        System.out.println("FLAG_SECURE: " + secure);
    }
}
