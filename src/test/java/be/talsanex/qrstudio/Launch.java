/*
 * Starts local servers on port 443 that publish release 1.0.2, then launches the app from its
 * launcher intent. The automatic update check is left to run. It prints the top bar, the loaded
 * URL and user agent, and the first dialog that appears.
 */
package be.talsanex.qrstudio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Servers;

/** The README's start, not a test: the stand-in servers from stubs/ hold release 1.0.2, and the app is launched as Android does. */
public class Launch extends AppTest {
    @Test public void run() throws Exception {
        try (Servers servers = new Servers(443)) {
            // The arguments are the APK file, version code 2, name "1.0.2", minimum SDK 21, then
            // Dutch and English notes.
            servers.release(new File("target/release.apk"), 2, "1.0.2", 21, "Gebouwd uit dit project.", "Built from this project.");
            start(false); View root = app.getWindow().getDecorView(); Drawable logo = find(root, ImageView.class, null).getDrawable();
            System.out.println("started " + app.getComponentName().flattenToShortString() + " from the launcher intent");
            System.out.println("top bar: [logo " + logo.getIntrinsicWidth() + "x" + logo.getIntrinsicHeight() + "] \"" + find(root, TextView.class, "DVS - QR Studio").getText() + "\" [" + find(root, Button.class, "\u22ee").getText() + "]");
            System.out.println("loading: " + shadowOf(web).getLastLoadedUrl() + "\nuser agent: " + web.getSettings().getUserAgentString());
            // The dialog comes from the background update check, so the main looper is idled until
            // one shows.
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " / " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }
}
