/*
 * Foreground service that keeps the process in the foreground while uploads run, showing a silent
 * ongoing notification with the upload count or a label. Callers drive it only through setState(),
 * which stores the count and label in static fields and then either posts refresh() to the live
 * instance or starts the service when uploads begin. refresh() rearms one main-looper Handler
 * timer: GRACE_MS after the count reaches zero, or MAX_MS while uploads continue. When the timer
 * fires, shutdown() runs.
 */
package tr.com.zenmeria.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Dosya yüklenirken bildirim çekmecesinde durum gösteren ön plan hizmeti;
 * uygulama yüklenirken süreç kapanmasın diye yaşar.
 *
 * Son aktif yükleme bittikten kısa süre sonra hizmet kendini durdurur.
 */
public class SzUploadService extends Service {

  /**
   * The same id serves the foreground notification, its later updates and the request code of its
   * content intent.
   */
  static final int NOTIF_ID = 420;
  /** Son yükleme bittikten sonra bekleme payı — dosyalar arasında hizmet yaşasın. */
  private static final long GRACE_MS = 20_000;
  /** Yükleme bitmiş bildirilmese bile hizmetin en uzun yaşam süresi. */
  private static final long MAX_MS = 30 * 60_000;

  /**
   * Set in onCreate() and cleared in onDestroy() only if it still points to this object;
   * setState() uses it to tell a live service from one that must be started.
   */
  private static volatile SzUploadService instance;
  private static volatile int active = 0;
  private static volatile String label = "";

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable stopper = this::shutdown;

  /** Kaç yükleme sürdüğünü ve bildirimdeki durum yazısını günceller. */
  static void setState(Context ctx, int count, String text) {
    // Negative counts are clamped to 0, and a count of 0 with no live service starts nothing.
    active = Math.max(0, count);
    label = text == null ? "" : text;
    SzUploadService s = instance;
    if (s != null) {
      // refresh() runs on the main looper, which also owns the stop timer.
      s.handler.post(s::refresh);
    } else if (active > 0) {
      try {
        ContextCompat.startForegroundService(ctx, new Intent(ctx, SzUploadService.class));
      } catch (Exception ignored) {
        // ön plan başlatılamadı — yükleme koruma olmadan devam eder.
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    SzNotify.ensureChannels(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on every start command, because a service started with startForegroundService() must
    // enter the foreground promptly.
    try {
      // Android 10 ve sonrası için dataSync hizmet türü.
      ServiceCompat.startForeground(this, NOTIF_ID, build(),
          Build.VERSION.SDK_INT >= 29
              ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
    } catch (Exception e) {
      // Ön plan başlatılamadı — hizmeti kapat.
      stopSelf();
      return START_NOT_STICKY;
    }
    // Arms the MAX_MS ceiling; refresh() below replaces it with GRACE_MS if the count is already
    // 0.
    handler.removeCallbacks(stopper);
    handler.postDelayed(stopper, MAX_MS);
    refresh();
    return START_NOT_STICKY;
  }

  private Notification build() {
    String title;
    // E.g. active 3 gives "3 dosya yükleniyor"; with one or zero uploads the label is shown, or a
    // default title when the label is empty.
    if (active > 1) title = active + " dosya yükleniyor";
    else title = label.isEmpty() ? "Dosya yükleniyor" : label;
    return new NotificationCompat.Builder(this, SzNotify.CH_UPLOADS)
        .setSmallIcon(R.drawable.ic_stat_zenmeria)
        .setColor(ContextCompat.getColor(this, R.color.sz_notification_accent))
        .setContentTitle(title)
        .setContentText("Uygulamadan çıkabilirsin, yükleme sürüyor.")
        .setContentIntent(SzNotify.openPending(this, "/", NOTIF_ID))
        // Kaldırılamayan, sessiz ve yeniden uyarmayan bildirim.
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        .build();
  }

  private void refresh() {
    if (active == 0) {
      // Hemen kapatma — ardı ardına gelen yüklemelerde hizmet zıplamasın.
      handler.removeCallbacks(stopper);
      handler.postDelayed(stopper, GRACE_MS);
      return;
    }
    handler.removeCallbacks(stopper);
    handler.postDelayed(stopper, MAX_MS);
    try {
      // If posting the update throws SecurityException, it is ignored and only the notification
      // text is left unchanged.
      NotificationManagerCompat.from(this).notify(NOTIF_ID, build());
    } catch (SecurityException ignored) {
    }
  }

  private void shutdown() {
    // Drops every pending callback first so neither timer can fire again during teardown.
    handler.removeCallbacksAndMessages(null);
    active = 0;
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    if (instance == this) instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
