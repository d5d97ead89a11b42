/*
 * Finds a newer signed build, downloads and verifies it, then hands it to the platform installer.
 * check fetches and parses the manifest on the io executor and offers a download dialog. download
 * streams to a temporary file while hashing, verifies the result, renames it and stores it in
 * pending before install runs on the UI thread. install may stop to ask for the unknown-sources
 * permission, resumes through resumeInstallation, and verifies the file again before launching the
 * installer.
 */
package be.talsanex.qrstudio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;

final class UpdateManager {
    /**
     * busy is set on the calling thread and cleared on the io thread, hence volatile; while it is
     * set, check and download return at once.
     */
    private final MainActivity activity; private final ExecutorService io; private volatile boolean busy;
    /**
     * Written by a finished download and read by install; install clears them before use, so a
     * staged file is launched once.
     */
    private File pending; private OtaManifest pendingManifest; private boolean waitingPermission;
    UpdateManager(MainActivity activity, ExecutorService io) { this.activity = activity; this.io = io; }
    private PublicKey publicKey() throws Exception {
        // Reads the whole asset and decodes it as an X.509-encoded RSA public key; a missing or
        // malformed asset throws and fails the check.
        try (InputStream in = activity.getAssets().open("ota-public-key.der"); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[2048]; int n; while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n); return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(out.toByteArray())); }
    }
    void check(boolean manual) {
        if (busy) return; SharedPreferences prefs = activity.getSharedPreferences("updates", Context.MODE_PRIVATE);
        // Automatic checks are skipped within 24 hours (86,400,000 ms) of the stored time, which
        // is written only after a manifest parses, so failed attempts retry on the next call.
        if (!manual && System.currentTimeMillis() - prefs.getLong("checked", 0) < 24L * 60 * 60 * 1000) return;
        busy = true; if (manual) activity.toast(activity.say("Zoeken naar app-updates…", "Checking for app updates…"));
        io.execute(() -> {
            try {
                // The manifest fetch is capped at 64 KiB and sends no cookie.
                OtaManifest manifest = OtaManifest.parse(SecureHttp.bytes(activity, "https://ota.contoso.example/apps/contoso-qr-studio/stable/manifest.json", 64 * 1024, null), publicKey());
                prefs.edit().putLong("checked", System.currentTimeMillis()).apply();
                long installedCode = version(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
                // Automatic checks stay silent; only manual ones report that nothing is newer or
                // that the device is too old.
                if (manifest.versionCode <= installedCode) { if (manual) activity.runOnUiThread(() -> activity.toast(activity.say("Je gebruikt de nieuwste appversie.", "Your app is up to date."))); return; }
                if (manifest.minimum > Build.VERSION.SDK_INT) { if (manual) activity.runOnUiThread(() -> activity.toast(activity.say("Deze update vereist een nieuwere Android-versie.", "This update requires a newer Android version."))); return; }
                activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle(activity.say("App-update beschikbaar", "App update available")).setMessage(manifest.versionName + "\n\n" + activity.say(manifest.notesNl, manifest.notesEn)).setNegativeButton(activity.say("Later", "Later"), null).setPositiveButton(activity.say("Downloaden", "Download"), (d, w) -> download(manifest)).show());
            } catch (Exception e) { if (manual) activity.runOnUiThread(() -> activity.toast(activity.say("Updatecontrole niet beschikbaar. Probeer later opnieuw.", "Update check unavailable. Please try again later."))); }
            finally { busy = false; }
        });
    }
    private void download(OtaManifest manifest) {
        if (busy) return; busy = true; activity.toast(activity.say("App-update downloaden…", "Downloading app update…"));
        io.execute(() -> {
            File directory = new File(activity.getCacheDir(), "updates"), temporary = null;
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Update directory");
                temporary = File.createTempFile("qr-update-", ".part", directory); HttpsURLConnection conn = SecureHttp.open(activity, manifest.url); MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0;
                try {
                    if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Download rejected");
                    // Bytes are counted before they are hashed or written, so an overlong body
                    // stops at the first chunk that passes manifest.size; sync puts the data on
                    // disk before verification.
                    try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(temporary)) { byte[] data = new byte[32768]; int n; while ((n = in.read(data)) != -1) { total += n; if (total > manifest.size) throw new SecurityException("Oversized update"); digest.update(data, 0, n); out.write(data, 0, n); } out.getFD().sync(); }
                } finally { conn.disconnect(); }
                // A short body passes the loop, so the exact size check matters as much as the
                // digest: with a size of 1000, receiving 999 bytes throws.
                if (total != manifest.size || !AppSecurity.hex(digest.digest()).equals(manifest.sha256)) throw new SecurityException("Checksum mismatch"); verifyApk(temporary, manifest);
                // Any file already at the versioned name is deleted so the rename target is free;
                // temporary is nulled so the catch will not delete the staged file.
                File apk = new File(directory, "Contoso-QR-Studio-" + manifest.versionCode + ".apk"); if (apk.exists() && !apk.delete()) throw new IOException("Old update file"); if (!temporary.renameTo(apk)) throw new IOException("Update staging"); temporary = null; pending = apk; pendingManifest = manifest; activity.runOnUiThread(this::install);
            } catch (Exception e) {
                if (temporary != null) temporary.delete();
                activity.runOnUiThread(() -> activity.toast(activity.say("Update geweigerd of download onderbroken. Je huidige app blijft behouden.", "Update rejected or download interrupted. Your current app is unchanged.")));
            } finally { busy = false; }
        });
    }
    /**
     * On Android 9 and later the long version code is used; older releases only have the int
     * versionCode.
     */
    static long version(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }
    /**
     * Signers become a set of SHA-256 strings, so order does not matter; a missing or empty list
     * throws rather than matching another empty set.
     */
    private static Set<String> signers(PackageInfo info) throws Exception { Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.signingInfo.getApkContentsSigners() : info.signatures; if (signatures == null || signatures.length == 0) throw new SecurityException("Unsigned package"); Set<String> result = new HashSet<>(); for (Signature signature : signatures) result.add(AppSecurity.sha256(signature.toByteArray())); return result; }
    private void verifyApk(File file, OtaManifest manifest) throws Exception {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES; PackageManager pm = activity.getPackageManager(); PackageInfo candidate = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags), installed = pm.getPackageInfo(activity.getPackageName(), flags);
        // The archive must name this package, carry exactly the manifest's version code, be newer
        // than the installed build, and have the installed app's signer set.
        if (candidate == null || !activity.getPackageName().equals(candidate.packageName) || version(candidate) != manifest.versionCode || version(candidate) <= version(installed) || !signers(installed).equals(signers(candidate))) throw new SecurityException("Update identity mismatch");
    }
    private void install() {
        if (pending == null || pendingManifest == null || activity.isFinishing()) return;
        // From Android 8 the per-app unknown-sources permission is needed; the dialog opens
        // settings and leaves pending in place for resumeInstallation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity).setTitle(activity.say("App-updates toestaan", "Allow app updates")).setMessage(activity.say("Android vraagt eenmalig toestemming om updates vanuit Contoso - QR Studio te installeren. Daarna bevestig je elke installatie in het Android-scherm.", "Android asks permission to install updates from Contoso - QR Studio. You then confirm each installation in Android’s installer.")).setNegativeButton(activity.say("Annuleren", "Cancel"), null).setPositiveButton(activity.say("Instellingen openen", "Open settings"), (d, w) -> { waitingPermission = true; activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); }).show();
            return;
        }
        // The shared fields are cleared before the background work, so a repeated call returns at
        // the first guard.
        File apk = pending; OtaManifest manifest = pendingManifest; pending = null; pendingManifest = null;
        // Identity and the full-file hash are checked again, so a file changed while waiting is
        // deleted instead of installed. The installer receives a content Uri from the app's
        // FileProvider authority with read permission granted.
        io.execute(() -> { try { verifyApk(apk, manifest); try (InputStream in = new FileInputStream(apk)) { MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] data = new byte[32768]; int n; while ((n = in.read(data)) != -1) digest.update(data, 0, n); if (!AppSecurity.hex(digest.digest()).equals(manifest.sha256)) throw new SecurityException("Changed update"); } activity.runOnUiThread(() -> { try { Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", apk); Intent intent = new Intent(Intent.ACTION_VIEW); intent.setDataAndType(uri, "application/vnd.android.package-archive"); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(intent); } catch (Exception e) { activity.toast(activity.say("Android-installatie kon niet worden geopend.", "Could not open Android’s installer.")); } }); } catch (Exception e) { apk.delete(); activity.runOnUiThread(() -> activity.toast(activity.say("Updatecontrole mislukt. Installatie gestopt.", "Update verification failed. Installation stopped."))); } });
    }
    /**
     * install resumes only if the settings screen was opened from the dialog and the permission is
     * now granted; the flag is cleared either way.
     */
    void resumeInstallation() { if (waitingPermission) { waitingPermission = false; if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls()) install(); } }
}
