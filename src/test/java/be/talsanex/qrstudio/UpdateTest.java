/*
 * Runs the update flow and site downloads against local servers on port 443 that publish a signed
 * release manifest and the APK. The servers' log shows which requests the app made. The tests
 * cover the daily automatic check, each manual-check outcome, the download-verify-install path and
 * rejected downloads. They also check that site downloads carry the session cookie. Dialogs and
 * toasts come from background work, so each wait idles the main looper through AppTest.until.
 */
package be.talsanex.qrstudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;

import standin.Servers;

/** Updates and downloads against the stand-in servers in stubs/. */
public class UpdateTest extends AppTest {
    static final File APK = new File("target/release.apk");
    static final String REJECTED = "Update rejected or download interrupted. Your current app is unchanged.";
    Servers servers;

    /**
     * Every test starts with release 2 published, one above the installed version 1.0.1.
     */
    @Before public void serve() throws Exception { servers = new Servers(443); servers.release(APK, 2, "1.0.2", 21, "Nieuwe versie", "New version"); }
    @After public void stop() { servers.close(); }

    /** The installed app's signer, as a device holds it. */
    void installedSigner(String store, String alias) throws Exception {
        // Sets both the legacy signatures and signingInfo to one certificate from the keystore.
        // The downloaded APK's signer is compared with this certificate.
        Signature[] s = {new Signature(Servers.store(store).getCertificate(alias).getEncoded())};
        PackageInfo p = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()); p.signatures = s;
        p.signingInfo = new SigningInfo(); ((ShadowSigningInfo)Shadow.extract(p.signingInfo)).setSignatures(s);
    }
    /**
     * Polls until the latest dialog has the given title, since earlier dialogs may still be the
     * latest.
     */
    static AlertDialog dialog(String title) throws Exception {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void checkOffersNewerReleaseOncePerDay() throws Exception {
        // The offer shows the version name, a blank line, then the notes in the current language.
        start(false); assertEquals("1.0.2\n\nNew version", shadowOf(dialog("App update available")).getMessage());
        // A second start on the same day makes no further request; the one-second sleep gives a
        // check time to show up in the log.
        int asked = servers.log.size(); controller.pause().stop().destroy(); start(false); Thread.sleep(1000); assertEquals(asked, servers.log.size());
        app.getPreferences(Context.MODE_PRIVATE).edit().putString("language", "nl").commit(); choose(2);
        // With "nl" stored, a manual check shows the Dutch title and notes.
        assertEquals("1.0.2\n\nNieuwe versie", shadowOf(dialog("App-update beschikbaar")).getMessage());
    }

    @Test public void manualCheckToastsEachOutcome() throws Exception {
        // Clearing the preferences lets the test see whether each outcome records a check.
        start(true); app.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().clear().commit();
        // A manifest signed by the wrong key reads as unavailable, and no check time is stored.
        java.security.PrivateKey own = servers.signer; servers.signer = RulesTest.OTHER.getPrivate(); choose(2); toasted("Update check unavailable. Please try again later.");
        assertFalse(app.getSharedPreferences("updates", Context.MODE_PRIVATE).contains("checked"));
        // Version code 1 equals the installed app, so it is up to date and the check is recorded.
        servers.signer = own; servers.release(APK, 1, "1.0.1", 21, "", ""); choose(2); toasted("Your app is up to date.");
        assertTrue(app.getSharedPreferences("updates", Context.MODE_PRIVATE).contains("checked"));
        // minSdk 36 yields the needs-newer-Android toast.
        servers.release(APK, 2, "1.0.2", 36, "", ""); choose(2); toasted("This update requires a newer Android version.");
    }

    /**
     * Accepting the offer downloads the APK into the cache's updates folder before the permission
     * dialog appears. The Allow button opens the unknown-sources settings for this package. After
     * install permission is granted, a resume starts the install intent with a content URI and
     * read permission.
     */
    @Test public void downloadChecksStagesAndInstalls() throws Exception {
        start(true); installedSigner("stubs/release.p12", "release"); choose(2);
        accept(dialog("App update available"));
        AlertDialog allow = dialog("Allow app updates");
        assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(new File(app.getCacheDir(), "updates/Contoso-QR-Studio-2.apk").toPath()));
        accept(allow); Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction()); assertEquals("package:be.talsanex.qrstudio", settings.getDataString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); controller.pause().resume();
        until(() -> shadowOf(app).peekNextStartedActivity() != null); Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction()); assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://be.talsanex.qrstudio.files/updates/Contoso-QR-Studio-2.apk", install.getDataString()); assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Three rounds, each expected to end with the rejection toast and an empty updates folder: a
     * flipped byte, one extra byte, and an unchanged file whose installed signer no longer
     * matches.
     */
    @Test public void rejectedDownloadsAreDeleted() throws Exception {
        start(true); installedSigner("stubs/release.p12", "release");
        File served = new File(Files.createTempDirectory("release").toFile(), "qr.apk"); byte[] good = Files.readAllBytes(APK.toPath());
        servers.release(served, 2, "1.0.2", 21, "", "");
        byte[] flipped = good.clone(); flipped[100] ^= 1; byte[] longer = java.util.Arrays.copyOf(good, good.length + 1);
        for (byte[] changed : new byte[][]{flipped, longer, good}) {
            // The good bytes are served while the offer is prepared, so the manifest's hash and
            // size describe them.
            Files.write(served.toPath(), good); choose(2); AlertDialog offer = dialog("App update available");
            // the release changes after its manifest was signed; the last round keeps it and changes the installed signer
            if (changed == good) installedSigner("stubs/tls.p12", "tls"); else Files.write(served.toPath(), changed);
            accept(offer); toasted(REJECTED);
            // Clearing dialogs lets the next round's wait find its own offer.
            assertArrayEquals(new String[0], new File(app.getCacheDir(), "updates").list()); ShadowAlertDialog.reset();
        }
    }

    /**
     * Site downloads are fetched with the site's cookie; the log entry is host, path and cookie.
     * The picker title comes from Content-Disposition. A blob: URL yields a toast to update
     * WebView. Another host opens outside the app, and a path the site does not serve gives a
     * failure toast.
     */
    @Test public void downloadsComeFromTheSiteWithItsCookie() throws Exception {
        start(true); byte[] png = png(); servers.site.put("/files/qr.png", png);
        CookieManager.getInstance().setCookie("https://qr-studio.example", "session=s1"); DownloadListener downloads = shadowOf(web).getDownloadListener();
        downloads.onDownloadStart("https://qr-studio.example/files/qr.png", "", "attachment; filename=\"my qr.png\"", "image/png", png.length);
        until(() -> shadowOf(app).peekNextStartedActivity() != null); Intent pick = started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction()); assertEquals("image/png", pick.getType()); assertEquals("my qr.png", pick.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(servers.log.toString(), servers.log.contains("qr-studio.example /files/qr.png session=s1"));
        downloads.onDownloadStart("blob:https://qr-studio.example/1", "", "", "image/png", 0); toasted("Update Android System WebView to save QR codes.");
        downloads.onDownloadStart("https://cdn.example/qr.png", "", "", "image/png", 0); assertEquals("https://cdn.example/qr.png", started().getDataString());
        downloads.onDownloadStart("https://qr-studio.example/files/gone.png", "", "", "image/png", 0); toasted("Download failed. Please try again.");
    }
}
