/*
 * Tests that SzNative opens the app's notification settings, and that clearNotifications removes
 * message notifications and their history while it keeps the ringing call and the notifications
 * with ids 410 and 420. cancelCalls then removes the call as well.
 */
package tr.com.zenmeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

  /**
   * Collects the active notification ids in a TreeSet so they compare with Set.of regardless of
   * order.
   */
  private static Set<Integer> ids(NotificationManager nm) {
    Set<Integer> ids = new TreeSet<>();
    for (StatusBarNotification s : nm.getActiveNotifications()) ids.add(s.getId());
    return ids;
  }

  @Test
  public void settingsOpenAndClearingKeepsCallsAnd410And420UntilCallsAreCancelled() {
    ActivityController<MainActivity> c = Host.launch();
    MainActivity a = c.get();
    assertEquals(true, Host.js(a, "notificationsEnabled"));
    Host.js(a, "openNotificationSettings");
    Intent settings = Shadows.shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(a.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

    c.pause(); // the app is in the background, so calls ring
    Host.push("kind", "dm", "cid", "1", "body", "selam");
    Host.push("kind", "call", "call_id", "2");
    NotificationManager nm = a.getSystemService(NotificationManager.class);
    // One plain notification posted directly under ids 410 and 420, so the clear can be seen to
    // spare them.
    Notification service = new Notification.Builder(a, SzNotify.CH_MEDIA).setSmallIcon(R.drawable.ic_stat_zenmeria).build();
    nm.notify(410, service);
    nm.notify(420, service);

    Host.js(a, "clearNotifications");
    assertEquals(Set.of(410, 420, SzNotify.callId(2)), ids(nm));
    // The DM's history entry, keyed "c" plus the conversation id, is gone along with its
    // notification.
    assertFalse(a.getSharedPreferences("sz_dm_hist", 0).contains("c1"));
    Host.js(a, "cancelCalls");
    assertEquals(Set.of(410, 420), ids(nm));
  }
}
