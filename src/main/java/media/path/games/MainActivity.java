/*
 * Hosts the game as a web page in a WebView that serves bundled assets under the
 * appassets.androidplatform.net host, lets HTTPS requests to ONLINE_HOST reach the network, and
 * answers every other host with an empty body. The page calls back into the activity through
 * Bridge to share an invite link, share the APK or start an update check. Invite deep links from
 * onCreate or onNewIntent are reduced by inviteFragment to a checked URL fragment appended to the
 * start page. Updating runs checkUpdate, then downloadUpdate on a worker thread, then
 * installUpdate back on the UI thread, reporting each outcome in a dialog.
 */
package media.path.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * The one remote host whose HTTPS requests shouldInterceptRequest hands to the network instead
   * of blanking.
   */
  static final String ONLINE_HOST = "online-host.example";
  /**
   * Root of the update manifest, and the prefix every download URL in that manifest must start
   * with.
   */
  static final String UPDATE_BASE = "https://releases.example";
  WebView web;

  // Methods exposed to the page's JavaScript as "PathAndroid".
  class Bridge {
    @JavascriptInterface
    public void invite(String link) {
      // Bridge methods run on a WebView background thread, so each one posts its work to the UI
      // thread before starting an activity; links that are not https are dropped silently.
      if (!link.startsWith("https://")) return;
      runOnUiThread(() -> {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "تعالى نلعب: " + link);
        startActivity(Intent.createChooser(intent, "دعوة صديق"));
      });
    }
    @JavascriptInterface
    public void share() {
      runOnUiThread(() -> {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/vnd.android.package-archive");
        // The URI points into a content provider under this app's authority, and the ClipData plus
        // read-grant flag let the chosen receiver open it.
        Uri apk = Uri.parse("content://media.path.games.apk/PATH-WORLD.apk");
        intent.putExtra(Intent.EXTRA_STREAM, apk);
        intent.setClipData(ClipData.newRawUri("PATH WORLD", apk));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TEXT, "PATH WORLD • ARLO. نسخة اختبار.");
        startActivity(Intent.createChooser(intent, "مشاركة PATH WORLD"));
      });
    }
    /**
     * The update check opens a dialog, which must happen on the UI thread.
     */
    @JavascriptInterface public void update() { runOnUiThread(() -> checkUpdate()); }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    web = new WebView(this);
    web.setBackgroundColor(0xff070b12);
    setContentView(web);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    web.getSettings().setAllowFileAccess(false);
    web.getSettings().setAllowContentAccess(false);
    web.addJavascriptInterface(new Bridge(), "PathAndroid");
    web.setWebChromeClient(new WebChromeClient() {
      // Returning true tells the WebView the answer arrives later through result; every exit (OK,
      // Cancel, dismissing the dialog) calls confirm or cancel so the page's prompt() call
      // returns.
      @Override public boolean onJsPrompt(WebView view, String url, String message, String promptDefault, JsPromptResult result) {
        EditText edit = new EditText(MainActivity.this);
        edit.setText(promptDefault);
        new AlertDialog.Builder(MainActivity.this)
          .setMessage(message)
          .setView(edit)
          .setPositiveButton("OK", (d, i) -> result.confirm(edit.getText().toString()))
          .setNegativeButton("Cancel", (d, i) -> result.cancel())
          .setOnCancelListener(d -> result.cancel())
          .show();
        return true;
      }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Order matters: the online host is checked first, and returning null lets the WebView
        // fetch it normally; any other non-asset host gets an empty response, so it is never
        // fetched.
        if (!ONLINE_HOST.isEmpty() && ONLINE_HOST.equals(uri.getHost()) && "https".equals(uri.getScheme())) return null;
        if (!"appassets.androidplatform.net".equals(uri.getHost())) return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        String path = uri.getPath();
        // The bare root maps to the start page, so "/" is read from assets as "web/index.html".
        if (path.equals("/")) path = "/index.html";
        if (path.contains("..")) return null;
        try {
          // MIME type comes only from the extension, for example "/game.glb" gives
          // model/gltf-binary and anything unlisted gives application/octet-stream.
          String mime = path.endsWith(".js") ? "application/javascript" : path.endsWith(".html") ? "text/html" : path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".glb") ? "model/gltf-binary" : "application/octet-stream";
          return new WebResourceResponse(mime, "UTF-8", getAssets().open("web" + path));
        } catch (Exception error) {
          // An asset that cannot be opened yields an empty body instead of an error page.
          return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels any navigation away from the asset host, so the page cannot leave
        // the bundled content.
        return !"appassets.androidplatform.net".equals(request.getUrl().getHost());
      }
    });
    // inviteFragment returns "" when there is no valid invite, so this loads the plain start page.
    web.loadUrl("https://appassets.androidplatform.net/" + inviteFragment(getIntent()));
  }

  String inviteFragment(Intent intent) {
    if (intent == null || intent.getData() == null) return "";
    Uri uri = intent.getData();
    if (!"pathworld".equals(uri.getScheme()) || !"join".equals(uri.getHost())) return "";
    String fragment = uri.getFragment();
    if (fragment == null || fragment.length() > 300) return "";
    Uri params = Uri.parse("https://local/?" + fragment);
    String room = params.getQueryParameter("room");
    String join = params.getQueryParameter("join");
    String game = params.getQueryParameter("game");
    return room != null && room.matches("[a-f0-9]{32}") && join != null && join.matches("[a-f0-9]{48}") && game != null && game.matches("[a-z0-9]{2,20}") ? "#room=" + room + "&join=" + join + "&game=" + game : "";
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent in step with the newest intent.
    setIntent(intent);
    String fragment = inviteFragment(intent);
    // A link without a valid invite leaves the current page as it is.
    if (!fragment.isEmpty()) web.loadUrl("https://appassets.androidplatform.net/" + fragment);
  }

  String versionLabel() {
    // Falls back to a fixed label if the package lookup throws.
    try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception error) { return "PATH WORLD"; }
  }

  int versionCode() {
    try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Exception error) { return 6; }
  }

  void checkUpdate() {
    new AlertDialog.Builder(this)
      .setTitle("PATH WORLD " + versionLabel())
      .setMessage("فحص أحدث إصدار؟ يحتاج اتصال إنترنت. التثبيت يطلب موافقتك.")
      .setPositiveButton("فحص", (dialog, which) -> new Thread(() -> {
        try {
          // The timestamp makes each manifest URL distinct so no cached copy is reused.
          HttpURLConnection conn = (HttpURLConnection) new URL(UPDATE_BASE + "/version.json?check=" + System.currentTimeMillis()).openConnection();
          // Redirects are not followed, so a 3xx reply fails the status check on the next line.
          conn.setConnectTimeout(15000); conn.setReadTimeout(20000); conn.setInstanceFollowRedirects(false);
          if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("manifest");
          // The manifest is capped at 64 KiB; a missing key makes getInt or getString throw into
          // the catch below.
          JSONObject manifest = new JSONObject(new String(readBytes(conn.getInputStream(), 65536), "UTF-8"));
          int code = manifest.getInt("versionCode");
          String url = manifest.getString("url");
          String sha = manifest.getString("sha256");
          String name = manifest.getString("versionName");
          long size = manifest.getLong("size");
          // Nothing is offered unless the manifest's code is above the installed one.
          if (code <= versionCode()) { runOnUiThread(() -> alert("أنت على أحدث إصدار: " + versionLabel())); return; }
          // The download must live under UPDATE_BASE, the hash must be 64 lowercase hex digits,
          // and the size must lie between 1000 and 26,000,000 bytes.
          if (!url.startsWith(UPDATE_BASE + "/") || !sha.matches("[0-9a-f]{64}") || size < 1000 || size > 26_000_000) throw new Exception("invalid manifest");
          // Size is shown in MiB, e.g. 10,485,760 bytes shows as 10.0.
          runOnUiThread(() -> new AlertDialog.Builder(this).setTitle("إصدار " + name).setMessage("تنزيل التحديث؟ " + (size / 1024.0 / 1024.0) + " MB").setPositiveButton("تنزيل", (d, w) -> downloadUpdate(url, sha, size)).setNegativeButton("إلغاء", null).show());
        } catch (Exception error) { runOnUiThread(() -> alert("تعذر فحص التحديث. راجع الإنترنت وحاول ثانية.")); }
      }).start())
      .setNegativeButton("إلغاء", null).show();
  }

  byte[] readBytes(InputStream input, int limit) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] tmp = new byte[8192]; int n;
    // The limit is checked before each write, so the total never passes it; the stream is closed
    // even when that throws.
    try { while ((n = input.read(tmp)) != -1) { if (out.size() + n > limit) throw new IOException("too large"); out.write(tmp, 0, n); } }
    finally { input.close(); }
    return out.toByteArray();
  }

  void alert(String message) {
    new AlertDialog.Builder(this).setTitle("PATH WORLD").setMessage(message).setPositiveButton("تمام", null).show();
  }

  void downloadUpdate(String url, String sha, long size) {
    alert("جاري تنزيل التحديث والتحقق منه. انتظر رسالة التثبيت.");
    new Thread(() -> {
      // One fixed cache file is overwritten by each download, and installUpdate opens it by that
      // same name.
      File apk = new File(getCacheDir(), "update.apk");
      try {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000); conn.setReadTimeout(30000); conn.setInstanceFollowRedirects(false);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream input = conn.getInputStream(); FileOutputStream output = new FileOutputStream(apk)) {
          byte[] tmp = new byte[32768]; int n;
          // The running total aborts as soon as more bytes arrive than the manifest declared; the
          // hash is built while writing, so the file is read once.
          while ((n = input.read(tmp)) != -1) { total += n; if (total > size) throw new IOException(); md.update(tmp, 0, n); output.write(tmp, 0, n); }
        }
        StringBuilder hex = new StringBuilder();
        // Masking with 255 keeps each byte unsigned, giving the lowercase two-digit hex form the
        // manifest hash was matched against.
        for (byte b : md.digest()) hex.append(String.format("%02x", b & 255));
        if (total != size || !hex.toString().equals(sha)) throw new IOException();
        // Only accept a newer build of this same package signed with the same certificates.
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        // The archive is null when the file cannot be parsed; the version is compared against the
        // installed package, not the manifest, and signature arrays must match element by element
        // in order.
        if (archive == null || !getPackageName().equals(archive.packageName) || archive.versionCode <= current.versionCode || !Arrays.equals(archive.signatures, current.signatures)) throw new IOException();
        runOnUiThread(this::installUpdate);
      } catch (Exception error) {
        // Any failure, including a hash or signature mismatch, removes the partial or rejected
        // file.
        apk.delete();
        runOnUiThread(() -> alert("فشل تنزيل أو تحقق التحديث. لم يتم تثبيت أي ملف."));
      }
    }).start();
  }

  void installUpdate() {
    // Without the user's permission to install packages, the settings page for this app is opened
    // and the user must tap update again; the downloaded file stays in the cache.
    if (!getPackageManager().canRequestPackageInstalls()) {
      new AlertDialog.Builder(this).setMessage("اسمح بالتثبيت من PATH WORLD ثم اضغط التحديث مرة أخرى.").setPositiveButton("فتح الإعدادات", (d, w) -> startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())))).setNegativeButton("إلغاء", null).show();
      return;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.parse("content://media.path.games.apk/update.apk"), "application/vnd.android.package-archive");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setClipData(ClipData.newRawUri("PATH WORLD", intent.getData()));
    startActivity(intent);
  }

  @Override public void onBackPressed() {
    // The result arrives as a JSON string, so only the literal "true" counts as handled by the
    // page, and an absent PATH_BACK evaluates to false; otherwise the user confirms before finish,
    // as the default back handling is never called.
    web.evaluateJavascript("window.PATH_BACK?window.PATH_BACK():false", value -> {
      if (!"true".equals(value)) new AlertDialog.Builder(this).setMessage("إغلاق PATH WORLD؟").setPositiveButton("نعم", (dialog, which) -> finish()).setNegativeButton("لا", null).show();
    });
  }
}
