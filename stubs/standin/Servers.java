package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the two servers that the app talks to and that can't be had here, on this machine (stubs/hosts
 * points their names at 127.0.0.1; stubs/trust.p12 trusts its certificate, stubs/tls.p12):
 * the release channel ota.contoso.example, which signs the manifest of the release it holds with the stand-in's
 * release key (stubs/release.p12, whose public half is assets/ota-public-key.der) and serves that APK;
 * and the site qr-studio.example, which serves the files it is given at their paths.
 */
public final class Servers implements AutoCloseable {
    public static final String CHANNEL = "/apps/contoso-qr-studio/stable/";
    /** Site files by path. */
    public final Map<String, byte[]> site = new ConcurrentHashMap<>();
    /** Each request: "host path cookie". */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public volatile PrivateKey signer = (PrivateKey)store("stubs/release.p12").getKey("release", PASSWORD);
    private volatile File apk; private volatile String release;
    private static final char[] PASSWORD = "standin".toCharArray();
    private final HttpsServer server;

    public Servers(int port) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509"); keys.init(store("stubs/tls.p12"), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16); server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle); server.start();
    }
    public static KeyStore store(String path) { try (FileInputStream in = new FileInputStream(path)) { KeyStore k = KeyStore.getInstance("PKCS12"); k.load(in, PASSWORD); return k; } catch (Exception e) { throw new IllegalStateException(e); } }

    /** Holds a release: the manifest's size and sha256 are taken from the APK file at each request. */
    public void release(File apk, long versionCode, String versionName, int minSdk, String notesNl, String notesEn) {
        this.apk = apk;
        release = "\"schema\":1,\"appId\":\"be.talsanex.qrstudio\",\"versionCode\":" + versionCode + ",\"versionName\":" + quote(versionName) + ",\"minSdk\":" + minSdk
                + ",\"apk\":\"https://ota.contoso.example" + CHANNEL + apk.getName() + "\",\"notes\":{\"nl\":" + quote(notesNl) + ",\"en\":" + quote(notesEn) + "}";
    }
    static String quote(String s) {
        StringBuilder b = new StringBuilder("\""); for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int)c) : String.valueOf(c)); return b.append('"').toString();
    }

    private void handle(HttpExchange x) throws IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", ""), path = x.getRequestURI().getPath(), cookie = x.getRequestHeaders().getFirst("Cookie");
        log.add(host + " " + path + " " + cookie);
        byte[] body = null;
        try {
            if (host.equals("qr-studio.example")) body = site.get(path);
            else if (host.equals("ota.contoso.example") && release != null) {
                byte[] file = Files.readAllBytes(apk.toPath());
                if (path.equals(CHANNEL + "manifest.json")) body = manifest(file);
                else if (path.equals(CHANNEL + apk.getName())) body = file;
            }
        } catch (Exception e) { throw new IOException(e); }
        if (body == null) { x.sendResponseHeaders(404, -1); x.close(); return; }
        x.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json" : "application/octet-stream");
        x.sendResponseHeaders(200, body.length); try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }
    /** The envelope: the payload's bytes and their SHA256withRSA signature, both Base64. */
    private byte[] manifest(byte[] file) throws Exception {
        StringBuilder hex = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(file)) hex.append(String.format("%02x", b));
        byte[] payload = ("{" + release + ",\"size\":" + file.length + ",\"sha256\":\"" + hex + "\"}").getBytes(StandardCharsets.UTF_8);
        Signature s = Signature.getInstance("SHA256withRSA"); s.initSign(signer); s.update(payload);
        return ("{\"payload\":\"" + Base64.getEncoder().encodeToString(payload) + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(s.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
    }
    @Override public void close() { server.stop(0); }
}
