package be.talsanex.qrstudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as Android does, from the manifest's launcher intent, and plays the WebView engine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String HOME = "https://qr-studio.example/?app=android";
    ActivityController<? extends Activity> controller; MainActivity app; WebView web; WebViewClient client;

    /** The automatic update check is marked as done unless a test wants it. */
    MainActivity start(boolean checked) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        if (checked) c.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putLong("checked", System.currentTimeMillis()).commit();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        app = (MainActivity)controller.get(); web = find(app.getWindow().getDecorView(), WebView.class, null); client = shadowOf(web).getWebViewClient(); return app;
    }
    /** A real PNG file. */
    static byte[] png() throws Exception { return Files.readAllBytes(Path.of("src/main/res/drawable/app_icon.png")); }
    /** A good load, as the engine reports it. */
    void load(String url) { client.onPageStarted(web, url, null); client.onPageFinished(web, url); }
    /** The first view of a type, with the given text when one is given. */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || v instanceof TextView && text.contentEquals(((TextView)v).getText()))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) { T t = find(((ViewGroup)v).getChildAt(i), type, text); if (t != null) return t; }
        return null;
    }
    /** Idles the main looper until the io pool's results arrive. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) { if (System.currentTimeMillis() > end) throw new AssertionError("timed out"); shadowOf(Looper.getMainLooper()).idle(); }
    }
    /** Waits for a toast, then clears it so that the next wait sees a new one. */
    static void toasted(String text) throws InterruptedException { until(() -> text.equals(ShadowToast.getTextOfLatestToast())); ShadowToast.reset(); }
    PopupMenu menu() { find(web.getRootView(), Button.class, "\u22ee").performClick(); return ShadowPopupMenu.getLatestPopupMenu(); }
    void choose(int item) { PopupMenu p = menu(); shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().getItem(item)); }
    /** Presses a dialog's positive button; its listener runs on the main looper. */
    static void accept(AlertDialog d) { d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    Intent started() { return shadowOf(app).getNextStartedActivity(); }
    static WebResourceRequest request(String url, boolean main) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
