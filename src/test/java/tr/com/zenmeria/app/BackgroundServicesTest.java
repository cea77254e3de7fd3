/*
 * Drives the media and upload foreground services through SzNative and plays the system's part in
 * starting them, since Robolectric only records startService requests. Each test reads the
 * service's foreground notification and then checks that the service stops itself.
 */
package tr.com.zenmeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowService;

/** The media and upload services, as JS drives them through SzNative. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** The system's part: creates and starts the service that the app asked for. */
  private <T extends Service> T started(Class<T> type) {
    // Takes the oldest recorded start request, fails if it names another class, then runs onCreate
    // and onStartCommand with flags 0 and start id 1.
    Intent intent = Shadows.shadowOf(app).getNextStartedService();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
  }

  @Test
  public void mediaStateRunsTheForegroundMediaServiceWhoseButtonsReachJs() throws Exception {
    MainActivity a = Host.launch().get();
    Host.js(a, "mediaState", "Song", "Artist", true);
    ShadowService service = Shadows.shadowOf(started(SzAudioService.class));
    Notification n = service.getLastForegroundNotification();
    assertEquals("Song", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Duraklat", n.actions[0].title.toString());

    // Sending the first action's PendingIntent is the user pressing that button, which is expected
    // to reach JS as mediaCommand("pause").
    n.actions[0].actionIntent.send();
    Host.await(() -> Host.lastJs(a).endsWith("mediaCommand(\"pause\")"));

    Host.js(a, "mediaStop");
    Host.await(service::isStoppedBySelf);
    assertTrue(service.isForegroundStopped());
    assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
  }

  @Test
  public void uploadStateShowsTheCountAndStopsAfterTheGraceTimeAtZero() {
    MainActivity a = Host.launch().get();
    Host.js(a, "uploadState", 3, "x");
    ShadowService service = Shadows.shadowOf(started(SzUploadService.class));
    assertEquals("3 dosya yükleniyor",
        service.getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

    Host.js(a, "uploadState", 0, "");
    // The service is still up 19 s after the count drops to 0 and has stopped itself by 20 s,
    // which brackets the grace time.
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
    assertFalse(service.isStoppedBySelf());
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(service.isStoppedBySelf());
    // A zero count starts no further service command.
    assertNull(Shadows.shadowOf(app).getNextStartedService());
  }
}
