package be.talsanex.qrstudio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The README's start: launches the app in Robolectric as Android does and prints what it shows. Not a test. */
public class Launch extends AppTest {
    @Test public void run() throws Exception {
        start(false); View root = app.getWindow().getDecorView(); Drawable logo = find(root, ImageView.class, null).getDrawable();
        System.out.println("started " + app.getComponentName().flattenToShortString() + " from the launcher intent");
        System.out.println("top bar: [logo " + logo.getIntrinsicWidth() + "x" + logo.getIntrinsicHeight() + "] \"" + ((android.widget.TextView)find(root, View.class, "DVS - QR Studio")).getText() + "\" [" + find(root, Button.class, "\u22ee").getText() + "]");
        System.out.println("loading: " + shadowOf(web).getLastLoadedUrl() + "\nuser agent: " + web.getSettings().getUserAgentString());
        Thread.sleep(3000); shadowOf(android.os.Looper.getMainLooper()).idle();
        if (ShadowAlertDialog.getLatestAlertDialog() != null) System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " / " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
