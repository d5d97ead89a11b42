/*
 * Unit tests for the checks the app builds on: which URLs belong to the site and the release host,
 * how picker names are cleaned, hex digests and the strict Base64 decoder. They also cover signed
 * update manifests, parsed by OtaManifest.parse from a JSON envelope whose signature must verify
 * with the RELEASE key.
 */
package be.talsanex.qrstudio;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the app rests on: which URLs are the site's and the release host's, file names, signed manifests. */
public class RulesTest {
    /**
     * Both key pairs are made once per class load. RELEASE is the only key parse() trusts, and
     * OTHER signs forgeries.
     */
    static final KeyPair RELEASE = keys(), OTHER = keys();
    static KeyPair keys() { try { KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(2048); return g.generateKeyPair(); } catch (Exception e) { throw new AssertionError(e); } }

    /**
     * The host is compared case-insensitively. Rejected are http, lookalike and sub-domains, user
     * info, a port other than 443, and blob: or javascript: wrappers. Strings that java.net.URI
     * cannot parse, such as the backslash one, are rejected too.
     */
    @Test public void onlyHttpsOnTheExactHostCounts() {
        for (String u : new String[]{"https://qr-studio.example", "https://qr-studio.example/", "https://QR-Studio.example/a?b#c"}) assertTrue(u, AppSecurity.website(u));
        for (String u : new String[]{null, "", "http://qr-studio.example/", "https://qr-studio.example.evil.example/", "https://evil.example/qr-studio.example", "https://qr-studio.example@evil.example/",
                "https://evil.example\\@qr-studio.example/", "https://evil.example#@qr-studio.example", "https://x.qr-studio.example/", "https://qr-studio.example:8443/", "blob:https://qr-studio.example/1", "javascript:'https://qr-studio.example/'"})
            assertFalse(u, AppSecurity.website(u));
        assertTrue(AppSecurity.releaseUrl("https://ota.contoso.example/apps/a.apk"));
        assertFalse(AppSecurity.releaseUrl("http://ota.contoso.example/apps/a.apk")); assertFalse(AppSecurity.releaseUrl("https://qr-studio.example/a.apk"));
    }

    @Test public void safeNamesEndInTheirExtension() {
        // Only the requested extension is stripped, ignoring case. "qr.PNG" asked for as svg keeps
        // ".PNG" and gains ".svg".
        assertEquals("qr.png", AppSecurity.safeName("qr.png", "png")); assertEquals("qr.PNG.svg", AppSecurity.safeName("qr.PNG", "svg"));
        // "./../etc/passwd" becomes "._.._etc_passwd" after its slashes are replaced. Leading dots
        // are then dropped, giving "_.._etc_passwd" before ".vcf" is added.
        assertEquals("_.._etc_passwd.vcf", AppSecurity.safeName("../../etc/passwd".substring(1), "vcf"));
        // A name that is only dots and spaces strips to empty, so the default "qr-code" is used,
        // as for null.
        assertEquals("a_b_c.ics", AppSecurity.safeName("a\nb\\c", "ics")); assertEquals("qr-code.png", AppSecurity.safeName("  ..  ", "png")); assertEquals("qr-code.png", AppSecurity.safeName(null, "png"));
    }

    @Test public void digestsAndBase64() throws Exception {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", AppSecurity.sha256("abc".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("00ff10", AppSecurity.hex(new byte[]{0, -1, 16}));
        // Valid inputs, the empty string included, must decode exactly as java.util.Base64 does.
        for (String s : new String[]{"", "Zg==", "Zm8=", "Zm9v", "+/+/"}) assertArrayEquals(s, Base64.getDecoder().decode(s), B64.decode(s));
        // Refused are a bad length, a newline, the URL-safe '-', an '=' before the end, and
        // padding only.
        for (String s : new String[]{"Zg=", "Zm9v\n", "Zm9-", "Z=9v", "===="}) assertThrows(s, IllegalArgumentException.class, () -> B64.decode(s));
    }

