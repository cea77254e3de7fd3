/*
 * Feeds pushes to SzMessagingService through Host.push, as FCM would, and checks the notifications
 * that result: DM conversations with history, avatars and reply or read buttons, incoming calls,
 * and social pushes. Buttons are pressed by sending their PendingIntents. The ServedFolder rule's
 * server records the posts that replies, acks and declines make, together with their cookies.
 */
package tr.com.zenmeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import tr.com.zenmeria.stubs.AppServer;

/** Pushes as FCM hands them to the app's messaging service, and the notifications' buttons. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  @Rule public ServedFolder dir = new ServedFolder();
  private final Context app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);

  /**
   * The active notification with this id, or null once it is cancelled.
   */
  private Notification shown(int id) {
    for (StatusBarNotification s : nm.getActiveNotifications()) if (s.getId() == id) return s.getNotification();
    return null;
  }

  /**
   * The messages of the MessagingStyle that the conversation's notification holds, oldest first.
   */
  private List<NotificationCompat.MessagingStyle.Message> messages(int cid) {
    return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown(SzNotify.dmId(cid)))
        .getMessages();
  }

  private String lastLine(int cid) {
    List<NotificationCompat.MessagingStyle.Message> m = messages(cid);
    return m.get(m.size() - 1).getText().toString();
  }

  /**
   * Finds the action by its title and sends its PendingIntent with a fill-in intent. For a reply,
   * the text goes in under SzNotify.KEY_REPLY through RemoteInput, as a typed reply would. Fails
   * when no action has that title.
   */
  private void press(Notification n, String title, String reply) throws Exception {
    for (int i = 0; i < NotificationCompat.getActionCount(n); i++) {
      NotificationCompat.Action a = NotificationCompat.getAction(n, i);
      if (!title.equals(a.getTitle().toString())) continue;
      Intent fill = new Intent();
      if (reply != null) {
        Bundle results = new Bundle();
        results.putCharSequence(SzNotify.KEY_REPLY, reply);
        RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, results);
      }
      a.getActionIntent().send(app, 0, fill);
      return;
    }
    throw new AssertionError("no action " + title);
  }

  /**
   * The answer or decline PendingIntent that the call notification keeps in its extras under the
   * given key.
   */
  private PendingIntent callButton(int id, String extra) {
    return shown(id).extras.getParcelable(extra, PendingIntent.class);
  }

  /**
   * The intent a PendingIntent would deliver, as Robolectric keeps it, so its extras and data can
   * be read without sending it.
   */
  private Intent saved(PendingIntent pi) {
    return Shadows.shadowOf(pi).getSavedIntent();
  }

  @Test
  public void dmPushShowsConversationWithHistoryActionsAndShortcut() {
    Host.push("kind", "dm", "cid", "7", "sender", "Ayşe", "body", "Selam");
    Host.push("kind", "dm", "cid", "7", "sender", "Ayşe", "body", "Nasılsın?");
    Notification n = shown(SzNotify.dmId(7));
    assertEquals(SzNotify.CH_MESSAGES, n.getChannelId());
    assertEquals("c7", n.getShortcutId());
    assertEquals(2, messages(7).size());
    assertEquals("Selam", messages(7).get(0).getText().toString());
    assertEquals("Ayşe", messages(7).get(0).getPerson().getName().toString());
    assertEquals("Yanıtla", NotificationCompat.getAction(n, 0).getTitle().toString());
    assertEquals(1, NotificationCompat.getAction(n, 0).getRemoteInputs().length);
    assertEquals("Okundu", NotificationCompat.getAction(n, 1).getTitle().toString());

    // Ten messages in all: Selam, Nasılsın? and m0 to m7. The history keeps the last seven, so m1
    // comes first.
    for (int i = 0; i < 8; i++) Host.push("kind", "dm", "cid", "7", "body", "m" + i);
    assertEquals(7, messages(7).size());
    assertEquals("m1", messages(7).get(0).getText().toString());

    nm.cancelAll();
    // A non-numeric cid gives a plain notification instead of a conversation; cancelAll first
    // makes it the only active one.
    Host.push("kind", "dm", "cid", "x", "title", "Sistem", "body", "Düz");
    StatusBarNotification plain = nm.getActiveNotifications()[0];
    assertTrue("a plain notification, not a conversation", plain.getId() >= 300000);
    assertEquals(SzNotify.CH_MESSAGES, plain.getNotification().getChannelId());
  }

  @Test
  public void replyIsPostedToTheServerAndShownOrWarnedWhenThePostFails() throws Exception {
    // The cookie set for the server's origin is expected to travel with the reply's post, as the
    // recorded Post shows.
    CookieManager.getInstance().setCookie(dir.server.origin(), "sid=abc");
    Host.push("kind", "dm", "cid", "5", "sender", "Can", "body", "Geliyor musun?");
    press(shown(SzNotify.dmId(5)), "Yanıtla", "Geliyorum");
    Host.await(() -> "Geliyorum".equals(lastLine(5)));
    assertEquals(new AppServer.Post("/api/messages/5", "{\"body\":\"Geliyorum\"}", "sid=abc"), dir.server.posts.get(0));
    assertEquals("Sen", messages(5).get(1).getPerson().getName().toString());
    // Five characters repeated 500 times make 2500, with a quote and a newline that must be
    // escaped. The notification shows the whole reply, while the posted body keeps only the first
    // 2000 characters.
    String longReply = "a\"b\nc".repeat(500);
    press(shown(SzNotify.dmId(5)), "Yanıtla", longReply);
    Host.await(() -> longReply.equals(lastLine(5)));
    assertEquals(longReply.substring(0, 2000), new JSONObject(dir.server.posts.get(1).body()).getString("body"));

    // A path under /yok makes the post fail, and then a closed server gives no answer at all. Each
    // shows the warning line, and neither adds to the recorded posts, which stay at two.
    System.setProperty("zenmeria.origin", dir.server.origin() + "/yok");
    press(shown(SzNotify.dmId(5)), "Yanıtla", "Tamam");
    Host.await(() -> "⚠ Gönderilemedi: Tamam".equals(lastLine(5)));
    dir.server.close();
    System.setProperty("zenmeria.origin", dir.server.origin());
    press(shown(SzNotify.dmId(5)), "Yanıtla", "Yine");
    Host.await(() -> "⚠ Gönderilemedi: Yine".equals(lastLine(5)));
    assertEquals(2, dir.server.posts.size());
  }

  @Test
  public void dmAvatarServedByTheServerBecomesARoundLargeIcon() throws Exception {
    // A non-square image, to check that the sender's icon still comes out square at 192 by 192.
    ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(dir.getRoot(), "a.png"));
    Host.push("kind", "dm", "cid", "3", "sender", "Ece", "body", "Hey", "avatar", "/a.png");
    assertNotNull(shown(SzNotify.dmId(3)).getLargeIcon());
    // The framework scales the large icon down to its own size; the sender's icon keeps the bitmap.
    BitmapDrawable icon = (BitmapDrawable) messages(3).get(0).getPerson().getIcon().loadDrawable(app);
    assertEquals(192, icon.getBitmap().getWidth());
    assertEquals(192, icon.getBitmap().getHeight());

    // An avatar path with no file behind it leaves the notification without a large icon, but the
    // notification is still shown.
    Host.push("kind", "dm", "cid", "4", "sender", "Efe", "body", "Hey", "avatar", "/yok.png");
    assertNull(shown(SzNotify.dmId(4)).getLargeIcon());
  }

  @Test
  public void readAcksAndClearsDismissForgetsHistory() throws Exception {
    Host.push("kind", "dm", "cid", "9", "sender", "Deniz", "body", "Bak");
    // Okundu takes no text, so no RemoteInput result is added.
    press(shown(SzNotify.dmId(9)), "Okundu", null);
    Host.await(() -> dir.server.posts.size() == 1);
    assertEquals("/api/messages/9/ack", dir.server.posts.get(0).path());
    assertNull(shown(SzNotify.dmId(9)));
    assertFalse(app.getSharedPreferences("sz_dm_hist", 0).contains("c9"));

    Host.push("kind", "dm", "cid", "9", "body", "Yeni");
    // deleteIntent is what the system sends when the user dismisses the notification, and it drops
    // the history too.
    shown(SzNotify.dmId(9)).deleteIntent.send(app, 0, null);
    Host.await(() -> !app.getSharedPreferences("sz_dm_hist", 0).contains("c9"));
  }

  @Test
  public void callRingsInTheBackgroundAndEndsOnCallEndDeclineOrAnswer() throws Exception {
    // Calls ring only while the app is in the background, so the activity is paused and stopped
    // first.
    Host.launch().pause().stop(); // the app is in the background
    Host.push("kind", "call", "call_id", "42", "sender", "Ali");
    Notification n = shown(SzNotify.callId(42));
    assertEquals(SzNotify.CH_CALLS, n.getChannelId());
    assertEquals(Notification.CATEGORY_CALL, n.category);
    assertTrue(saved(n.fullScreenIntent).getBooleanExtra(SzNotify.EXTRA_CALL, false));
    Host.push("kind", "call_end", "call_id", "42");
    assertNull(shown(SzNotify.callId(42)));

    Host.push("kind", "call", "call_id", "43", "call_kind", "voice");
    // Declining a voice call posts to the call's end path and cancels its notification.
    callButton(SzNotify.callId(43), Notification.EXTRA_DECLINE_INTENT).send();
    Host.await(() -> dir.server.posts.size() == 1);
    assertEquals("/api/calls/43/end", dir.server.posts.get(0).path());
    assertNull(shown(SzNotify.callId(43)));

    Host.push("kind", "call", "call_id", "44");
    // Starts a new activity from the answer button's intent, as the system would. That alone
    // cancels the notification and lets the activity show over the lock screen until it stops.
    ActivityController<MainActivity> answered = Host.start(saved(callButton(SzNotify.callId(44), Notification.EXTRA_ANSWER_INTENT)));
    assertNull(shown(SzNotify.callId(44)));
    assertTrue("the call shows over the lock screen", Shadows.shadowOf(answered.get()).getShowWhenLocked());
    answered.pause().stop();
    assertFalse("later use needs the device unlocked", Shadows.shadowOf(answered.get()).getShowWhenLocked());
    answered.restart().resume();
    // The same kind of call push as before, now with the activity resumed, rings with no
    // notification.
    Host.push("kind", "call", "call_id", "45");
    assertNull("the app is in front", shown(SzNotify.callId(45)));
  }

  @Test
  public void socialPushLandsOnItsChannelWithDeepLinkAndTagReplaces() {
    Host.push("kind", "like", "tag", "post5", "title", "Beğeni", "body", "Ayşe beğendi", "url", "/p/5");
    // Same tag with new text: the second push replaces the first instead of adding another.
    Host.push("kind", "like", "tag", "post5", "title", "Beğeni", "body", "Ayşe ve Can beğendi", "url", "/p/5");
    assertEquals(1, nm.getActiveNotifications().length);
    Notification n = nm.getActiveNotifications()[0].getNotification();
    assertEquals(SzNotify.CH_LIKES, n.getChannelId());
    assertEquals("Ayşe ve Can beğendi", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The deep link travels as the path query parameter of the content intent's data.
    assertEquals("/p/5", saved(n.contentIntent).getData().getQueryParameter("path"));
  }
}
