package be.talsanex.qrstudio;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.incremental.IncrementalManager;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;

/** Device parts that Robolectric lacks to parse an APK's signers, as a device has them. */
public final class Device {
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
