/*
 * Covers the activity itself against Robolectric's WebView shadow. It checks the top bar and
 * WebView settings, and where links are routed. It checks when the offline overlay shows, what
 * each menu item does, and how back, resume and destroy behave. Each test calls start(true), so no
 * automatic update check gets in the way.
 */
package be.talsanex.qrstudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    /**
     * The user agent must keep the app's own token at its end after whatever the WebView supplied.
     */
    @Test public void startShowsBarAndLoadsStudio() throws Exception {
        start(true); View root = app.getWindow().getDecorView();
        assertNotNull(find(root, ImageView.class, null).getDrawable());
        assertNotNull(find(root, View.class, "DVS - QR Studio")); assertNotNull(find(root, Button.class, "\u22ee"));
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled()); assertFalse(s.getAllowFileAccess() || s.getAllowContentAccess());
        assertTrue(s.getUserAgentString().endsWith(" DVSQRStudio/1.0.1"));
    }

    /**
     * Same-host https links return false and stay in the WebView. Links with another scheme or
     * host, including a longer host that starts with the site's name, go out as a browsable VIEW
     * intent. javascript: and file: are swallowed with no intent. Subframe requests are not
     * overridden.
     */
    @Test public void siteLinksStayOthersOpenElsewhere() throws Exception {
        start(true);
        assertFalse(client.shouldOverrideUrlLoading(web, "https://qr-studio.example/editor")); assertNull(started());
        for (String u : new String[]{"mailto:hi@example.com", "https://qr-studio.example.evil.example/"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, u)); Intent i = started();
            assertEquals(Intent.ACTION_VIEW, i.getAction()); assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE)); assertEquals(u, i.getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(web, "javascript:alert(1)")); assertTrue(client.shouldOverrideUrlLoading(web, "file:///etc/hosts")); assertNull(started());
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://ads.example/frame", false))); assertNull(started());
        // With activity checking on, nothing resolves tel:, so the app toasts instead of crashing.
        shadowOf(app.getApplication()).checkActivities(true); client.shouldOverrideUrlLoading(web, "tel:123");
        assertEquals("No suitable app found.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void offlineOverlayFollowsMainFrameFailures() throws Exception {
        // The overlay is the retry button's parent view, found by its label.
        start(true); Button retry = find(web.getRootView(), Button.class, "Try again"); View offline = (View)retry.getParent();
        client.onPageStarted(web, HOME, null);
        // A host-lookup failure on the main frame shows the overlay once the page finishes.
        client.onReceivedError(web, request(HOME, true), new WebResourceError() {
            @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        client.onPageFinished(web, HOME); assertEquals(View.VISIBLE, offline.getVisibility());
        // Retry hides the overlay and reloads exactly once.
        retry.performClick(); assertEquals(View.GONE, offline.getVisibility()); assertEquals(1, shadowOf(web).getReloadInvocations());
        // A 404 on the main frame leaves the overlay hidden, while the 503 below shows it.
        client.onPageStarted(web, HOME, null); client.onReceivedHttpError(web, request(HOME, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
        assertEquals(View.GONE, offline.getVisibility());
        client.onReceivedHttpError(web, request(HOME, true), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Map.of(), null));
        assertEquals(View.VISIBLE, offline.getVisibility());
        load(HOME); assertEquals(View.GONE, offline.getVisibility());
        boolean[] cancelled = {false};
        // An untrusted certificate must be cancelled, not proceeded, and shows the overlay. The
        // wait idles the main looper in case the cancel is posted.
        client.onReceivedSslError(web, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("qr-studio.example", "Unknown", "", ""), HOME));
        until(() -> cancelled[0]); assertEquals(View.VISIBLE, offline.getVisibility());
    }

    /**
     * The menu has six items. Index 0 loads the dashboard anchor and 1 reloads. 2 starts a manual
     * update check with a toast, then reports a failure. 4 opens System WebView in the store and 5
     * shows the about dialog with the version. 3 picks a language: the first entry stores "nl",
     * tells the page through QRI18n and retitles the menu.
     */
    @Test public void menuItemsDoWhatTheySay() throws Exception {
        start(true); assertEquals(6, menu().getMenu().size());
        choose(0); assertEquals(HOME + "#dashboard", shadowOf(web).getLastLoadedUrl());
        choose(1); assertEquals(1, shadowOf(web).getReloadInvocations());
        choose(2); assertEquals("Checking for app updates…", ShadowToast.getTextOfLatestToast());
        toasted("Update check unavailable. Please try again later.");
        choose(4); assertEquals("https://play.google.com/store/apps/details?id=com.google.android.webview", started().getDataString());
        choose(5); assertEquals("DVS - QR Studio 1.0.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        choose(3); AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog(); shadowOf(languages).clickOnItem(0);
        assertEquals("nl", app.getPreferences(Context.MODE_PRIVATE).getString("language", null));
        assertEquals("if(window.QRI18n)window.QRI18n.setLanguage('nl')", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals("Mijn dashboard", menu().getMenu().getItem(0).getTitle().toString());
    }

    /**
     * Back first asks the page: "true" means the page handled it. "false" goes back in history
     * when there is history, and otherwise finishes the activity. A pause of 10 seconds sends no
     * resume event to the page, but one of 31 seconds does. Destroying the activity destroys the
     * WebView.
     */
    @Test public void backResumeStateAndDestroy() throws Exception {
        start(true);
        app.onBackPressed(); shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true"); assertFalse(app.isFinishing());
        shadowOf(web).setCanGoBack(true); app.onBackPressed(); shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations()); assertFalse(app.isFinishing());
        controller.pause(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); controller.resume();
        assertNotEquals("window.dispatchEvent(new Event('qr-app-resume'))", shadowOf(web).getLastEvaluatedJavascript());
        controller.pause(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); controller.resume();
        assertEquals("window.dispatchEvent(new Event('qr-app-resume'))", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).setCanGoBack(false); app.onBackPressed(); shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false"); assertTrue(app.isFinishing());
        controller.saveInstanceState(new android.os.Bundle()).pause().stop().destroy(); assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
