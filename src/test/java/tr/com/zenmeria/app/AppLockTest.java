/*
 * Tests the app lock through MainActivity's SzNative calls. Turning the lock on counts only after
 * a successful biometric prompt, and a locked app hides its WebView until the user authenticates,
 * which is needed again after more than 30 s in the background. Robolectric's biometric prompt
 * shadow plays the user, and the window's FLAG_SECURE and the WebView's visibility show the lock's
 * effects.
 */
package tr.com.zenmeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
  private final Context app = RuntimeEnvironment.getApplication();

  /**
   * Runs before each test so KeyguardManager reports a secured device; with it set, the first test
   * expects lockAvailable to be true.
   */
  @Before
  public void secureDevice() {
    Shadows.shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
  }

  private static boolean secure(MainActivity a) {
    return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
  }

  private static boolean covered(MainActivity a) {
    return a.getBridge().getWebView().getVisibility() != View.VISIBLE;
  }

  /**
   * Waits for a prompt to appear, succeeds or cancels it, then waits until it is gone, so the next
   * prompt a test waits for is a new one.
   */
  private static void answer(boolean ok) {
    Host.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
    if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "iptal");
    Host.await(() -> ShadowBiometricPrompt.getCurrentPrompt() == null);
  }

  /** The app stays in the background for ms, counted from its onStop. */
  private static void away(ActivityController<MainActivity> c, long ms) {
    c.pause();
    // Read before stop so the time away counts from onStop; the advance lands the clock at
    // stoppedAt + ms whatever stop itself took, e.g. stoppedAt 5000 with ms 30000 ends at 35000.
    long stoppedAt = SystemClock.elapsedRealtime();
    c.stop();
    ShadowSystemClock.advanceBy(stoppedAt + ms - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS);
    c.restart().resume();
  }

  @Test
  public void setLockSwitchesOnlyAfterASuccessfulPrompt() {
    MainActivity a = Host.launch().get();
    assertEquals(true, Host.js(a, "lockAvailable"));
    Host.js(a, "setLock", true);
    answer(false);
    assertTrue(Host.lastJs(a).endsWith("_cb(\"lock:fail\")"));
    assertEquals(false, Host.js(a, "lockEnabled"));
    assertFalse(secure(a));

    Host.js(a, "setLock", true);
    answer(true);
    assertTrue(Host.lastJs(a).endsWith("_cb(\"lock:on\")"));
    assertEquals(true, Host.js(a, "lockEnabled"));
    assertTrue(secure(a));
  }

  @Test
  public void lockedStartStaysCoveredUntilAuthenticatedAndRelocksAfterMoreThan30s() {
    // commit writes synchronously, so the activity created next already reads the lock as on.
    app.getSharedPreferences("sz_prefs", Context.MODE_PRIVATE).edit().putBoolean("lock", true).commit();
    ActivityController<MainActivity> c = Host.launch();
    assertTrue(covered(c.get()));
    answer(false);
    assertTrue(covered(c.get()));
    // After the cancelled prompt the user retries with the button labelled "Kilidi aç", and
    // answer(true) answers the new prompt it raises.
    ArrayList<View> unlock = new ArrayList<>();
    c.get().getWindow().getDecorView().findViewsWithText(unlock, "Kilidi aç", View.FIND_VIEWS_WITH_TEXT);
    unlock.get(0).performClick();
    answer(true);
    assertFalse(covered(c.get()));

    away(c, 30_000);
    assertFalse("exactly 30 s does not relock", covered(c.get()));
    away(c, 30_001);
    assertTrue(covered(c.get()));
    answer(true);
    assertFalse(covered(c.get()));
  }
}
