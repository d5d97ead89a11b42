/*
 * Decodes padded standard Base64 into bytes, throwing IllegalArgumentException on a bad length or
 * character.
 */
package be.talsanex.qrstudio;

/** Strict standard Base64 (padded); java.util.Base64 needs API 26. */
final class B64 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private B64() {}
    static byte[] decode(String s) {
        if (s.length() % 4 != 0) throw new IllegalArgumentException("Base64 length");
        int pad = s.endsWith("==") ? 2 : s.endsWith("=") ? 1 : 0, bits = 0, n = 0, j = 0; byte[] out = new byte[s.length() / 4 * 3 - pad];
        // Each character adds six bits and a byte is emitted whenever eight are pending, so four
        // characters give three bytes; an '=' before the padding throws.
        for (int i = 0; i < s.length() - pad; i++) { int v = ALPHABET.indexOf(s.charAt(i)); if (v < 0) throw new IllegalArgumentException("Base64 character"); bits = bits << 6 | v; n += 6; if (n >= 8) { n -= 8; out[j++] = (byte)(bits >> n); } }
        return out;
    }
}
