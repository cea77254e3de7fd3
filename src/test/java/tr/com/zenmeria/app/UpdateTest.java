/*
 * Drives the in-app update through the installUpdate JS call against the loopback server that the
 * ServedFolder rule starts and points zenmeria.origin at. serveApk builds a minimal APK with aapt
 * at indir/app.apk in the served folder, and states() pumps the main looper while collecting
 * onUpdate payloads until one reports installing, permission or an error. The shadow application
 * then shows which activity was started.
 */
package tr.com.zenmeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The in-app update, as JS starts it, with the server stand-in serving /indir/app.apk. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  @Rule public ServedFolder dir = new ServedFolder();
  private final Application app = RuntimeEnvironment.getApplication();

  /** Builds an APK of the package at the version code with aapt, where the server serves it. */
  private void serveApk(String pkg, int versionCode) throws Exception {
    File manifest = new File(dir.newFolder(), "AndroidManifest.xml");
    Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
        + " package=\"" + pkg + "\" android:versionCode=\"" + versionCode + "\" />");
    // This path under the root is what the server serves as /indir/app.apk.
    File apk = new File(dir.getRoot(), "indir/app.apk");
    apk.getParentFile().mkdirs();
    // Needs aapt on the PATH and the framework resources at that path; a non-zero exit fails the
    // test.
    Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
    assertEquals(0, p.waitFor());
  }

  /** The onUpdate states that JS gets, up to the first that ends the flow. */
  private static List<String> states(MainActivity a) {
    List<String> seen = new ArrayList<>();
    String last = Host.lastJs(a);
    ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
    long end = System.currentTimeMillis() + 10_000;
    // Runs one main-looper task per pass and stops at the first payload matching installing,
    // permission or error, or throws with the list so far after 10 seconds.
    while (seen.isEmpty() || !seen.get(seen.size() - 1).matches(".*(installing|permission|error).*")) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + seen);
      if (!main.isIdle()) main.runOneTask();
      if (Host.lastJs(a) != last) {
        last = Host.lastJs(a);
        // Keeps the quoted argument of a trailing onUpdate("...") and unescapes its quotes, so
        // onUpdate("{\"state\":\"permission\",\"pct\":100}") gives
        // {"state":"permission","pct":100}.
        if (last.contains("onUpdate(")) seen.add(last.replaceAll(".*onUpdate\\(\"(.*)\"\\)$", "$1").replace("\\\"", "\""));
      }
    }
    return seen;
  }

  private void assertInstallerStarted() {
    Intent i = Shadows.shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("content://tr.com.zenmeria.app.fileprovider/updates/zenmeria-2.apk", i.getDataString());
    assertEquals("application/vnd.android.package-archive", i.getType());
    assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void installUpdateAsksForThePermissionThenDownloadsVerifiesAndStartsTheInstaller() throws Exception {
    serveApk("tr.com.zenmeria.app", 2);
    // Without install permission the flow should end at the permission state and open the
    // unknown-sources settings screen.
    Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    ActivityController<MainActivity> c = Host.launch();
    Host.js(c.get(), "installUpdate", 2);
    List<String> s = states(c.get());
    assertEquals("{\"state\":\"permission\",\"pct\":100}", s.get(s.size() - 1));
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Shadows.shadowOf(app).getNextStartedActivity().getAction());

    // Once permission is granted and the updater has stopped, a pause and resume is expected to
    // start the installer.
    Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    Host.await(() -> !SzUpdater.isRunning());
    c.pause().resume();
    assertInstallerStarted();

    Host.js(c.get(), "installUpdate", 2);
    s = states(c.get());
    // A fresh run goes from 0 to 100 percent, then to installing.
    assertEquals("{\"state\":\"progress\",\"pct\":0}", s.get(0));
    assertEquals("{\"state\":\"progress\",\"pct\":100}", s.get(s.size() - 2));
    assertEquals("{\"state\":\"installing\",\"pct\":100}", s.get(s.size() - 1));
    assertInstallerStarted();
  }

  @Test
  public void wrongPackageOldVersionAndMissingFileAreRefused() throws Exception {
    Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    MainActivity a = Host.launch().get();
    // Version 1 is turned down at once, checked without pumping the looper.
    Host.js(a, "installUpdate", 1);
    assertTrue(Host.lastJs(a).contains("Zaten en güncel sürümü kullanıyorsun."));

    Host.js(a, "installUpdate", 2);
    List<String> s = states(a);
    // Nothing is served yet, so the flow ends in an error.
    assertTrue(s.get(s.size() - 1).contains("Güncelleme dosyası bulunamadı."));

    serveApk("tr.com.zenmeria.other", 2);
    Host.js(a, "installUpdate", 2);
    s = states(a);
    assertTrue(s.get(s.size() - 1).contains("İndirilen dosya Zenmeria'e ait değil."));
    // A foreign package is rejected and no file is left in the updates cache folder.
    assertEquals(0, new File(a.getCacheDir(), "updates").list().length);
  }
}
