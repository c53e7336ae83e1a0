/*
 * Tests the update flow under Robolectric against a local ReleaseServer. check publishes an APK,
 * calls the bridge's update() and confirms the first dialog. download also stubs the package
 * manager's archive info for the cache's update.apk and confirms the offer. click waits across the
 * background network work until the next dialog or activity appears. Each test stops any earlier
 * server before starting another, because @After stops only the one in the field.
 */
package media.path.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import releases.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /**
   * Published as versionCode 7, this file is offered as version 1.7 and must be installable as an
   * update.
   */
  static final File RELEASE = new File("target/release-7.apk");
  static final String CHECK_FAILED = "تعذر فحص التحديث. راجع الإنترنت وحاول ثانية.";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * JUnit makes a new test instance per test, so each test gets a fresh activity.
   */
  MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  ReleaseServer server;

  @After public void stop() { server.stop(); }

  // Clicks a button of the latest dialog and waits, idling the main looper, for the next dialog
  // after the download's note, or a started activity.
  AlertDialog click(int button) throws Exception {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(button).performClick();
    // The wait gives up after 500 rounds of 10 ms, about 5 s. It keeps waiting while the clicked
    // dialog is still the latest or the latest one shows the download-in-progress note, and no
    // activity has been started. The sleep gives the check or download thread time to post its
    // result.
    for (int i = 0; i < 500 && (ShadowAlertDialog.getLatestAlertDialog() == dialog || message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("جاري تنزيل")) && shadowOf(activity).peekNextStartedActivity() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  AlertDialog check(File apk, int versionCode) throws Exception {
    // The version name is derived from the code, so 7 gives "1.7".
    server = ReleaseServer.start(apk, versionCode, "1." + versionCode);
    MainActivityTest.bridge(activity).update();
    return click(AlertDialog.BUTTON_POSITIVE);
  }

  // Checks and downloads apk, standing in for the platform's reading of the download's signatures.
  AlertDialog download(File apk) throws Exception {
    PackageManager pm = activity.getPackageManager();
    // The file must land at cacheDir/update.apk; here it reports the package info of apk, read
    // from the real file.
    shadowOf(pm).setPackageArchiveInfo(new File(activity.getCacheDir(), "update.apk").getPath(), pm.getPackageArchiveInfo(apk.getPath(), 0));
    check(apk, 7);
    return click(AlertDialog.BUTTON_POSITIVE);
  }

  static String message(AlertDialog dialog) { return shadowOf(dialog).getMessage().toString(); }

  @Test public void checkSaysUpToDateOrOffersTheRelease() throws Exception {
    // Publishing versionCode 6 yields the up-to-date message naming 1.6. Publishing 7 yields a
    // dialog titled with 1.7.
    assertEquals("أنت على أحدث إصدار: 1.6", message(check(RELEASE, 6)));
    server.stop();
    assertEquals("إصدار 1.7", shadowOf(check(RELEASE, 7)).getTitle().toString());
  }

  @Test public void downloadIsVerifiedThenInstallAsksForPermission() throws Exception {
    // Without install permission, the dialog after a verified download asks for it. Its positive
    // button opens the unknown-sources settings screen for this package.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    AlertDialog permission = download(RELEASE);
    assertArrayEquals(Files.readAllBytes(RELEASE.toPath()), Files.readAllBytes(new File(activity.getCacheDir(), "update.apk").toPath()));
    assertEquals("اسمح بالتثبيت من PATH WORLD ثم اضغط التحديث مرة أخرى.", message(permission));
    click(AlertDialog.BUTTON_POSITIVE);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:media.path.games", settings.getDataString());
  }

  @Test public void installWithPermissionViewsTheVerifiedApk() throws Exception {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    download(RELEASE);
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The install intent's data URI must read back, through the content resolver, the same bytes
    // as the published release.
    assertArrayEquals(Files.readAllBytes(RELEASE.toPath()), activity.getContentResolver().openInputStream(install.getData()).readAllBytes());
  }

  @Test public void checkFailsOnAnInvalidManifestOrAStoppedServer() throws Exception {
    File small = tmp.newFile("small.apk");
    // A 999-byte file of zeros published as versionCode 7 must fail the check with the same
    // message as an unreachable server.
    Files.write(small.toPath(), new byte[999]);
    assertEquals(CHECK_FAILED, message(check(small, 7)));
    server.stop();
    server = ReleaseServer.start(RELEASE, 7, "1.7");
    // Starting then stopping leaves releases.port pointing at a closed port, so the check's
    // connection fails.
    server.stop();
    MainActivityTest.bridge(activity).update();
    assertEquals(CHECK_FAILED, message(click(AlertDialog.BUTTON_POSITIVE)));
  }

  @Test public void downloadThatIsNoApkOrNotNewerIsDeleted() throws Exception {
    File noApk = tmp.newFile("noapk.apk");
    // 2000 zero bytes that are no APK.
    Files.write(noApk.toPath(), new byte[2000]);
    // The installed build's own APK (versionCode 6), published as versionCode 7.
    for (File apk : new File[] {noApk, new File("target/app.apk")}) {
      // Both a non-APK and an APK that is not newer must end with the same failure message, and
      // update.apk must be removed.
      assertEquals("فشل تنزيل أو تحقق التحديث. لم يتم تثبيت أي ملف.", message(download(apk)));
      assertFalse(new File(activity.getCacheDir(), "update.apk").exists());
      server.stop();
    }
  }
}
