/*
 * Downloads an update APK for a requested build number on a background thread, checks it against
 * the installed package, and then opens the system installer. start() guards with the static
 * running flag, runs download() and then verify(), and stores the accepted file in pendingApk
 * before posting install() to the UI thread. If the app may not install packages, install() sends
 * the user to the unknown-sources settings screen, and resume() later retries with the same
 * pendingApk. Every stage reports to the Listener as a JSON string built by emit().
 */
package tr.com.zenmeria.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Uygulama içi güncelleme (APK indir + kur).
 *
 * Akış: APK uygulama içinde indirilir, yerel olarak doğrulanır, sonra Android'in
 * kurulum ekranı açılır. Tüm yaşam döngüsü bir durum olayı olarak
 * ({@link Listener}) bildirilir.
 *
 * İndirilen dosya kurulumdan önce yerel olarak doğrulanır: paket adı bizimkiyle
 * aynı + bildirilen sürümü karşılıyor + halihazır yüklü sürümden yeni.
 *
 * Tek seferde yalnız bir indirme: {@link #running} dolduğu süre boyunca yeni
 * istekler reddedilir.
 */
final class SzUpdater {

  /** APK için üst sınır (~200 MB). Bundan büyük bir cevap güvenilmez kabul edilir. */
  private static final long MAX_APK_BYTES = 200L * 1024 * 1024;

  /**
   * MIME type set on the view intent so the system hands the content URI to the package installer.
   */
  private static final String MIME_APK = "application/vnd.android.package-archive";

  interface Listener {
    /** Durum olayı — JSON metni (state, pct, message). */
    void onState(String json);
  }

  /**
   * Set before the worker thread starts and cleared in its finally block, so it stays true through
   * download and verification but not during install(); start() and resume() both return early
   * while it is set.
   */
  private static volatile boolean running = false;

  /** İndirilmiş, doğrulanmış dosya — izin bekleniyorsa resume() ile kuruluma devam edilir. */
  private static volatile File pendingApk = null;

  private SzUpdater() {}

  static boolean isRunning() {
    return running;
  }

  /**
   * Rejects a target of zero or below, or one that is not newer than the installed version code;
   * e.g. installed 41 and targetBuild 41 gives the up-to-date error and no thread is started.
   */
  static void start(Activity act, int targetBuild, Listener lis) {
    if (running) return;
    if (targetBuild <= 0 || targetBuild <= currentBuild(act)) {
      emit(lis, "error", 0, "Zaten en güncel sürümü kullanıyorsun.");
      return;
    }
    running = true;
    new Thread(() -> {
      try {
        File apk = download(act, targetBuild, lis);
        // download() has already emitted its own error, so nothing more is reported here.
        if (apk == null) return;
        String bad = verify(act, apk, targetBuild);
        if (bad != null) {
          // A rejected file is removed so it can never reach install() through pendingApk.
          apk.delete();
          emit(lis, "error", 0, bad);
          return;
        }
        pendingApk = apk;
        // Kurulum ekranı UI iş parçacığından açılır.
        act.runOnUiThread(() -> install(act, lis));
      } finally {
        // Cleared on every exit path, including exceptions, so a later start() can retry.
        running = false;
      }
    }, "sz-updater").start();
  }

  /**
   * Ayarlar'dan "bilinmeyen kaynaklar" izni verilip dönüldüğünde çağrılır —
   * indirilmiş dosya varsa kurulum adımını açar.
   */
  static void resume(Activity act, Listener lis) {
    if (pendingApk == null || running) return;
    if (act.getPackageManager().canRequestPackageInstalls()) {
      install(act, lis);
    }
  }

  /** APK'yı indirir; başarısızlıkta durum olayı yayınlar ve null döner. */
  private static File download(Activity act, int build, Listener lis) {
    // Every run empties the updates cache folder first, so only the newest download is kept;
    // listFiles() returns null while the folder does not exist yet.
    File dir = new File(act.getCacheDir(), "updates");
    File[] old = dir.listFiles();
    if (old != null) {
      for (File f : old) f.delete();
    }
    dir.mkdirs();
    File out = new File(dir, "zenmeria-" + build + ".apk");

    HttpURLConnection conn = null;
    try {
      conn = SzHttp.open(SzHttp.origin() + "/indir/app.apk?b=" + build);
      conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) ZenmeriaApp/1.0");
      int code = conn.getResponseCode();
      if (code != 200) {
        emit(lis, "error", 0, "Güncelleme dosyası bulunamadı. Biraz sonra tekrar dene.");
        return null;
      }
      // This is -1 when the server sends no length; then this size check passes, only the running
      // count below limits the size, and no intermediate percentages are emitted.
      long total = conn.getContentLengthLong();
      if (total > MAX_APK_BYTES) {
        emit(lis, "error", 0, "Güncelleme dosyası beklenenden büyük.");
        return null;
      }
      emit(lis, "progress", 0, null);
      try (InputStream in = conn.getInputStream();
           OutputStream os = new FileOutputStream(out)) {
        byte[] buf = new byte[64 * 1024];
        long done = 0;
        int lastPct = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
          done += n;
          if (done > MAX_APK_BYTES) throw new IOException("too large");
          os.write(buf, 0, n);
          if (total > 0) {
            // Progress is capped at 99 until the stream ends and emitted only in steps of at least
            // 2 points; e.g. total 10 MB and done 3.1 MB gives 31, emitted only if the last
            // emitted value was 29 or less.
            int pct = (int) Math.min(99, done * 100 / total);
            if (pct >= lastPct + 2) {
              lastPct = pct;
              emit(lis, "progress", pct, null);
            }
          }
        }
        // With a known length, a body shorter or longer than announced counts as a failed
        // download.
        if (total > 0 && done != total) throw new IOException("incomplete");
      }
      emit(lis, "progress", 100, null);
      return out;
    } catch (Exception e) {
      // Any failure, including the size and length exceptions thrown above, removes the partial
      // file and produces the same user message.
      out.delete();
      emit(lis, "error", 0, "İndirme yarıda kaldı. İnternet bağlantını kontrol edip tekrar dene.");
      return null;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /** Dosyayı yerel olarak denetler; başarılıysa null, değilse kullanıcı mesajı döner. */
  private static String verify(Activity act, File apk, int wantBuild) {
    // Reads the manifest from the archive without installing it; null means the file could not be
    // parsed as a package.
    PackageInfo pi = act.getPackageManager()
        .getPackageArchiveInfo(apk.getAbsolutePath(), 0);
    if (pi == null) return "İndirilen dosya bozuk. Tekrar dene.";
    if (!act.getPackageName().equals(pi.packageName)) {
      return "İndirilen dosya Zenmeria'e ait değil.";
    }
    // getLongVersionCode() exists only from API 28; older releases read the int versionCode field,
    // as currentBuild() does too.
    long code = Build.VERSION.SDK_INT >= 28
        ? pi.getLongVersionCode()
        : pi.versionCode;
    // Bildirilen sürümü karşılamalı ve yüklü sürümden yeni olmalı.
    if (code < wantBuild || code <= currentBuild(act)) {
      return "İndirilen sürüm beklenenden eski. Biraz sonra tekrar dene.";
    }
    return null;
  }

  private static void install(Activity act, Listener lis) {
    // Reads the shared field once so the checks below work on one value.
    File apk = pendingApk;
    if (apk == null || !apk.exists()) {
      pendingApk = null;
      return;
    }
    if (!act.getPackageManager().canRequestPackageInstalls()) {
      // İzin yok: kullanıcıyı Ayarlar'ın tam o ekranına yolla; dönünce resume() devam eder.
      emit(lis, "permission", 100, null);
      // pendingApk is kept here so resume() can install once the user returns with the permission
      // granted.
      try {
        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + act.getPackageName()));
        act.startActivity(i);
      } catch (Exception e) {
        emit(lis, "error", 0,
            "Ayarlar açılamadı. Telefon ayarlarından Zenmeria'e uygulama yükleme izni ver.");
      }
      return;
    }
    try {
      // getUriForFile() throws if no FileProvider with this authority covers the file, which lands
      // in the catch below; the read grant lets the installer open the URI, and NEW_TASK starts it
      // in its own task.
      Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", apk);
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setDataAndType(uri, MIME_APK);
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_ACTIVITY_NEW_TASK);
      act.startActivity(i);
      // Cleared only after the installer activity has started, so a failed launch leaves the file
      // for another resume().
      pendingApk = null;
      emit(lis, "installing", 100, null);
    } catch (Exception e) {
      emit(lis, "error", 0, "Yükleme penceresi açılamadı.");
    }
  }

  /**
   * Returns 0 when the lookup fails, which makes any positive target count as newer.
   */
  private static long currentBuild(Activity act) {
    try {
      PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
      return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }

  /**
   * Does nothing without a listener; exceptions from JSON building or from the listener are
   * swallowed so reporting never interrupts the flow. Example output:
   * {"state":"progress","pct":42}.
   */
  private static void emit(Listener lis, String state, int pct, String message) {
    if (lis == null) return;
    try {
      JSONObject o = new JSONObject();
      o.put("state", state);
      o.put("pct", pct);
      if (message != null) o.put("message", message);
      lis.onState(o.toString());
    } catch (Exception ignored) {
    }
  }
}
