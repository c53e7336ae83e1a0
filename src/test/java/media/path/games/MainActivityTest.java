/*
 * Drives MainActivity under Robolectric and checks what it did through shadows: the WebView's last
 * loaded URL, its last evaluated JavaScript, its registered clients, the latest AlertDialog and
 * the next started Intent. start builds and sets up the activity and keeps its controller, so a
 * test can send new intents to the same instance. Page responses come from Start.serve, which
 * calls the app's own WebViewClient. Page-side calls go through the object registered as
 * "PathAndroid".
 */
package media.path.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceResponse;
import android.widget.EditText;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String ROOT = "https://appassets.androidplatform.net/";
  /**
   * Room is 32 hex characters (16 × 2), join is 48 (16 × 3), and the game is arlo;
   * opensInvitesAtStartAndWhileRunning shows that swapping arlo for A stops the link from loading.
   */
  static final String INVITE = "#room=" + "0123456789abcdef".repeat(2) + "&join=" + "0123456789abcdef".repeat(3) + "&game=arlo";

  /**
   * Holds the latest controller so opensInvitesAtStartAndWhileRunning can call newIntent on the
   * running activity.
   */
  ActivityController<MainActivity> controller;

  MainActivity start(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    return controller.get();
  }

  MainActivity launch() { return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

  static Intent view(String link) { return new Intent(Intent.ACTION_VIEW, Uri.parse(link)); }

  /**
   * Gives tests the same object that page JavaScript calls as PathAndroid.
   */
  static MainActivity.Bridge bridge(MainActivity activity) { return (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("PathAndroid"); }

  static String body(WebResourceResponse response) throws Exception { return new String(response.getData().readAllBytes(), "UTF-8"); }

  static void click(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    // Runs whatever the click queued on the main looper, so its result is visible before the next
    // assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void startsOnTheAssetPage() throws Exception {
    MainActivity activity = launch();
    assertEquals(ROOT, shadowOf(activity.web).getLastLoadedUrl());
    WebResourceResponse page = Start.serve(activity, ROOT);
    assertEquals("text/html", page.getMimeType());
    assertTrue(body(page).contains("<title>PATH WORLD</title>"));
  }

  /**
   * The root URL and index.html must give the same page. A null response means the WebView fetches
   * the URL itself. A missing asset, plain http and any other host get an empty text/plain body.
   * Navigation stays in the WebView only for the asset host.
   */
  @Test public void servesOnlyTheAssetHost() throws Exception {
    MainActivity activity = launch();
    assertEquals(body(Start.serve(activity, ROOT)), body(Start.serve(activity, ROOT + "index.html")));
    assertNull(Start.serve(activity, "https://online-host.example/room"));
    for (String url : new String[] {ROOT + "missing.js", "http://online-host.example/", "https://elsewhere.example/"}) {
      WebResourceResponse empty = Start.serve(activity, url);
      assertEquals("text/plain", empty.getMimeType());
      assertEquals("", body(empty));
    }
    assertFalse(shadowOf(activity.web).getWebViewClient().shouldOverrideUrlLoading(activity.web, Start.request(ROOT + "index.html")));
    assertTrue(shadowOf(activity.web).getWebViewClient().shouldOverrideUrlLoading(activity.web, Start.request("https://elsewhere.example/")));
  }

  /**
   * The http invite must start nothing; only the https one opens a chooser wrapping a send intent.
   */
  @Test public void inviteSharesHttpsLinksOnly() {
    MainActivity activity = launch();
    bridge(activity).invite("http://online-host.example/" + INVITE);
    assertNull(shadowOf(activity).getNextStartedActivity());
    bridge(activity).invite("https://online-host.example/" + INVITE);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // endsWith lets the shared text carry words before the link.
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://online-host.example/" + INVITE));
  }

  @Test public void shareHandsOnTheInstalledApk() throws Exception {
    MainActivity activity = launch();
    bridge(activity).share();
    Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    Uri apk = send.getParcelableExtra(Intent.EXTRA_STREAM);
    byte[] installed = Files.readAllBytes(Paths.get(activity.getApplicationInfo().sourceDir));
    // Reading through the content resolver checks that the shared URI resolves to exactly the
    // installed APK's bytes.
    assertArrayEquals(installed, activity.getContentResolver().openInputStream(apk).readAllBytes());
    try {
      activity.getContentResolver().openInputStream(Uri.parse("content://media.path.games.apk/other.apk"));
      throw new AssertionError("an unknown name was served");
    } catch (FileNotFoundException expected) {
    }
  }

  @Test public void opensInvitesAtStartAndWhileRunning() {
    assertEquals(ROOT + INVITE, shadowOf(start(view("pathworld://join" + INVITE)).web).getLastLoadedUrl());
    MainActivity activity = start(view("pathworld://join" + INVITE.replace("game=arlo", "game=A")));
    assertEquals(ROOT, shadowOf(activity.web).getLastLoadedUrl());
    controller.newIntent(view("pathworld://join" + INVITE));
    assertEquals(ROOT + INVITE, shadowOf(activity.web).getLastLoadedUrl());
    controller.newIntent(view("pathworld://other" + INVITE.replace("arlo", "path")));
    assertEquals(ROOT + INVITE, shadowOf(activity.web).getLastLoadedUrl());
  }

  @Test public void promptGivesTheEditedTextOrCancels() {
    MainActivity activity = launch();
    String[] answer = new String[1];
    // The callback copies the confirmed string into answer[0], so the test can read what the
    // dialog returned.
    JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
    assertTrue(shadowOf(activity.web).getWebChromeClient().onJsPrompt(activity.web, ROOT, "Game", "arlo", result));
    EditText edit = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    assertEquals("arlo", edit.getText().toString());
    edit.setText("zed");
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals("zed", answer[0]);

    // The negative button must cancel the result, not confirm it with some text.
    JsPromptResult cancelled = new JsPromptResult(r -> answer[0] = "settled");
    shadowOf(activity.web).getWebChromeClient().onJsPrompt(activity.web, ROOT, "Game", "arlo", cancelled);
    click(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(shadowOf(cancelled).wasCancelled());
  }

  /**
   * A full down/up back press asks the page first. A "true" reply means the page handled it and no
   * dialog appears. A "false" reply shows a close dialog, and only its positive button finishes
   * the activity.
   */
  @Test public void backAsksThePageThenWhetherToClose() {
    MainActivity activity = launch();
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals("window.PATH_BACK?window.PATH_BACK():false", shadowOf(activity.web).getLastEvaluatedJavascript());
    shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertFalse(activity.isFinishing());
    click(AlertDialog.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }
}
