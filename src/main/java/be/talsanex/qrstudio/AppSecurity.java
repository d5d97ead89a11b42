package be.talsanex.qrstudio;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;

final class AppSecurity {
    private AppSecurity() {}
    /** https on the studio's own host, default port, no user info. */
    static boolean website(String url) { return https(url, "qr-studio.example"); }
    static boolean releaseUrl(String url) { return https(url, "ota.contoso.example"); }
    private static boolean https(String url, String host) {
        if (url == null) return false;
        try { URI u = new URI(url); return "https".equalsIgnoreCase(u.getScheme()) && host.equalsIgnoreCase(u.getHost()) && u.getRawUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443); } catch (Exception e) { return false; }
    }
    /** SHA256withRSA over the raw payload; a malformed signature is a failed one. */
    static boolean verify(byte[] payload, byte[] signature, PublicKey key) {
        try { Signature s = Signature.getInstance("SHA256withRSA"); s.initVerify(key); s.update(payload); return s.verify(signature); } catch (GeneralSecurityException e) { return false; }
    }
    static String hex(byte[] data) { StringBuilder b = new StringBuilder(); for (byte x : data) b.append(Character.forDigit(x >> 4 & 15, 16)).append(Character.forDigit(x & 15, 16)); return b.toString(); }
    static String sha256(byte[] data) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(data)); }
    /** A picker title: no separators, control characters or leading dots, never empty, ending in "." + ext. */
    static String safeName(String name, String ext) {
        String n = (name == null ? "" : name).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("^[.\\s]+", "").trim();
        if (n.toLowerCase(java.util.Locale.ROOT).endsWith("." + ext)) n = n.substring(0, n.length() - ext.length() - 1);
        return (n.isEmpty() ? "qr-code" : n) + "." + ext;
    }
}