    /**
     * A manifest that passes every rule; each test changes one field from here.
     */
    static JSONObject release() throws Exception {
        return new JSONObject().put("schema", 1).put("appId", "be.talsanex.qrstudio").put("versionCode", 2).put("versionName", "1.0.2").put("apk", "https://ota.contoso.example/apps/qr.apk")
                .put("sha256", "a".repeat(64)).put("size", 1000).put("minSdk", 21).put("notes", new JSONObject().put("nl", "Nieuw").put("en", "New"));
    }
    /**
     * The signature covers the exact payload bytes, and both are carried Base64-encoded in the
     * envelope.
     */
    static byte[] envelope(byte[] payload, KeyPair signer) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA"); s.initSign(signer.getPrivate()); s.update(payload);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload)).put("signature", Base64.getEncoder().encodeToString(s.sign())).toString().getBytes(StandardCharsets.UTF_8);
    }
    static OtaManifest parse(JSONObject payload, KeyPair signer) throws Exception { return OtaManifest.parse(envelope(payload.toString().getBytes(StandardCharsets.UTF_8), signer), RELEASE.getPublic()); }

    @Test public void signedReleaseIsRead() throws Exception {
        OtaManifest m = parse(release(), RELEASE);
        assertEquals(2, m.versionCode); assertEquals("1.0.2", m.versionName); assertEquals(1000, m.size); assertEquals(21, m.minimum); assertEquals("Nieuw", m.notesNl); assertEquals("New", m.notesEn);
        // JSON null notes read as empty strings, not as a failure.
        assertEquals("", parse(release().put("notes", JSONObject.NULL), RELEASE).notesEn);
    }

    @Test public void brokenManifestsAreRejected() throws Exception {
        assertThrows(SecurityException.class, () -> parse(release(), OTHER));
        // The payload is replaced after signing while the old signature stays, so verification
        // must fail.
        JSONObject swapped = new JSONObject(new String(envelope(release().toString().getBytes(StandardCharsets.UTF_8), RELEASE), StandardCharsets.UTF_8));
        swapped.put("payload", Base64.getEncoder().encodeToString(release().put("versionCode", 3).toString().getBytes(StandardCharsets.UTF_8)));
        assertThrows(SecurityException.class, () -> OtaManifest.parse(swapped.toString().getBytes(StandardCharsets.UTF_8), RELEASE.getPublic()));
        // Correctly signed but padded to over 64 KiB, the manifest is still refused.
        assertThrows(SecurityException.class, () -> parse(release().put("padding", "x".repeat(64 * 1024)), RELEASE));
        // Each pair breaks exactly one rule. They are a wrong schema or app id, a zero version
        // code or size, a size one byte over 128 MiB, and minSdk 20. Also an uppercase or
        // 63-character hash, an http or lookalike APK host, a 61-character version name and
        // 10001-character notes.
        Object[][] breaks = {{"schema", 2}, {"appId", "be.talsanex.other"}, {"versionCode", 0}, {"size", 0}, {"size", 128L * 1024 * 1024 + 1}, {"minSdk", 20}, {"sha256", "A".repeat(64)}, {"sha256", "a".repeat(63)},
            {"apk", "http://ota.contoso.example/apps/qr.apk"}, {"apk", "https://ota.contoso.example.evil.example/qr.apk"}, {"versionName", "1".repeat(61)}, {"notes", new JSONObject().put("en", "x".repeat(10001))}};
        for (Object[] b : breaks) { JSONObject o = release().put((String)b[0], b[1]); assertThrows(o.toString(), SecurityException.class, () -> parse(o, RELEASE)); }
        // The size limit is inclusive: exactly 128 MiB is accepted.
        assertEquals(128L * 1024 * 1024, parse(release().put("size", 128L * 1024 * 1024), RELEASE).size);
    }
}
