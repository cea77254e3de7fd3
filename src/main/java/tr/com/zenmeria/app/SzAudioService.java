/*
 * Runs a foreground media-playback service that copies the app's playback state into a
 * MediaSessionCompat and a media-style notification. Button presses and session callbacks go back
 * to MainActivity.dispatchMedia. Callers use only the static update and stop, which reach a
 * running service through the instance field set in onCreate and cleared in onDestroy. Only a
 * playing state starts a new service. While playing, the notification is foreground and ongoing;
 * pausing detaches it so it stays but can be swiped away, and a swipe sends a stop command.
 */
package tr.com.zenmeria.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Arka plan oynatım hizmeti: medya bildirimi (oynat/duraklat, kapat) ve
 * sistem medya oturumu; denetimler MainActivity'ye iletilir.
 */
public class SzAudioService extends Service {
  /**
   * Also the base for the request codes of the three broadcast PendingIntents in build (411
   * toggle, 412 close, 413 delete), which keeps them distinct.
   */
  static final int NOTIF_ID = 410;
  /**
   * Written in onCreate and onDestroy. Because it is volatile, those writes are visible to update
   * and stop on any thread. Each of them reads it once into a local, so a concurrent clear cannot
   * null it partway through a call.
   */
  private static volatile SzAudioService instance;

  private MediaSessionCompat session;
  private String title = "Zenmeria";
  private String artist = "";
  private boolean playing = false;

  /** Oynatım durumunu günceller; hizmet yoksa ve oynatılıyorsa başlatır. */
  static void update(Context ctx, String t, String a, boolean p) {
    SzAudioService svc = instance;
    // A running service takes the new values in place; apply keeps the old title or artist when
    // the new one is missing.
    if (svc != null) {
      svc.apply(t, a, p);
      return;
    }
    if (!p) return; // duraklatılmış durum için hizmet başlatılmaz
    Intent i = new Intent(ctx, SzAudioService.class);
    i.putExtra("title", t);
    i.putExtra("artist", a);
    try {
      // Only title and artist are passed, because onStartCommand always sets playing to true. If
      // the start throws, the request is dropped and nothing records the playing state.
      ContextCompat.startForegroundService(ctx, i);
    } catch (Exception e) {
      /* sessizce yut */
    }
  }

  /** Hizmeti ve bildirimini kapatır. */
  static void stop() {
    SzAudioService svc = instance;
    if (svc != null) svc.shutdown();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // instance is published before the session is created, and syncSession and build both accept a
    // null session.
    instance = this;
    SzNotify.ensureChannels(this);
    session = new MediaSessionCompat(this, "Zenmeria");
    session.setCallback(
        new MediaSessionCompat.Callback() {
          @Override public void onPlay() { MainActivity.dispatchMedia("play"); }
          @Override public void onPause() { MainActivity.dispatchMedia("pause"); }
          @Override public void onStop() { MainActivity.dispatchMedia("stop"); }
        });
    session.setActive(true);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String t = intent != null ? intent.getStringExtra("title") : null;
    String a = intent != null ? intent.getStringExtra("artist") : null;
    // A missing or empty title falls back to "Zenmeria". A missing artist becomes empty, and
    // build then shows "Zenmeria" as the content text.
    title = (t != null && !t.isEmpty()) ? t : "Zenmeria";
    artist = a != null ? a : "";
    playing = true;
    try {
      // Promotes the service right after startForegroundService. From API 29 it declares the
      // media-playback type; older versions pass 0. If promotion throws, the service stops itself
      // instead of staying in a started state it cannot keep.
      ServiceCompat.startForeground(
          this, NOTIF_ID, build(),
          Build.VERSION.SDK_INT >= 29
              ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
              : 0);
    } catch (Exception e) {
      stopSelf();
      return START_NOT_STICKY;
    }
    syncSession();
    return START_NOT_STICKY;
  }

  private void apply(String t, String a, boolean p) {
    title = (t != null && !t.isEmpty()) ? t : title;
    artist = (a != null) ? a : artist;
    playing = p;
    syncSession();
    Notification n = build();
    // Playing re-promotes the service to foreground. If that throws, the same notification is
    // still posted as an ordinary one, so the shown controls match the state.
    if (p) {
      try {
        ServiceCompat.startForeground(this, NOTIF_ID, n,
            Build.VERSION.SDK_INT >= 29
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                : 0);
      } catch (Exception e) {
        notifySafe(n);
      }
    } else {
      // duraklat: ön plandan çık, bildirim kalsın.
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
      notifySafe(n);
    }
  }

  /**
   * A SecurityException from posting is ignored, so a state change still reaches the media session
   * even if the notification cannot be shown.
   */
  private void notifySafe(Notification n) {
    try {
      NotificationManagerCompat.from(this).notify(NOTIF_ID, n);
    } catch (SecurityException ignored) {
    }
  }

  private void syncSession() {
    if (session == null) return;
    session.setMetadata(
        new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
            .build());
    // All four transport actions are always advertised whatever the state. The position is
    // reported as unknown, at a speed of 1.
    session.setPlaybackState(
        new PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_STOP
                    | PlaybackStateCompat.ACTION_PLAY_PAUSE)
            .setState(
                playing ? PlaybackStateCompat.STATE_PLAYING
                        : PlaybackStateCompat.STATE_PAUSED,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
            .build());
  }

  private Notification build() {
    Intent toggle = new Intent();
    // The toggle sends the opposite of the current state: while playing, the first button sends
    // "pause" and shows the pause icon.
    toggle.putExtra("cmd", playing ? "pause" : "play");
    Intent stopIntent = new Intent();
    stopIntent.putExtra("cmd", "stop");
    return new NotificationCompat.Builder(this, SzNotify.CH_MEDIA)
            .setSmallIcon(R.drawable.ic_stat_zenmeria)
            .setColor(ContextCompat.getColor(this, R.color.sz_notification_accent))
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
            .setContentTitle(title)
            .setContentText(artist.isEmpty() ? "Zenmeria" : artist)
            .setContentIntent(SzNotify.openPending(this, "/", NOTIF_ID))
            // Kullanıcı bildirimi kaydırıp kapatınca durdur komutu gönderilir.
            .setDeleteIntent(
                SzNotify.broadcast(this, SzNotify.ACTION_MEDIA,
                    NOTIF_ID + 3, stopIntent, false))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(playing)
            .setSilent(true)
            .addAction(
                playing ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play,
                playing ? "Duraklat" : "Oynat",
                SzNotify.broadcast(this, SzNotify.ACTION_MEDIA,
                    NOTIF_ID + 1, toggle, false))
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel, "Kapat",
                SzNotify.broadcast(this, SzNotify.ACTION_MEDIA,
                    NOTIF_ID + 2, stopIntent, false))
            .setStyle(
                new androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(session != null ? session.getSessionToken() : null)
                    .setShowActionsInCompactView(0, 1))
            .build();
  }

  private void shutdown() {
    // Removes the foreground state and the notification before stopping, so no detached
    // notification from an earlier pause is left behind.
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    NotificationManagerCompat.from(this).cancel(NOTIF_ID);
    stopSelf();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Uygulama görevlerden kaldırılınca hizmeti ve bildirimi kapat.
    shutdown();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // Clearing instance means the next update with playing true starts a fresh service instead of
    // calling this one.
    instance = null;
    if (session != null) {
      session.setActive(false);
      session.release();
      session = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
