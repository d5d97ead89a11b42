/*
 * Drives the page bridge the way the WebView engine would. It checks when the bundled script is
 * injected and when the update-WebView warning appears. It checks which posted messages are
 * obeyed, and how exports go through the document picker and get written. Messages are sent
 * through the listener that the Device.Messages shadow captured at start-up. Most tests call
 * touch() first, because the app drops messages unless a touch came shortly before.
 */
package be.talsanex.qrstudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.webkit.WebMessageCompat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The page bridge: native.js in the page, the page's messages on DVSNative, and saving files. */
public class BridgeTest extends AppTest {
    static final String SITE = "https://qr-studio.example";

    /**
     * A bare ACTION_UP at the origin is enough to count as the user's touch.
     */
    void touch() { web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)); }
    /**
     * Calls the captured listener directly, so the origin and main-frame flag are whatever the
     * test passes.
     */
    void post(String data, String origin, boolean main) { Device.Messages.listener.onPostMessage(web, new WebMessageCompat(data), Uri.parse(origin), main, null); }
    /**
     * Builds an export message with the bytes Base64-encoded, as the page sends it, from the
     * site's main frame.
     */
    void export(byte[] data, String name, String mime) throws Exception { post(new JSONObject().put("type", "export").put("data", Base64.getEncoder().encodeToString(data)).put("name", name).put("mime", mime).toString(), SITE, true); }
    String clip() { return String.valueOf(((ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText()); }

    /**
     * Only a finished main-frame load of the site injects native.js, and the warning dialog
     * appears on the first such load only. Accepting it opens the store page for System WebView. A
     * load of another host does not inject the script. Neither does a site load that reported a
     * main-frame error, so the sentinel "nothing yet" stays the last script.
     */
    @Test public void goodSiteLoadsGetNativeJsAndOneWarning() throws Exception {
        start(true); load(HOME);
        assertEquals(new String(Files.readAllBytes(Path.of("src/main/assets/native.js")), "UTF-8"), shadowOf(web).getLastEvaluatedJavascript());
        ShadowAlertDialog warning = shadowOf(ShadowAlertDialog.getLatestAlertDialog()); assertEquals("Update WebView", warning.getTitle());
        accept(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.webview", started().getDataString());
        ShadowAlertDialog.reset(); load(HOME); assertNull(ShadowAlertDialog.getLatestAlertDialog());
        web.evaluateJavascript("nothing yet", null); load("https://elsewhere.example/");
        client.onPageStarted(web, HOME, null); client.onReceivedError(web, request(HOME, true), null); client.onPageFinished(web, HOME);
        assertEquals("nothing yet", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void warningFollowsChromeVersionAndMessageListeners() throws Exception {
        // Each row is a Chrome version in the user agent, whether message listeners are supported,
        // and the expected dialog title (null for none). Only a recent Chrome with listeners shows
        // no warning.
        String[][] cases = {{"Chrome/120.0", "true", null}, {"Chrome/84.0", "true", "Update WebView"}, {"Chrome/120.0", "false", "Update WebView"}};
        try {
            for (String[] c : cases) {
                // The latest dialog is static shadow state, so it is cleared before each round.
                ShadowAlertDialog.reset(); Device.Features.messageListeners = Boolean.parseBoolean(c[1]); start(true);
                web.getSettings().setUserAgentString("Mozilla/5.0 " + c[0] + " DVSQRStudio/1.0.1"); load(HOME);
                assertEquals(c[0] + c[1], c[2], ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            }
        } finally { Device.Features.messageListeners = true; }
    }

    @Test public void messagesNeedTheSiteMainFrameAndARecentTouch() throws Exception {
        start(true); assertEquals("DVSNative", Device.Messages.name); touch();
        post("{\"type\":\"clipboard\",\"text\":\"hello\"}", SITE, true); assertEquals("hello", clip());
        // Each of the next three messages is refused: wrong origin, a subframe, and a
        // 20001-character text. The clipboard still reads "hello" afterwards.
        post("{\"type\":\"clipboard\",\"text\":\"other origin\"}", "https://evil.example", true);
        post("{\"type\":\"clipboard\",\"text\":\"subframe\"}", SITE, false);
        post(new JSONObject().put("type", "clipboard").put("text", "x".repeat(20001)).toString(), SITE, true); assertEquals("hello", clip());
        // Sixteen idle seconds let the last touch lapse, so even a valid message is ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); post("{\"type\":\"clipboard\",\"text\":\"late\"}", SITE, true); assertEquals("hello", clip());
        // The name "my/qr" passes through AppSecurity.safeName, which turns the slash into "_" and
        // appends ".png".
        touch(); export(png(), "my/qr", "image/png"); Intent pick = started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction()); assertEquals("image/png", pick.getType()); assertEquals("my_qr.png", pick.getStringExtra(Intent.EXTRA_TITLE));
        // Unparseable JSON is reported as a failed save rather than ignored.
        post("{\"type\":", SITE, true); assertEquals("This file could not be saved.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Only one save can be pending. A second export while the picker is open is refused with a
     * toast. A cancelled pick frees the slot. A pending export survives recreation of the
     * activity, and the new instance writes it to the file chosen later.
     */
    @Test public void saveWritesTheBytesOneAtATime() throws Exception {
        start(true); touch(); byte[] png = png(); File out = File.createTempFile("saved", ".png");
        export(png, "qr", "image/png"); Intent pick = started();
        export(png, "qr", "image/png"); assertEquals("Finish saving the previous file first.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        toasted("File saved."); assertArrayEquals(png, Files.readAllBytes(out.toPath()));
        export(png, "qr", "image/png"); shadowOf(app).receiveResult(started(), Activity.RESULT_CANCELED, null);
        export(png, "qr", "image/png"); pick = started(); assertNotNull(pick);
        controller.recreate(); app = (MainActivity)controller.get(); File kept = File.createTempFile("kept", ".png");
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(kept)));
        toasted("File saved."); assertArrayEquals(png, Files.readAllBytes(kept.toPath()));
    }

    /**
     * Exports are filtered twice: a PNG whose bytes are not a PNG opens no picker, and neither do
     * text/plain or PDF. Each allowed type sets its picker MIME type and extension; text/x-vcard
     * is sent on as text/vcard with ".vcf".
     */
    @Test public void onlyKnownTypesOpenThePicker() throws Exception {
        start(true); touch(); byte[] text = "BEGIN".getBytes("UTF-8");
        export(text, "qr", "image/png"); export(text, "qr", "text/plain"); export(text, "qr", "application/pdf"); assertNull(started());
        String[][] cases = {{"image/svg+xml", "image/svg+xml", "qr.svg"}, {"text/x-vcard", "text/vcard", "qr.vcf"}, {"text/calendar", "text/calendar", "qr.ics"}};
        for (String[] c : cases) {
            export(text, "qr", c[0]); Intent pick = started(); assertEquals(c[1], pick.getType()); assertEquals(c[2], pick.getStringExtra(Intent.EXTRA_TITLE));
            // Cancelling frees the single pending-save slot for the next round.
            shadowOf(app).receiveResult(pick, Activity.RESULT_CANCELED, null);
        }
    }
}
