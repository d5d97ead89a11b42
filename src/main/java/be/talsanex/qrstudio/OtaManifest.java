/*
 * Turns a signed update manifest into checked release fields. parse limits the input size,
 * verifies the payload signature against the given key, and only then builds the object. The
 * constructor rejects any payload whose schema, app id, ranges, digest format or text lengths fall
 * outside fixed limits.
 */
package be.talsanex.qrstudio;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

import org.json.JSONObject;

final class OtaManifest {
    final long versionCode, size; final String versionName, url, sha256, notesNl, notesEn; final int minimum;
    private OtaManifest(JSONObject o) throws Exception {
        if (o.getInt("schema") != 1 || !o.getString("appId").equals("be.talsanex.qrstudio")) throw new SecurityException("Wrong application");
        versionCode = o.getLong("versionCode"); size = o.getLong("size"); versionName = o.getString("versionName");
        url = o.getString("apk"); sha256 = o.getString("sha256"); minimum = o.getInt("minSdk");
        // Size must be 1 to 134,217,728 bytes (128 MiB), the digest exactly 64 lowercase hex
        // characters, and minSdk at least Lollipop; any breach throws before notes are read.
        if (versionCode < 1 || size < 1 || size > 128L * 1024 * 1024 || minimum < Build.VERSION_CODES.LOLLIPOP || !sha256.matches("[a-f0-9]{64}") || !AppSecurity.releaseUrl(url) || versionName.length() > 60) throw new SecurityException("Invalid release metadata");
        JSONObject n = o.optJSONObject("notes"); notesNl = n == null ? "" : n.optString("nl", ""); notesEn = n == null ? "" : n.optString("en", "");
        if (notesNl.length() > 10000 || notesEn.length() > 10000) throw new SecurityException("Release notes too large");
    }
    static OtaManifest parse(byte[] data, PublicKey key) throws Exception {
        if (data.length > 64 * 1024) throw new SecurityException("Manifest too large");
        JSONObject envelope = new JSONObject(new String(data, StandardCharsets.UTF_8));
        byte[] payload = B64.decode(envelope.getString("payload"));
        // Only the decoded payload bytes are verified and parsed, so any other envelope fields
        // never reach the manifest.
        if (!AppSecurity.verify(payload, B64.decode(envelope.getString("signature")), key)) throw new SecurityException("Manifest signature rejected");
        return new OtaManifest(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
    }
}
