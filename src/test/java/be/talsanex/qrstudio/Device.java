package be.talsanex.qrstudio;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.incremental.IncrementalManager;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.FileDescriptor;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;

/** Device parts that Robolectric lacks: the WebView's message channel, and what parses an APK's signers. */
public final class Device {
    /** A WebView with web message listeners, unless a test says otherwise. */
    @Implements(WebViewFeature.class)
    public static class Features {
        static boolean messageListeners = true;
        @Implementation protected static boolean isFeatureSupported(String feature) { return messageListeners && WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature); }
    }
    /** Keeps the listener that the app registers, so that a test posts through it as the WebView would. */
    @Implements(WebViewCompat.class)
    public static class Messages {
        static String name; static WebViewCompat.WebMessageListener listener;
        @Implementation protected static void addWebMessageListener(WebView web, String jsObjectName, Set<String> allowedOriginRules, WebViewCompat.WebMessageListener l) { name = jsObjectName; listener = l; }
    }

    /** The APK verifier then reads the file instead of memory-mapping it, which the JVM refuses. */
    @Implements(value = IncrementalManager.class, isInAndroidSdk = false)
    public static class Incremental { @Implementation protected static boolean isIncrementalFileFd(FileDescriptor fd) { return true; } }

    /** A parsed package's signers come from its verified signing details. */
    @Implements(SigningInfo.class)
    public static class ApkSigners extends ShadowSigningInfo {
        @RealObject private SigningInfo real;
        @Implementation @Override protected Signature[] getApkContentsSigners() {
            Signature[] set = super.getApkContentsSigners(); if (set != null) return set;
            try { java.lang.reflect.Field f = SigningInfo.class.getDeclaredField("mSigningDetails"); f.setAccessible(true); Object d = f.get(real); return d == null ? null : (Signature[])d.getClass().getMethod("getSignatures").invoke(d); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
    }
}
