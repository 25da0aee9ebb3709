/*
 * Robolectric tests of RalnonexWebActivity as a page host. Each test builds it on SITE and keeps
 * its WebViewClient, and open() feeds a URL to shouldOverrideUrlLoading as a link click would. The
 * tests cover the bridge registration, the geolocation prompt, which URLs are loaded, refused or
 * end the screen, the sign-in error result, the progress bar and back key, an .apk download handed
 * to the installer, and the bridge's keyboard, fullscreen, version and title helpers.
 * trustedHttpsServer builds a loopback HTTPS server with a fresh self-signed certificate and makes
 * HttpsURLConnection in this process trust it.
 */
package com.ralnonex.ralnonex;

import static com.dalrivia.goldkeygui.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.dalrivia.goldkeygui.TestSupport;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The page host and the page helpers, from RalnonexWebActivity and its bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebHostTest {
    static final String SITE = "https://www.examplelearn.example/classroom/";
    RalnonexWebActivity web;
    WebViewClient client;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        web = Robolectric.buildActivity(RalnonexWebActivity.class, new Intent().putExtra("url", SITE)).setup().get();
        client = shadowOf(web.webView).getWebViewClient();
    }

    /**
     * Returns whether the client took over the URL; true means the WebView was not left to load it
     * by itself.
     */
    boolean open(String url) {
        return client.shouldOverrideUrlLoading(web.webView, url);
    }

    @Test
    public void loadsTheSessionUrlWithTheBridgeRegistered() {
        assertEquals(SITE, shadowOf(web.webView).getLastLoadedUrl());
        assertTrue(shadowOf(web.webView).getJavascriptInterface("Android") instanceof RalnonexJavaScriptInterface);
    }

    @Test
    public void aPageGetsTheLocationOnlyWhenTheUserAllowsIt() throws Exception {
        final List<String> answers = new ArrayList<>();
        // Records each answer as "origin allow retain" so that the two prompts can be checked in
        // order.
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(origin + " " + allow + " " + retain);
            }
        };
        WebChromeClient chrome = shadowOf(web.webView).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("https://www.examplelearn.example/", callback);
        // No answer is given until the user presses a button in the dialog.
        assertTrue(answers.isEmpty());
        // Deny first, then allow: both answers come with retain false, so the WebView is not told
        // to remember either choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        chrome.onGeolocationPermissionsShowPrompt("https://www.examplelearn.example/", callback);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Arrays.asList("https://www.examplelearn.example/ false false",
                "https://www.examplelearn.example/ true false"), answers);
    }

    @Test
    public void urlRulesLoadTheSiteAndItsPartnersAndRefuseTheRest() {
        // A link to the site root is taken over and loaded as the /new-parent/ page instead.
        assertTrue(open("https://www.examplelearn.example/"));
        assertEquals("https://www.examplelearn.example/new-parent/", shadowOf(web.webView).getLastLoadedUrl());
        // A partner document URL is loaded unchanged.
        assertTrue(open("https://docs.google.com/document/1"));
        assertEquals("https://docs.google.com/document/1", shadowOf(web.webView).getLastLoadedUrl());
        // Each of these three is taken over but not loaded: the last loaded URL stays the
        // document, and the screen stays open.
        assertTrue(open("https://unknown.example/page"));
        assertTrue(open("https://www.google.com/search?q=site:examplelearn.example"));
        assertTrue(open("gkv://DalriViaVault.com/x"));
        assertEquals("https://docs.google.com/document/1", shadowOf(web.webView).getLastLoadedUrl());
        assertFalse(web.isFinishing());

        // Following the site root a second time finishes the screen instead of redirecting again.
        assertTrue(open("https://www.examplelearn.example/"));
        assertTrue(web.isFinishing());
    }

    @Test
    public void theSignInPageEndsWithASignInErrorResult() {
        // The sign-in page is never shown: the screen finishes with RESULT_OK and result "Sign In
        // Error", which MainActivity answers by opening sign-in again (see StartTest).
        open("https://signin.examplelearn.example/SignIn/index.html");
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertEquals("Sign In Error", shadowOf(web).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void progressBarFollowsLoadingAndBackGoesBackOrCloses() {
        View bar = web.findViewById(R.id.bc_progressbar);
        // Below 100 the bar is shown with the page's progress, and at 100 it is hidden.
        shadowOf(web.webView).getWebChromeClient().onProgressChanged(web.webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, ((android.widget.ProgressBar) bar).getProgress());
        shadowOf(web.webView).getWebChromeClient().onProgressChanged(web.webView, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // With history, back steps the WebView back once and keeps the screen; with no history,
        // back finishes the screen.
        shadowOf(web.webView).setCanGoBack(true);
        web.webView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
        assertFalse(web.isFinishing());
        shadowOf(web.webView).setCanGoBack(false);
        web.webView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }

    @Test
    public void apkLinkIsDownloadedOverHttpsAndHandedToTheInstaller() throws Exception {
        final byte[] apk = "PK-apk-bytes".getBytes("UTF-8");
        HttpsServer https = trustedHttpsServer();
        https.createContext("/app/update.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        https.start();
        try {
            assertTrue(open("https://127.0.0.1:" + https.getAddress().getPort() + "/app/update.apk"));
            Intent install = null;
            // The download runs in real time outside the looper, so the test polls up to 100 times
            // at 50 ms each for the installer intent.
            for (int i = 0; i < 100 && install == null; i++) {
                Thread.sleep(50);
                settle();
                install = shadowOf(web).getNextStartedActivity();
            }
            // The file must land in download/ on external storage under the name from the URL, and
            // the intent must point to it with the package-archive MIME type.
            File saved = new File(Environment.getExternalStorageDirectory(), "download/update.apk");
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(saved.getPath(), install.getData().getPath());
            assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(saved.toPath())));
        } finally {
            https.stop(0);
        }
    }

    /** An HTTPS server on 127.0.0.1 whose certificate this device trusts. */
    static HttpsServer trustedHttpsServer() throws Exception {
        // createTempFile only reserves a unique name; deleting the empty file lets keytool create
        // the store there, since keytool refuses an existing empty keystore file.
        File store = File.createTempFile("localhost", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // A non-zero exit means no keystore was written and nothing below can load it.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        // The one store serves both as the key source for the server and as the trust source for
        // clients, so the self-signed certificate is presented and accepted.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Sets the JVM-wide default, so every HttpsURLConnection opened afterwards, including any
        // the app opens, trusts this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The configurator with the same SSL context makes the server present the generated
        // certificate.
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return https;
    }

    @Test
    public void pageHelpersKeyboardFullscreenVersionAndTitles() {
        RalnonexJavaScriptInterface bridge = (RalnonexJavaScriptInterface) shadowOf(web.webView).getJavascriptInterface("Android");
        // exitFullscreen must clear the fullscreen flag set here, leaving the system UI flags at
        // 0, and the window must resize for the soft keyboard.
        web.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        bridge.exitFullscreen();
        settleQuietly();
        assertEquals(0, web.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                web.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);

        // The page's field takes focus: on a device the engine gives it to the WebView.
        shadowOf(web).setCurrentFocus(web.webView);
        bridge.openKeyboard();
        settleQuietly();
        android.view.inputmethod.InputMethodManager imm = web.getSystemService(android.view.inputmethod.InputMethodManager.class);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Opening the keyboard needed a settle, but closing it is checked at once, so
        // closeKeyboard takes effect immediately.
        bridge.closeKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // getVersion gives the app's own version code (1 in this test build) and -1 for a package
        // that is not installed.
        assertEquals(1, bridge.getVersion("com.ralnonex.ralnonex"));
        assertEquals(-1, bridge.getVersion("com.example.missing"));
        bridge.setTitle1("Unit 1");
        bridge.setTitle2("Lesson 2");
        // The text "TRUE" sets the web screen's VideoMoveForward flag, and none of these calls
        // sets a video path on the bridge.
        bridge.SyllabusMoveForward("TRUE");
        assertEquals("Unit 1", bridge.title1);
        assertEquals("Lesson 2", bridge.title2);
        assertTrue(web.VideoMoveForward);
        assertNull(bridge.VideoPath);
    }

    /**
     * Wraps settle() for tests with no throws clause; any exception becomes an AssertionError, so
     * it still fails the test.
     */
    static void settleQuietly() {
        try {
            settle();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
