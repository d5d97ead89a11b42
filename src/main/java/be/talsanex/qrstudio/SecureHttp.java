/*
 * Performs HTTPS requests whose server check falls back to a bundled root certificate when the
 * platform store rejects a chain. sockets builds one socket factory under the class lock and
 * caches it. open applies that factory, turns redirects off and sets fixed timeouts, and bytes
 * reads a size-capped body through it. verifyLegacyLeaf lets a pre-Nougat web view accept a leaf
 * only if it matches the one this factory receives.
 */
package be.talsanex.qrstudio;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class SecureHttp {
    /**
     * Cached after the first successful build; it stays null if building throws, so the next call
     * retries.
     */
    private static SSLSocketFactory sockets;
    static synchronized SSLSocketFactory sockets(Context c) throws Exception {
        if (sockets != null) return sockets;
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Certificate isrgRoot;
        try (InputStream in = c.getResources().openRawResource(R.raw.isrg_root_x1)) { isrgRoot = factory.generateCertificate(in); }
        // An in-memory keystore holding only the bundled root; load(null) initialises it empty,
        // which KeyStore requires before entries are set.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType()); store.load(null); store.setCertificateEntry("isrg-root-x1", isrgRoot);
        TrustManagerFactory leTm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); leTm.init(store);
        // init with a null KeyStore selects the platform's default certificate store.
        TrustManagerFactory platformTm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); platformTm.init((KeyStore)null);
        X509TrustManager primary = (X509TrustManager)platformTm.getTrustManagers()[0], extra = (X509TrustManager)leTm.getTrustManagers()[0];
        X509TrustManager combined = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { primary.checkClientTrusted(chain, authType); }
            // A server chain goes to the platform store first; only when that throws is the
            // bundled-root manager asked, and its exception is the one the caller sees.
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { try { primary.checkServerTrusted(chain, authType); } catch (CertificateException ignored) { extra.checkServerTrusted(chain, authType); } }
            @Override public X509Certificate[] getAcceptedIssuers() { return primary.getAcceptedIssuers(); }
        };
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(null, new X509TrustManager[]{combined}, new SecureRandom()); sockets = tls.getSocketFactory(); return sockets;
    }
    static HttpsURLConnection open(Context c, String address) throws Exception {
        URL url = new URL(address); if (!"https".equals(url.getProtocol())) throw new IOException("HTTPS required");
        // Redirects are not followed, so every new address must pass open's https check again;
        // identity encoding keeps Content-Length and byte counts on the raw body.
        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection(); conn.setSSLSocketFactory(sockets(c)); conn.setInstanceFollowRedirects(false); conn.setConnectTimeout(15000); conn.setReadTimeout(30000); conn.setRequestProperty("Accept-Encoding", "identity"); return conn;
    }
    static byte[] bytes(Context c, String address, int maxBytes, String cookie) throws Exception {
        HttpsURLConnection conn = open(c, address);
        // The cookie is attached only when AppSecurity.website accepts the address.
        if (cookie != null && !cookie.isEmpty() && AppSecurity.website(address)) conn.setRequestProperty("Cookie", cookie);
        try {
            if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("HTTP " + conn.getResponseCode());
            // Rejects early from the declared length; an unknown length (-1) passes, and the loop
            // below enforces the cap.
            if (conn.getContentLength() > maxBytes) throw new IOException("File too large");
            try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] data = new byte[16384]; int n;
                // Checks before writing, so the buffer never exceeds maxBytes; with maxBytes 65536
                // and 49152 held, a 16384-byte read is accepted, but one more byte throws.
                while ((n = in.read(data)) != -1) { if (out.size() + n > maxBytes) throw new IOException("File too large"); out.write(data, 0, n); }
                return out.toByteArray();
            }
        } finally { conn.disconnect(); }
    }
    static boolean verifyLegacyLeaf(Context c, SslError error) throws Exception {
        // Before Android 7 the platform trust store may lack ISRG Root X1. Only a currently valid leaf
        // that is byte-identical to the one served over the bundled-root connection is accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || error.getPrimaryError() != SslError.SSL_UNTRUSTED || !AppSecurity.website(error.getUrl())) return false;
        // Takes the DER bytes of the certificate the web view rejected from the Bundle built by
        // saveState; without them nothing is accepted.
        byte[] expected = SslCertificate.saveState(error.getCertificate()).getByteArray("x509-certificate");
        // The fresh connection uses the combined factory, so its handshake must pass there first;
        // the leaf it receives must be within its validity dates and byte-equal to the web view's.
        if (expected == null) return false; HttpsURLConnection conn = open(c, error.getUrl()); try { conn.connect(); Certificate remote = conn.getServerCertificates()[0]; ((X509Certificate)remote).checkValidity(); return MessageDigest.isEqual(expected, remote.getEncoded()); } finally { conn.disconnect(); }
    }
}
