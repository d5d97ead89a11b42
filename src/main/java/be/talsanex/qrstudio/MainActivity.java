/*
 * Hosts the QR studio website in a full-screen WebView, with a native title bar, a progress bar
 * and an offline panel stacked over the page. Links to the studio's own site stay in the WebView,
 * and other links go to external apps through a scheme allowlist. After each successful main-frame
 * load, an asset script is injected, and page messages (clipboard or export) arrive through a web
 * message listener that requires a recent touch. Downloads and exports both end in offerSave,
 * which parks the bytes in pendingBytes until the document picker result writes them on the io
 * pool. Network, certificate and write work runs on a two-thread pool and posts its results back
 * with runOnUiThread.
 */
package be.talsanex.qrstudio;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request code for the create-document picker; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int SAVE_FILE = 41;
    /**
     * Shared by downloads, certificate checks, file writes and the UpdateManager, and shut down in
     * onDestroy, so no task should outlive the activity.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private WebView web; private ProgressBar progress; private LinearLayout offline;
    /**
     * mainFailed is cleared in onPageStarted, set by the main-frame error callbacks and read in
     * onPageFinished. touchedAt holds the elapsed-realtime time of the last touch release.
     * pausedAt stays 0 until the first onPause.
     */
    private UpdateManager updates; private boolean mainFailed; private long touchedAt, pausedAt;
    /**
     * webViewWarning limits the outdated-WebView dialog to once per activity instance. The three
     * pending fields form a single save slot that offerSave fills and onActivityResult empties.
     */
    private boolean webViewWarning; private byte[] pendingBytes; private String pendingMime, pendingName;
    private LinearLayout root;
    /**
     * Reads the "language" preference on every call and falls back to the device language; only
     * "nl" selects Dutch, and any other value selects English. Text built earlier, such as the
     * offline panel, keeps the language it was created with.
     */
    String say(String nl, String en){return getPreferences(MODE_PRIVATE).getString("language", Locale.getDefault().getLanguage()).equals("nl")?nl:en;}

    @Override public void onCreate(Bundle b){
        // Reloads bytes that onSaveInstanceState spilled to the cache, using the file length cast
        // to int as the array size. If reading fails, the slot stays empty and a later picker
        // result writes nothing.
        super.onCreate(b); if(b!=null&&b.getBoolean("pendingSave"))try(java.io.RandomAccessFile f=new java.io.RandomAccessFile(new java.io.File(getCacheDir(),"pending-save"),"r")){pendingBytes=new byte[(int)f.length()];f.readFully(pendingBytes);}catch(java.io.IOException e){pendingBytes=null;}
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // On API 33 and later, the system back callback is routed to the same onBackPressed logic
        // used on older releases.
        buildUi();if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::onBackPressed);}
        // configureWeb must run after buildUi because it configures the web field that buildUi
        // creates. UpdateManager shares the io pool.
        updates=new UpdateManager(this, io); configureWeb();
        // restoreState returns null when the bundle holds no WebView state, so a recreated
        // activity without saved history also falls back to a fresh load of the studio.
        if(b==null || web.restoreState(b)==null) web.loadUrl("https://qr-studio.example/?app=android");
        updates.check(false);
    }
    /**
     * Converts dp to pixels and rounds. For example, at density 2.75, dp(12) = round(33.0) = 33
     * px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    private void buildUi(){
        root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xff090d19);
        // Pads the root by the system bars and display cutout so the toolbar and page stay clear
        // of them. API 30 and later use the Insets API, older releases use the system window
        // insets, and the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v,i)->{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){Insets x=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());v.setPadding(x.left,x.top,x.right,x.bottom);}else v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i;});
        LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);bar.setPadding(dp(12),0,dp(6),0);bar.setBackgroundColor(0xff0c101c);
        ImageView logo=new ImageView(this);logo.setImageResource(R.drawable.app_icon);bar.addView(logo,new LinearLayout.LayoutParams(dp(34),dp(34)));
        TextView title=new TextView(this);title.setText("DVS - QR Studio");title.setTextSize(16);title.setTextColor(0xffecf5ff);title.setPadding(dp(8),0,0,0);bar.addView(title,new LinearLayout.LayoutParams(0,dp(50),1));title.setGravity(Gravity.CENTER_VERTICAL);
        // The menu button sits at the right end because the title before it takes all remaining
        // width through weight 1.
        Button menu=new Button(this);menu.setText("\u22ee");menu.setTextColor(0xff8fe8ed);menu.setContentDescription(say("App-menu","App menu"));menu.setBackgroundColor(Color.TRANSPARENT);bar.addView(menu,new LinearLayout.LayoutParams(dp(48),dp(48)));menu.setOnClickListener(v->showMenu(menu));root.addView(bar,new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)));
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setMax(100);root.addView(progress,new LinearLayout.LayoutParams(MATCH_PARENT,dp(2)));
        // The stack gets weight 1, so it fills whatever height the bar and progress line leave.
        // The offline panel is added to it later, so it draws above the WebView.
        FrameLayout stack=new FrameLayout(this);root.addView(stack,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));web=new WebView(this);web.setBackgroundColor(0xff090d19);stack.addView(web,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        offline=new LinearLayout(this);offline.setOrientation(LinearLayout.VERTICAL);offline.setGravity(Gravity.CENTER);offline.setPadding(dp(28),dp(28),dp(28),dp(28));offline.setBackgroundColor(0xff090d19);offline.setVisibility(View.GONE);
        TextView msg=new TextView(this);msg.setText(say("Geen verbinding met je studio.\nControleer je internetverbinding en probeer opnieuw. Je opgeslagen QR-codes blijven veilig op de website.","Cannot connect to your studio.\nCheck your internet connection and try again. Your saved QR codes remain safe on the website."));msg.setTextColor(0xffd6e8fa);msg.setGravity(Gravity.CENTER);msg.setTextSize(16);offline.addView(msg);
        // Retry only hides the panel and reloads. If the load fails again, the error callbacks
        // show the panel again.
        Button retry=new Button(this);retry.setText(say("Opnieuw proberen","Try again"));retry.setOnClickListener(v->{offline.setVisibility(View.GONE);web.reload();});offline.addView(retry);stack.addView(offline,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        setContentView(root);
    }
    @SuppressLint({"SetJavaScriptEnabled","JavascriptInterface"})
    private void configureWeb(){
        // Page debugging is disabled, and file and content access are off, so the page can only
        // reach network resources.
        WebView.setWebContentsDebuggingEnabled(false);
        // Multiple windows are supported so that onCreateWindow receives window requests, but
        // scripts cannot open windows without a user gesture.
        WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);s.setAllowFileAccess(false);s.setAllowContentAccess(false);s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);s.setGeolocationEnabled(false);s.setSupportMultipleWindows(true);s.setJavaScriptCanOpenWindowsAutomatically(false);
        // The user-agent suffix lets the site detect the app. Third-party cookies are refused,
        // while first-party cookies keep the studio session.
        s.setUserAgentString(s.getUserAgentString()+" DVSQRStudio/1.0.1");s.setCacheMode(WebSettings.LOAD_DEFAULT);CookieManager.getInstance().setAcceptCookie(true);CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        // Only messages from the studio's main frame reach the native side
        if(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))WebViewCompat.addWebMessageListener(web,"DVSNative",java.util.Collections.singleton("https://qr-studio.example"),(view,msg,origin,main,reply)->{if(main&&AppSecurity.website(origin.toString()))receive(msg.getData());});
        // Remember the last user touch so page messages need a recent gesture
        web.setOnTouchListener((v,e)->{if(e.getAction()==MotionEvent.ACTION_UP)touchedAt=SystemClock.elapsedRealtime();return false;});
        // Decides which navigations stay in the WebView and turns main-frame failures into the
        // offline panel.
        web.setWebViewClient(new WebViewClient(){
            // The legacy overload has no frame information, so every URL is treated as a
            // main-frame navigation.
            @Override public boolean shouldOverrideUrlLoading(WebView v,String u){return navigate(u,true);}
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)@Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){return navigate(r.getUrl().toString(),r.isForMainFrame());}
            // Clearing mainFailed here means an error from an earlier page cannot block injection
            // into the next one.
            @Override public void onPageStarted(WebView v,String u,Bitmap i){mainFailed=false;progress.setVisibility(View.VISIBLE);}
            // The script is injected only into studio pages that loaded without a main-frame
            // error, so error pages and foreign sites never receive it.
            @Override public void onPageFinished(WebView v,String u){progress.setVisibility(View.GONE);if(AppSecurity.website(u)&&!mainFailed){offline.setVisibility(View.GONE);inject();}}
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)@Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame()){mainFailed=true;offline.setVisibility(View.VISIBLE);}}
            // From API 23 on, the request-based overload above handles errors, so this legacy
            // callback only acts on older releases.
            @SuppressWarnings("deprecation")@Override public void onReceivedError(WebView v,int c,String d,String u){if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){mainFailed=true;offline.setVisibility(View.VISIBLE);}}
            // Only 5xx responses on the main frame switch to the offline panel; 4xx pages are
            // shown as the server sent them.
            @TargetApi(Build.VERSION_CODES.M)@Override public void onReceivedHttpError(WebView v,WebResourceRequest r,WebResourceResponse e){if(r.isForMainFrame()&&e.getStatusCode()>=500){mainFailed=true;offline.setVisibility(View.VISIBLE);}}
            // Certificate errors proceed only when the leaf is verified off the UI thread
            @Override public void onReceivedSslError(WebView v,SslErrorHandler h,SslError e){io.execute(()->{boolean ok=false;try{ok=SecureHttp.verifyLegacyLeaf(MainActivity.this,e);}catch(Exception x){}final boolean trusted=ok;runOnUiThread(()->{if(trusted){h.proceed();return;}h.cancel();mainFailed=true;offline.setVisibility(View.VISIBLE);});});}});
        web.setWebChromeClient(new WebChromeClient(){
            // Receives load progress from 0 to 100, matching the progress bar maximum set in
            // buildUi.
            @Override public void onProgressChanged(WebView v,int p){progress.setProgress(p);}
            // Every permission request from the page, such as camera or microphone access, is
            // denied.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)@Override public void onPermissionRequest(PermissionRequest r){r.deny();}
            // New windows go to an invisible WebView that hands the URL to an external app
            @Override public boolean onCreateWindow(WebView v,boolean d,boolean gesture,Message m){if(!gesture)return false;WebView hidden=new WebView(MainActivity.this);hidden.setWebViewClient(new WebViewClient(){@Override public void onPageStarted(WebView view,String url,Bitmap icon){if(!"about:blank".equals(url)){openExternal(url);view.stopLoading();view.post(view::destroy);}}@Override public boolean shouldOverrideUrlLoading(WebView view,String url){openExternal(url);view.destroy();return true;}});WebView.WebViewTransport t=(WebView.WebViewTransport)m.obj;t.setWebView(hidden);m.sendToTarget();return true;}});
        // Studio URLs are fetched natively with the session cookie. Blob URLs cannot be fetched
        // this way, so the user is asked to update WebView. Anything else is handed to
        // openExternal.
        web.setDownloadListener((u,ua,cd,mime,len)->{if(AppSecurity.website(u))downloadFile(u,URLUtil.guessFileName(u,cd,mime),mime);else if(u.startsWith("blob:"))toast(say("Werk Android System WebView bij om QR-codes op te slaan.","Update Android System WebView to save QR codes."));else openExternal(u);});
    }

    /**
     * Returns false for studio URLs so the WebView loads them. A main-frame URL for another site
     * opens externally and returns true, which stops the load; a subframe URL for another site
     * returns false and loads in its frame.
     */
    private boolean navigate(String raw, boolean main){ if(AppSecurity.website(raw))return false; if(main)openExternal(raw); return main; }
    private void openExternal(String raw){
        // Only the listed schemes are launched, and any other scheme, or a URL with no scheme,
        // returns silently. A missing handler app throws and ends in the toast.
        try{Uri u=Uri.parse(raw);String scheme=u.getScheme();if(!java.util.Arrays.asList("https","http","mailto","tel","sms","smsto","geo").contains(scheme))return;startActivity(new Intent(Intent.ACTION_VIEW,u).addCategory(Intent.CATEGORY_BROWSABLE));}
        catch(Exception e){toast(say("Geen geschikte app gevonden.","No suitable app found."));}
    }
    private void inject(){
        // Extracts the Chrome major version from the user agent. For example, "Chrome/83.0" yields
        // 83, which is below 85 and triggers the warning.
        Matcher m=Pattern.compile("(?:Chrome|Chromium)/(\\d+)").matcher(web.getSettings().getUserAgentString());
        // The warning appears when no version is found, when the version is below 85, or when the
        // web message listener is unsupported, and it is shown at most once.
        if(!webViewWarning&&(!m.find()||Integer.parseInt(m.group(1))<85||!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))){webViewWarning=true;new AlertDialog.Builder(this).setTitle(say("WebView bijwerken","Update WebView")).setMessage(say("Werk Android System WebView bij om in te loggen en alle QR-functies te gebruiken. Je Android-versie zelf hoeft hiervoor niet te veranderen.","Update Android System WebView to sign in and use all QR features. You do not need to change your Android version.")).setPositiveButton(say("Bijwerken","Update"),(d,x)->openExternal("https://play.google.com/store/apps/details?id=com.google.android.webview")).setNegativeButton(say("Later","Later"),null).show();}
        // Reads native.js in 4 KiB chunks and evaluates it on every qualifying page finish,
        // because each page load starts a fresh script context.
        try(InputStream in=getAssets().open("native.js");ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]buf=new byte[4096];int n;while((n=in.read(buf))!=-1)out.write(buf,0,n);web.evaluateJavascript(out.toString("UTF-8"),null);}
        catch(Exception e){toast(say("Downloadfunctie kon niet starten.","Could not start download support."));}
    }
    private void receive(String data){
        // Drops null messages, messages longer than 12,000,000 characters, and messages arriving
        // more than 15 s after the last touch. For example, a touch at 100,000 ms allows a message
        // at 114,000 ms but not one at 116,000 ms.
        if(data==null||data.length()>12_000_000||SystemClock.elapsedRealtime()-touchedAt>15000)return;
        try{JSONObject o=new JSONObject(data);String type=o.getString("type");
            // Text longer than 20,000 characters is ignored without feedback. A missing field
            // throws and ends in the save-failure toast.
            if("clipboard".equals(type)){String text=o.getString("text");if(text.length()<=20000)((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("DVS - QR Studio",text));}
            else if("export".equals(type)){byte[] bytes=Base64.decode(o.getString("data"),Base64.DEFAULT);if(bytes.length<=8*1024*1024)offerSave(bytes,o.optString("name","qr-code"),o.optString("mime"));}
        }catch(Exception e){toast(say("Dit bestand kon niet worden opgeslagen.","This file could not be saved."));}
    }
    /**
     * Runs on the io pool with an 8 MiB cap and the studio cookies, then returns to the UI thread
     * either to offer the save or to show a failure toast.
     */
    private void downloadFile(String u,String name,String mime){io.execute(()->{try{byte[] b=SecureHttp.bytes(this,u,8*1024*1024,CookieManager.getInstance().getCookie("https://qr-studio.example"));runOnUiThread(()->offerSave(b,name,mime));}catch(Exception e){runOnUiThread(()->toast(say("Download mislukt. Probeer opnieuw.","Download failed. Please try again.")));}});}
    /**
     * The MIME type picks the saved type and extension, and unrecognised types are dropped
     * silently. PNG data must start with 0x89 'P' 'N' 'G'. Only one save can be pending, and if
     * the picker cannot start, the slot is freed.
     */
    private void offerSave(byte[] b,String name,String mime){String type,ext;if(mime.startsWith("image/png")){if(b.length<8||b[0]!=(byte)0x89||b[1]!='P'||b[2]!='N'||b[3]!='G')return;type="image/png";ext="png";}else if(mime.startsWith("image/svg+xml")){type="image/svg+xml";ext="svg";}else if(mime.contains("vcard")||mime.contains("v-card")){type="text/vcard";ext="vcf";}else if(mime.contains("calendar")){type="text/calendar";ext="ics";}else return;if(pendingBytes!=null){toast(say("Rond eerst het vorige opslaan af.","Finish saving the previous file first."));return;}pendingBytes=b;pendingMime=type;pendingName=AppSecurity.safeName(name,ext);try{Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE,pendingName);startActivityForResult(i,SAVE_FILE);}catch(Exception e){pendingBytes=null;toast(say("Geen bestandskiezer beschikbaar.","No file picker available."));}}
    /**
     * pendingBytes is cleared before the result checks, so a cancelled picker also frees the slot
     * for the next save. The write runs on the io pool with mode "wt", which truncates a longer
     * file that is overwritten.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);if(code!=SAVE_FILE)return;byte[] b=pendingBytes;pendingBytes=null;if(result!=RESULT_OK||data==null||data.getData()==null||b==null)return;Uri uri=data.getData();io.execute(()->{try(java.io.OutputStream o=getContentResolver().openOutputStream(uri,"wt")){if(o==null)throw new java.io.IOException();o.write(b);runOnUiThread(()->toast(say("Bestand opgeslagen.","File saved.")));}catch(Exception e){runOnUiThread(()->toast(say("Opslaan mislukt.","Saving failed.")));}});}
    /**
     * Each item id equals its array index, and the switch dispatches on that id. A language choice
     * is stored and pushed to the page through QRI18n, while native labels change only when they
     * are next built.
     */
    private void showMenu(View anchor){PopupMenu p=new PopupMenu(this,anchor);String[] t={say("Mijn dashboard","My dashboard"),say("Vernieuwen","Refresh"),say("Updates controleren","Check for updates"),"Nederlands / English",say("WebView bijwerken","Update WebView"),say("Over deze app","About this app")};for(int i=0;i<t.length;i++)p.getMenu().add(0,i,i,t[i]);p.setOnMenuItemClickListener(i->{switch(i.getItemId()){case 0:web.loadUrl("https://qr-studio.example/?app=android#dashboard");break;case 1:web.reload();break;case 2:updates.check(true);break;case 3:new AlertDialog.Builder(this).setTitle("Language / Taal").setItems(new String[]{"Nederlands","English"},(d,w)->{String loc=w==0?"nl":"en";getPreferences(MODE_PRIVATE).edit().putString("language",loc).apply();web.evaluateJavascript("if(window.QRI18n)window.QRI18n.setLanguage('"+loc+"')",null);}).show();break;case 4:openExternal("https://play.google.com/store/apps/details?id=com.google.android.webview");break;case 5:new AlertDialog.Builder(this).setTitle("DVS - QR Studio 1.0.1").setMessage(say("Android 5.0+ · Online account en QR-codes\nDe app gebruikt dezelfde gegevens als qr-studio.example.\n© 2025–2026 Example Works | Sam Sample","Android 5.0+ · Online account and QR codes\nThe app uses the same data as qr-studio.example.\n© 2025–2026 Example Works | Sam Sample")).setPositiveButton("OK",null).show();}return true;});p.show();}
    /**
     * Uses the long duration for all user feedback.
     */
    void toast(String m){Toast.makeText(this,m,Toast.LENGTH_LONG).show();}
    /**
     * Flushes cookies to persistent storage so the session survives if the process is killed while
     * in the background.
     */
    @Override protected void onPause(){super.onPause();pausedAt=SystemClock.elapsedRealtime();CookieManager.getInstance().flush();}
    /**
     * Resumes any pending update install. After a pause longer than 30 s on a studio page,
     * notifies the page. For example, pausing at 60,000 ms and resuming at 95,000 ms gives 35,000
     * ms and fires the event.
     */
    @Override protected void onResume(){super.onResume();if(updates!=null)updates.resumeInstallation();if(web!=null&&pausedAt>0&&SystemClock.elapsedRealtime()-pausedAt>30000&&AppSecurity.website(web.getUrl()))web.evaluateJavascript("window.dispatchEvent(new Event('qr-app-resume'))",null);}
    /**
     * The script closes an open dialog and reports true. Only when it does not report "true" does
     * back navigate history, or finish the activity when there is no history.
     */
    @Override public void onBackPressed(){web.evaluateJavascript("(function(){var d=document.querySelector('dialog[open]');if(d){d.close();return true}return false})()",v->{if(!"true".equals(v)){if(web.canGoBack())web.goBack();else finish();}});}
    /**
     * Bytes waiting for the save picker (up to 8 MiB, too large for the state bundle) are kept in
     * the cache, so a recreated activity can still write them.
     */
    @Override protected void onSaveInstanceState(Bundle b){super.onSaveInstanceState(b);web.saveState(b);if(pendingBytes!=null)try(java.io.FileOutputStream o=new java.io.FileOutputStream(new java.io.File(getCacheDir(),"pending-save"))){o.write(pendingBytes);b.putBoolean("pendingSave",true);}catch(java.io.IOException e){}}
    /**
     * The WebView is stopped and destroyed before the pool is shut down. shutdownNow interrupts
     * any running download or write.
     */
    @Override protected void onDestroy(){if(web!=null){web.stopLoading();web.destroy();}io.shutdownNow();super.onDestroy();}
}
