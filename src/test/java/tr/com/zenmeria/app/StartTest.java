package tr.com.zenmeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void startLoadsTheWebAppWithSzNativeChannelsAndSecureFlagFromThePreference() {
    MainActivity activity = Host.launch().get();
    WebView webView = activity.getBridge().getWebView();
    assertEquals("https://localhost", Shadows.shadowOf(webView).getLastLoadedUrl());
    assertNotNull(Shadows.shadowOf(webView).getJavascriptInterface("SzNative"));
    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    assertNotNull(nm.getNotificationChannel(SzNotify.CH_MESSAGES));
    assertNotNull(nm.getNotificationChannel(SzNotify.CH_CALLS));
    // With no lock preference written, the secure flag is off.
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

    Context app = RuntimeEnvironment.getApplication();
    // commit() writes synchronously, so the lock is stored before the second launch reads it.
    app.getSharedPreferences("sz_prefs", Context.MODE_PRIVATE).edit().putBoolean("lock", true).commit();
    MainActivity locked = Host.launch().get();
    assertTrue((locked.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
  }

  @Test
  public void capabilitiesAreOffered() {
    MainActivity activity = Host.launch().get();
    // Both capability calls should answer true.
    assertEquals(true, Host.js(activity, "canSelfUpdate"));
    assertEquals(true, Host.js(activity, "richPush"));
  }
}
