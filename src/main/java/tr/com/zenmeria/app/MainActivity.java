/*
 * Hosts a Capacitor web app and exposes native features to its JavaScript through an object
 * registered as "SzNative", sending asynchronous results back by calling functions on
 * window.SzApp. An optional app lock, kept in the "lock" preference, covers the WebView with a
 * native view and asks for biometric or device-credential authentication at start, after more than
 * 30 seconds in the background, and whenever the lock is switched. Incoming share intents are
 * copied into the cache on a worker thread, and JS reads them back as Base64 chunks. Gallery saves
 * work the other way: JS streams Base64 chunks that are written to MediaStore or a public folder.
 * Static foreground and instance fields let other components check visibility and forward media
 * commands.
 */
package tr.com.zenmeria.app;

import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.getcapacitor.BridgeActivity;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

  /**
   * Callback for authenticate. It gets true only on success, and false when the lock is
   * unsupported, the prompt reports an error, or building the prompt throws.
   */
  private interface AuthResult { void done(boolean ok); }

  /**
   * Limit on the running total of all files in one share: 300 MiB = 314,572,800 bytes. The file
   * that pushes the total past it is deleted and copying stops.
   */
  private static final long MAX_SHARED_BYTES = 300L * 1024 * 1024;

  // Uygulama kilidi
  private SharedPreferences prefs;
  /**
   * Created lazily on the first coverContent call and reused after that; it is only hidden, never
   * removed.
   */
  private FrameLayout lockView;
  /**
   * True while authentication is still required. onStop covers the content without setting this,
   * so a short absence only hides the cover again on resume.
   */
  private boolean locked = false;
  /**
   * Stops a second prompt from being stacked. It also keeps onStop from recording a stop time
   * while the system prompt briefly takes the window.
   */
  private boolean authInProgress = false;
  /**
   * elapsedRealtime at the last real stop. Zero means no pending stop, and onResume resets it to
   * zero every time.
   */
  private long stoppedAt = 0;
  /**
   * Example: stopped at 100,000 ms and resumed at 131,000 ms gives 31,000 > 30,000, so the app
   * relocks. Resumed at exactly 130,000 ms, it does not.
   */
  private static final long RELOCK_AFTER_MS = 30_000;
  /**
   * Clipboard images larger than 12 MiB (12,582,912 bytes) are not returned to JS at all.
   */
  private static final long MAX_CLIP_IMAGE_BYTES = 12L * 1024 * 1024;

  /**
   * Set in onResume and cleared in onPause. It is volatile because isForeground can be read from
   * other threads.
   */
  private static volatile boolean foreground = false;
  /**
   * The activity currently alive. onDestroy clears it only if it still points at this instance.
   */
  private static volatile MainActivity instance;
  static boolean isForeground() { return foreground; }
  /**
   * String.matches needs the whole string to match, so only the exact words play, pause or stop
   * get through. A stop also stops the audio service before JS is told.
   */
  static void dispatchMedia(String action) {
    MainActivity a = instance;
    if (a == null || action == null) return;
    if (!action.matches("play|pause|stop")) return;
    if ("stop".equals(action)) SzAudioService.stop();
    a.callJs("mediaCommand", action);
  }

  /**
   * One cached copy of a shared item, together with the display name and MIME type that sharedInfo
   * reports to JS.
   */
  private static class SharedFile {
    final java.io.File file;
    final String name;
    final String mime;

    SharedFile(java.io.File file, String name, String mime) {
      this.file = file;
      this.name = name;
      this.mime = mime;
    }
  }

  // Paylaşılan dosyalar cache altında tutulur; JS bunları sharedChunk ile parça parça okur.
  private final List<SharedFile> sharedFiles = new ArrayList<>();
  /**
   * Text from EXTRA_TEXT of the last share, or empty. It is reset together with the file list.
   */
  private String sharedText = "";
  /**
   * Conversation id parsed from a "c<digits>" shortcut id, or 0 when there is none.
   */
  private volatile int sharedCid = 0;
  /**
   * True from the moment a share intent is accepted until the copy thread finishes, so sharedInfo
   * can tell JS that files may still be arriving.
   */
  private volatile boolean sharedPending = false;
  /**
   * Counts accepted shares, so a copy thread whose share was replaced by a newer one can tell.
   */
  private volatile int shareGen = 0;

  // Galeriye kaydetme: parça parça gelen binary veriyi diske akıtırız (bellek sınırı).
  private final Map<String, java.io.OutputStream> saveStreams = new HashMap<>();
  /**
   * Only filled on API 29+, where saveEnd needs the MediaStore item to clear its pending flag.
   */
  private final Map<String, Uri> saveUris = new HashMap<>();

  // İndirme isteklerinde gönderilen WebView User-Agent'ı.
  private volatile String userAgent = null;

  /**
   * The order matters: prefs must be loaded before applySecureFlag and lockEnabled read it, and
   * channels are set up before any call handling.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Edge-to-edge görünüm
    EdgeToEdge.enable(this);

    // Published early so dispatchMedia can reach this activity as soon as it exists.
    instance = this;
    prefs = getSharedPreferences("sz_prefs", MODE_PRIVATE);
    applySecureFlag();

    SzNotify.ensureChannels(this);

    // Arama bildirimi tam ekran intent'iyle acildiysa kilit ekraninin ustune cikar.
    applyCallWindowFlags(getIntent());

    // Sharing, downloads and the lock only start when the bridge has produced a WebView.
    if (getBridge() != null && getBridge().getWebView() != null) {
      WebView webView = getBridge().getWebView();
      // Captured once here and reused by the JS download method, which gets no user agent of its
      // own.
      userAgent = webView.getSettings().getUserAgentString();
      webView.addJavascriptInterface(new NativeBridge(), "SzNative");

      // WebView indirmeleri (yalnız http/https) Android indirme yöneticisiyle.
      webView.setDownloadListener((url, ua, cd, mime, len) -> {
        // Non-http(s) schemes such as data: or blob: are ignored. The guessed file name is passed
        // in the contentDisposition slot, where baseName strips any folders.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return;
        startDownload(url, URLUtil.guessFileName(url, cd, mime), mime, ua);
      });

      // Handles a share that launched the activity cold. Later shares arrive through onNewIntent.
      handleShareIntent(getIntent());
      // Only sets locked and covers the content. The prompt itself appears in onResume, which sees
      // locked as true.
      if (lockEnabled()) showLock();
    }
  }

  // Aktivite zaten açıkken gelen yeni intent.
  @Override
  protected void onNewIntent(Intent intent) {
    // A new intent can be an incoming call or a new share, so both handlers run again.
    super.onNewIntent(intent);
    applyCallWindowFlags(intent);
    handleShareIntent(intent);
  }

  // Arama bildirimi tam ekran intent'iyle acildiysa ekrani uyandir + kilit ekraninin
  // ustune cik. Yanıtla ile açıldıysa çalan arama bildirimini kapat.
  private void applyCallWindowFlags(Intent intent) {
    // Returns unless the intent carries the sz_call extra, so ordinary launches keep normal
    // lock-screen behaviour.
    if (intent == null || !intent.getBooleanExtra(SzNotify.EXTRA_CALL, false)) return;
    // setShowWhenLocked and setTurnScreenOn exist only from API 27. On older versions just the
    // answer handling below runs.
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
    String data = intent.getDataString();
    if (data == null) return;
    // The data URI's path parameter holds an app path with its own query. Prefixing a dummy scheme
    // and host lets Uri parse it. Example: path "/c?call=42&answer=1" gives answer=1 and call=42,
    // so call 42 is cancelled.
    String path = Uri.parse(data).getQueryParameter("path");
    if (path == null) return;
    Uri p = Uri.parse("https://x" + path);
    if ("1".equals(p.getQueryParameter("answer"))) {
      SzNotify.cancelCall(this, SzNotify.parseInt(p.getQueryParameter("call")));
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Set before any early work so isForeground reports true while the lock prompt is showing.
    foreground = true;
    // 30 snden uzun arkada kaldiyse yeniden kilitle.
    if (lockEnabled() && stoppedAt > 0 && SystemClock.elapsedRealtime() - stoppedAt > RELOCK_AFTER_MS) {
      // Only an absence longer than RELOCK_AFTER_MS sets locked. Shorter ones fall through to
      // hideLock below.
      showLock();
    }
    // Clearing this stops the same stop from triggering a relock on a later resume.
    stoppedAt = 0;
    // A failed or cancelled prompt leaves the cover in place, with its button to try again.
    if (locked) promptUnlock(); else hideLock();

    // Ön planda güncelleme akışını sürdür.
    SzUpdater.resume(this, this::onUpdateState);
  }

  // Güncelleme durumunu ön yüze iletir.
  private void onUpdateState(String state) { callJs("onUpdate", state); }

  @Override
  public void onPause() { super.onPause(); foreground = false; }

  @Override
  public void onStop() {
    super.onStop();
    // Rotation and other recreations are not treated as leaving the app.
    if (isChangingConfigurations()) return;
    if (authInProgress) return; // doğrulama istemi açılırken oluşan geçici stop, zamanlayıcıyı bozmasın
    // The time is recorded even when the lock is off, but it is only used while the lock is
    // enabled.
    stoppedAt = SystemClock.elapsedRealtime();
    // Showing over the lock screen and waking it are for the call that set them; once the activity
    // leaves the screen they end, and only a new call intent sets them again.
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(false);
      setTurnScreenOn(false);
    }
    // Covering on stop hides the WebView in the recent-apps view and during the absence. Because
    // locked stays false, a quick return simply uncovers it.
    if (lockEnabled()) coverContent();
  }

  @Override
  public void onDestroy() {
    // A newer instance may already have replaced this one, and that reference must not be cleared.
    if (instance == this) instance = null;
    SzAudioService.stop();   // medya oturumunu durdur
    super.onDestroy();
  }

  /**
   * Runs on the UI thread because evaluateJavascript requires it, so it can be called from any
   * thread. fn is inserted unquoted and must be a plain identifier. Example:
   * callJs("_cb","lock:on") evaluates window.SzApp._cb("lock:on") if that function exists.
   */
  private void callJs(String fn, String arg) {
    runOnUiThread(() -> {
      WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
      if (wv == null) return;
      // null argüman JS'e null olarak geçer; diğerleri tek string olarak verilir.
      String payload = (arg == null) ? "null" : JSONObject.quote(arg);
      // Fonksiyon tanımlı değilse çağrı sessizce atlanır.
      wv.evaluateJavascript(
          "window.SzApp&&typeof window.SzApp." + fn + "==='function'&&window.SzApp." + fn + "(" + payload + ")", null);
    });
  }

  // ---------- Uygulama kilidi ----------

  private boolean lockEnabled() { return prefs != null && prefs.getBoolean("lock", false); }

  /**
   * FLAG_SECURE follows the preference. It is applied at start and again after setLock changes it.
   */
  private void applySecureFlag() {
    if (lockEnabled()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
  }

  /**
   * Allows weak biometrics or the device PIN, pattern or password, so devices without biometrics
   * can still use the lock.
   */
  private int authenticators() {
    return BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
  }

  /**
   * If BiometricManager reports anything other than success, a secure keyguard is still enough,
   * since device credentials are allowed.
   */
  private boolean lockSupported() {
    if (BiometricManager.from(this).canAuthenticate(authenticators()) == BiometricManager.BIOMETRIC_SUCCESS) return true;
    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    return km != null && km.isDeviceSecure();
  }

  /**
   * Does not prompt itself. Callers rely on onResume or the cover's button to start
   * authentication.
   */
  private void showLock() { locked = true; coverContent(); }

  // İçeriği kilit ekranıyla örtüp WebView'i gizler. Kilidi açarken de dokunuşu emer (arkaya sızmaz).
  private void coverContent() {
    // The view tree is built once. Later calls only show it again and raise it.
    if (lockView == null) {
      lockView = new FrameLayout(this);
      lockView.setBackgroundColor(0xFF0B3D3A);
      // Being clickable and focusable makes the overlay take all touches and keys, so nothing
      // reaches the hidden WebView underneath.
      lockView.setClickable(true);
      lockView.setFocusable(true);
      LinearLayout col = new LinearLayout(this);
      col.setOrientation(LinearLayout.VERTICAL);
      col.setGravity(Gravity.CENTER_HORIZONTAL);
      float d = getResources().getDisplayMetrics().density;
      // 88 dp converted to pixels. At density 3.0 that is 264 px.
      int size = Math.round(88 * d);
      ImageView logo = new ImageView(this);
      logo.setImageResource(R.mipmap.ic_launcher_round);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
      lp.gravity = Gravity.CENTER_HORIZONTAL;
      col.addView(logo, lp);
      // One dp rounded to whole pixels, never below 1, used to scale the paddings. At density
      // 2.75, p = 3, so the title gets 60 px above and 18 px below.
      int p = Math.max(1, Math.round(d));
      TextView title = new TextView(this);
      title.setText("Zenmeria kilitli");
      title.setTextColor(0xFFFFFFFF);
      title.setTextSize(20);
      title.setPadding(0, 20 * p, 0, 6 * p);
      col.addView(title);
      TextView hint = new TextView(this);
      hint.setText("Devam etmek için kimliğini doğrula");
      hint.setTextColor(0xCCFFFFFF);
      hint.setTextSize(14);
      hint.setPadding(0, 0, 0, 24 * p);
      col.addView(hint);
      Button btn = new Button(this);
      btn.setText("Kilidi aç");
      btn.setAllCaps(false);
      btn.setOnClickListener(v -> promptUnlock());
      col.addView(btn);
      lockView.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
      // addContentView places the overlay above the existing content and makes it fill the window.
      addContentView(lockView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    lockView.setVisibility(View.VISIBLE);
    // bringToFront keeps the overlay on top even if views were added after it was created.
    lockView.bringToFront();
    WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
    // INVISIBLE hides the page but keeps its layout, so nothing reflows when it is shown again.
    if (wv != null) wv.setVisibility(View.INVISIBLE);
  }

  private void hideLock() {
    // Clears locked together with the cover, so the next onResume will not prompt again.
    locked = false;
    if (lockView != null) lockView.setVisibility(View.GONE);
    WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
    if (wv != null) wv.setVisibility(View.VISIBLE);
  }

  /**
   * If a prompt is already open, this returns without ever calling cb. Callers must not wait for a
   * reply in that case.
   */
  private void authenticate(String subtitle, AuthResult cb) {
    if (authInProgress) { return; }   // zaten bir istem açıksa yeniden başlatma
    if (!lockSupported()) { cb.done(false); return; }
    authInProgress = true;
    // Callbacks run on the main thread. onAuthenticationFailed is not overridden, so a single
    // wrong attempt leaves the prompt open. Only success or an error, including cancellation, ends
    // it.
    BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
        new BiometricPrompt.AuthenticationCallback() {
          @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
            authInProgress = false; cb.done(true);
          }
          @Override public void onAuthenticationError(int code, CharSequence msg) {
            authInProgress = false; cb.done(false);
          }
        });
    // If building or showing the prompt throws, the flag is reset so that later attempts are not
    // blocked forever.
    try {
      BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
          .setTitle("Zenmeria").setSubtitle(subtitle).setAllowedAuthenticators(authenticators()).build();
      prompt.authenticate(info);
    } catch (Exception e) { authInProgress = false; cb.done(false); }
  }

  /**
   * Failure only returns. The app stays covered and locked until the user presses the cover's
   * button.
   */
  private void promptUnlock() {
    authenticate("Devam etmek için kimliğini doğrula", ok -> {
      if (ok) hideLock();
    });
  }

  // ---------- Resim içinde resim (PiP) ----------
  private volatile boolean pipWanted = false;
  /**
   * The requested video size, 16:9 by default. setPip only overwrites it with positive values.
   */
  private volatile int pipW = 16, pipH = 9;

  /**
   * Ratio example: 1080x1920 gives 0.5625, which is inside the limits and becomes
   * Rational(563,1000). 4000x1000 gives 4.0, clamped to 2.39, which becomes Rational(2390,1000).
   */
  private android.app.PictureInPictureParams pipParams() {
    float ratio = (pipH > 0) ? ((float) pipW / pipH) : 16f / 9f;
    // en-boy oranını 1:2.39 ile 2.39:1 arasına sıkıştır; alt sınır 0.419, çünkü 1/2.39 binde 418'e
    // yuvarlanır ve sistemin alt sınırının altında kalır
    ratio = Math.max(0.419f, Math.min(2.39f, ratio));
    android.app.PictureInPictureParams.Builder b =
        new android.app.PictureInPictureParams.Builder()
            .setAspectRatio(new android.util.Rational(Math.round(ratio * 1000), 1000));
    // On API 31+ the system enters picture-in-picture by itself when pipWanted is true. Older
    // versions use onUserLeaveHint instead.
    if (Build.VERSION.SDK_INT >= 31) {
      b.setAutoEnterEnabled(pipWanted);
      b.setSeamlessResizeEnabled(true);
    }
    return b.build();
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    // Never enters picture-in-picture while locked, so protected content is not shown in a
    // floating window.
    if (!pipWanted || locked) return;
    if (Build.VERSION.SDK_INT >= 31) return; // 31+ otomatik giriş yapıyor (setAutoEnterEnabled)
    try { enterPictureInPictureMode(pipParams()); } catch (Exception e) { /* desteksiz cihaz */ }
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
    super.onPictureInPictureModeChanged(isInPip, newConfig);
    // Tells the page "1" on entering and "0" on leaving, so it can adjust its layout.
    callJs("onPip", isInPip ? "1" : "0");
  }

  // ---------- Sistem paylaşımı ----------
  // Paylaşılan tek/çoklu görsel/video ve metni alır (kısayol kimliği = "c<sohbetId>");
  // dosyalar cache klasörüne kopyalanıp aynı dosya-okuma altyapısıyla okunur.
  @SuppressWarnings("deprecation")
  private void handleShareIntent(Intent intent) {
    // Only ACTION_SEND and ACTION_SEND_MULTIPLE are handled. Any other intent leaves the current
    // share untouched.
    if (intent == null) return;
    String action = intent.getAction();
    boolean single = Intent.ACTION_SEND.equals(action);
    boolean multiple = Intent.ACTION_SEND_MULTIPLE.equals(action);
    if (!single && !multiple) return;

    List<Uri> uris = new ArrayList<>();
    if (single) {
      Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (uri != null) uris.add(uri);
    } else {
      ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (list != null) uris.addAll(list);
    }
    String text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT) == null
        ? "" : intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
    // The system fills this extra when a share goes through a direct-share shortcut, which gives
    // the target conversation.
    String sid = intent.getStringExtra("android.intent.extra.shortcut.ID");

    // Turning the action into MAIN makes any later pass of this same Intent object return early
    // instead of importing the share twice.
    intent.setAction(Intent.ACTION_MAIN);
    // A new share replaces the previous one completely, including deleting its cached files.
    final int gen = ++shareGen;
    clearSharedFiles();
    sharedText = text;
    // Example: "c123" gives 123. "c" followed by more than nine digits, or any other form, gives
    // 0. Nine digits always fit in an int.
    sharedCid = (sid != null && sid.matches("c\\d{1,9}")) ? Integer.parseInt(sid.substring(1)) : 0;
    // Set before the thread starts, so a sharedInfo call that comes first still sees that files
    // are on their way.
    sharedPending = true;

    new Thread(() -> {
      // Copies on a worker thread because content streams can be large or slow.
      java.io.File dir = new java.io.File(getCacheDir(), "shared");
      //noinspection ResultOfMethodCallIgnored
      dir.mkdirs();
      android.content.ContentResolver resolver = getContentResolver();
      long total = 0;
      int index = 0;
      for (Uri uri : uris) {
        // At most 10 files are kept. index grows only after a successful copy, so skipped or
        // failed items do not use up slots.
        if (index >= 10) break;
        String mime = resolver.getType(uri);
        if (mime == null) mime = "application/octet-stream";
        // Only images and videos are copied. A text-only share ends with an empty file list and
        // just sharedText.
        if (!(mime.startsWith("image/") || mime.startsWith("video/"))) continue;
        String name = displayName(uri, mime, index);
        // The timestamp and index prefix keeps names unique, and safeName limits the rest to safe
        // characters.
        java.io.File out = new java.io.File(dir, System.currentTimeMillis() + "-" + index + "-" + safeName(name));
        try (java.io.InputStream input = resolver.openInputStream(uri);
             java.io.OutputStream output = new java.io.FileOutputStream(out)) {
          if (input == null) continue;
          byte[] buffer = new byte[256 * 1024];
          int read;
          while ((read = input.read(buffer)) > 0) {
            total += read;
            // The exception goes to the catch block, which deletes the partial file and then
            // leaves the loop because the total is still over the limit.
            if (total > MAX_SHARED_BYTES) throw new IllegalStateException("too large");
            output.write(buffer, 0, read);
          }
          // Synchronized because the bridge methods read the list from the JavaScript thread.
          synchronized (sharedFiles) {
            // A newer share has replaced this one: its copy is dropped and this thread stops.
            if (gen != shareGen) { out.delete(); return; }
            sharedFiles.add(new SharedFile(out, name, mime));
            index++;
          }
        } catch (Exception ignored) {
          //noinspection ResultOfMethodCallIgnored
          out.delete();
          if (total > MAX_SHARED_BYTES) break;
        }
      }
      // Cleared before JS is notified, so the sharedInfo call that follows reports pending=false.
      // A thread whose share was replaced leaves the flag and the notice to the newer one.
      synchronized (sharedFiles) {
        if (gen != shareGen) return;
        sharedPending = false;
      }
      // onShared gets no arguments. The page is expected to call sharedInfo and sharedChunk to
      // fetch the data.
      runOnUiThread(() -> {
        WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
        if (wv != null) wv.evaluateJavascript(
            "window.SzApp&&window.SzApp.onShared&&window.SzApp.onShared()", null);
      });
    }).start();
  }

  /**
   * Prefers the provider's DISPLAY_NAME. Otherwise it builds a name from the index and MIME
   * extension, e.g. image/jpeg at index 2 gives "paylasim-2.jpg".
   */
  private String displayName(Uri uri, String mime, int index) {
    String name = null;
    try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
    } catch (Exception ignored) {}
    if (name == null || name.isEmpty()) {
      String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
      name = "paylasim-" + index + (extension != null ? "." + extension : "");
    }
    return name;
  }

  private static String safeName(String name) {
    // Example: "My photo (1).jpg" becomes "My_photo__1_.jpg". Keeping the last 80 characters, not
    // the first, keeps the extension.
    String clean = name.replaceAll("[^A-Za-z0-9._-]", "_");
    return clean.length() > 80 ? clean.substring(clean.length() - 80) : clean;
  }

  private void clearSharedFiles() {
    // Deletes the files under the same lock that readers use, so sharedChunk never gets an index
    // into a list that is half cleared.
    synchronized (sharedFiles) {
      for (SharedFile shared : sharedFiles) {
        //noinspection ResultOfMethodCallIgnored
        shared.file.delete();
      }
      sharedFiles.clear();
    }
    sharedText = "";
    sharedCid = 0;
  }

  // ---------- Galeriye kaydet / indir yardımcıları ----------

  private String targetDir(String mime) {
    // Picks the public folder by MIME prefix, and unknown or null types go to Downloads.
    // startDownload and saveBegin both use it.
    if (mime != null && mime.startsWith("image/")) return android.os.Environment.DIRECTORY_PICTURES;
    if (mime != null && mime.startsWith("video/")) return android.os.Environment.DIRECTORY_MOVIES;
    if (mime != null && mime.startsWith("audio/")) return android.os.Environment.DIRECTORY_MUSIC;
    return android.os.Environment.DIRECTORY_DOWNLOADS;
  }

  /**
   * Posts to the UI thread because callers include bridge methods that run on other threads.
   */
  private void toast(String msg) { runOnUiThread(() -> android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show()); }

  // http/https dosyasını DownloadManager ile herkese açık klasöre indirir; WebView çerezlerini taşır.
  private boolean startDownload(String url, String contentDisposition, String mime, String userAgent) {
    try {
      // The second argument is treated as a file name. baseName keeps only its last path segment,
      // and the name is guessed from the URL when nothing usable is left.
      String name = baseName(contentDisposition);
      if (name == null || name.isEmpty()) name = URLUtil.guessFileName(url, null, mime);
      // A missing or generic type is looked up from the extension. Example: "a.pdf" with
      // application/octet-stream becomes application/pdf.
      if (mime == null || mime.isEmpty() || "application/octet-stream".equals(mime)) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(name);
        if (ext != null) { String g = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase()); if (g != null) mime = g; }
      }
      android.app.DownloadManager.Request req = new android.app.DownloadManager.Request(Uri.parse(url));
      // Passes the WebView's cookies and user agent so that session-protected URLs download with
      // the same login.
      String cookies = CookieManager.getInstance().getCookie(url);
      if (cookies != null) req.addRequestHeader("Cookie", cookies);
      if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
      if (mime != null) req.setMimeType(mime);
      req.setTitle(name);
      // The file lands in the type's public folder under a Zenmeria subfolder, and the
      // notification stays visible after it completes.
      req.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
      // Public indirme dizinine.
      req.setDestinationInExternalPublicDir(targetDir(mime), "Zenmeria/" + name);
      android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
      // Without a DownloadManager, it returns false without a toast. Any exception instead shows
      // the failure toast.
      if (dm == null) return false;
      dm.enqueue(req);
      toast("İndiriliyor…");
      return true;
    } catch (Exception e) { toast("İndirme başlatılamadı."); return false; }
  }

  // Dosya adından klasör kısmını atar; yalnız son bölüm kalır.
  private static String baseName(String name) {
    // Both slash kinds are cut. Example: "a/b\\c.txt" gives "c.txt". "..", "." and empty names
    // give null, so the caller falls back to a guessed name.
    if (name == null) return null;
    String n = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
    return (n.isEmpty() || ".".equals(n) || "..".equals(n)) ? null : n;
  }

  // Panoda resim varsa ilk URI'sini döndürür.
  private Uri clipImageUri() {
    // Only the clip description's MIME type is checked. The first item that has a URI is returned,
    // and any error counts as no image.
    try {
      ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
      if (cb == null || !cb.hasPrimaryClip()) return null;
      ClipDescription desc = cb.getPrimaryClipDescription();
      if (desc == null || !desc.hasMimeType("image/*")) return null;
      ClipData clip = cb.getPrimaryClip();
      if (clip == null) return null;
      for (int i = 0; i < clip.getItemCount(); i++) {
        Uri uri = clip.getItemAt(i).getUri();
        if (uri != null) return uri;
      }
    } catch (Exception ignored) {}
    return null;
  }

  // JS'e "SzNative" adıyla açılan köprü.
  private class NativeBridge {

    /**
     * Example result:
     * {"pending":false,"text":"hi","cid":12,"files":[{"name":"x.jpg","mime":"image/jpeg","size":2048}]}.
     * cid is left out when it is 0, and the file order matches the indexes sharedChunk accepts.
     */
    @JavascriptInterface
    public String sharedInfo() {
      try {
        JSONObject info = new JSONObject();
        info.put("pending", sharedPending);
        info.put("text", sharedText);
        if (sharedCid > 0) info.put("cid", sharedCid);
        JSONArray files = new JSONArray();
        synchronized (sharedFiles) {
          for (SharedFile shared : sharedFiles) {
            JSONObject meta = new JSONObject();
            meta.put("name", shared.name);
            meta.put("mime", shared.mime);
            meta.put("size", shared.file.length());
            files.put(meta);
          }
        }
        info.put("files", files);
        return info.toString();
      } catch (Exception e) {
        return "{}";
      }
    }

    @JavascriptInterface
    public String sharedChunk(int index, double offset, int length) {
      // offset is a double because JS numbers are passed. Example: for a 5,000,000-byte file,
      // offset 4,194,304 and length 2,097,152 read 805,696 bytes. Offsets at or past the end
      // return "", which marks the end of the file.
      SharedFile shared;
      synchronized (sharedFiles) {
        if (index < 0 || index >= sharedFiles.size()) return "";
        shared = sharedFiles.get(index);
      }
      // Chunks are capped at 2 MiB. A negative length becomes 0 and returns the encoding of no
      // bytes.
      int safeLength = Math.max(0, Math.min(length, 2 * 1024 * 1024));
      try (RandomAccessFile raf = new RandomAccessFile(shared.file, "r")) {
        long safeOffset = (long) offset;
        if (safeOffset >= raf.length()) return "";
        raf.seek(safeOffset);
        byte[] data = new byte[(int) Math.min(safeLength, raf.length() - safeOffset)];
        raf.readFully(data);
        return Base64.encodeToString(data, Base64.NO_WRAP);
      } catch (Exception ignored) {
        return "";
      }
    }

    @JavascriptInterface
    public void clearShared() {
      // Deletes the cached copies and resets the text and cid, but does not touch sharedPending.
      clearSharedFiles();
    }

    @JavascriptInterface
    public boolean download(String url, String cd, String mime) {
      // Applies the same http/https rule as the WebView download listener, using the user agent
      // captured in onCreate.
      if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return false;
      return startDownload(url, cd, mime, userAgent);
    }

    // 1) Dosyayı galeriye akıtarak yaz (PENDING → tam yazılınca görünür).
    @JavascriptInterface
    public String saveBegin(String filename, String mime) {
      // First step of a save: returns an id for saveChunk and saveEnd, or "" on any failure. The
      // id comes from nanoTime.
      try {
        // Without a name, a timestamped default is used. Either way the name passes through
        // safeName.
        String name = safeName((filename == null || filename.isEmpty()) ? ("zenmeria-" + System.currentTimeMillis()) : filename);
        String id = String.valueOf(System.nanoTime());
        java.io.OutputStream out;
        // On API 29+ the item is inserted with IS_PENDING=1 under e.g. "Pictures/Zenmeria", so
        // the gallery hides it until saveEnd publishes it.
        if (Build.VERSION.SDK_INT >= 29) {
          ContentValues v = new ContentValues();
          v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
          if (mime != null) v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
          v.put(MediaStore.MediaColumns.RELATIVE_PATH, targetDir(mime) + "/Zenmeria");
          v.put(MediaStore.MediaColumns.IS_PENDING, 1);
          Uri coll;
          // Images and videos go into their media collections, and everything else goes into
          // Downloads.
          if (mime != null && mime.startsWith("image/")) coll = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
          else if (mime != null && mime.startsWith("video/")) coll = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
          else coll = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
          Uri item = getContentResolver().insert(coll, v);
          if (item == null) return "";
          out = getContentResolver().openOutputStream(item);
          saveUris.put(id, item);
        } else {
          // Before API 29 the file is written straight into the public folder and is visible from
          // the start.
          java.io.File dir = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(targetDir(mime)), "Zenmeria");
          //noinspection ResultOfMethodCallIgnored
          dir.mkdirs();
          out = new java.io.FileOutputStream(new java.io.File(dir, name));
        }
        if (out == null) return "";
        // The stream is registered only after it opened, so an id that is returned always has a
        // stream behind it.
        synchronized (saveStreams) { saveStreams.put(id, out); }
        return id;
      } catch (Exception e) { return ""; }
    }

    // 2) Ham bayt parçasını base64 ile ekle.
    @JavascriptInterface
    public boolean saveChunk(String id, String part) {
      // Each part is decoded with Base64.DEFAULT and written straight to disk, so the whole file
      // is never held in memory. Returns false for an unknown id or a failed write.
      java.io.OutputStream out;
      synchronized (saveStreams) { out = saveStreams.get(id); }
      if (out == null) return false;
      try {
        byte[] bytes = Base64.decode(part, Base64.DEFAULT);
        out.write(bytes);
        return true;
      } catch (Exception e) { return false; }
    }

    // 3) Akışı kapat + dosyayı galeride yayınla.
    @JavascriptInterface
    public boolean saveEnd(String id) {
      java.io.OutputStream out;
      // Removing first makes a second saveEnd for the same id return false instead of closing
      // twice.
      synchronized (saveStreams) { out = saveStreams.remove(id); }
      if (out == null) return false;
      try {
        out.close();
        // Setting IS_PENDING back to 0 makes the finished item show up in the gallery.
        Uri item = saveUris.remove(id);
        if (item != null && Build.VERSION.SDK_INT >= 29) {
          ContentValues v = new ContentValues();
          v.put(MediaStore.MediaColumns.IS_PENDING, 0);
          getContentResolver().update(item, v, null, null);
        }
        toast("Galeriye kaydedildi.");
        return true;
      } catch (Exception e) { return false; }
    }

    // Bildirim yetkisi ve ayarları yönetimi
    @JavascriptInterface
    public boolean notificationsEnabled() {
      // Reflects whether notifications are enabled for the app, so the page can decide whether to
      // offer the settings screen.
      return NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled();
    }

    // Uygulamanın bildirim ayarları sayfasını açar.
    @JavascriptInterface
    public void openNotificationSettings() {
      // Some devices lack the per-app notification screen. In that case the app details page opens
      // instead.
      runOnUiThread(() -> {
        try {
          Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
          intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
          startActivity(intent);
        } catch (Exception ignored) {
          // Açılamazsa uygulamanın genel ayarına düş.
          Intent fallback = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
          startActivity(fallback);
        }
      });
    }

    // Teslim edilmiş bildirimleri temizle
    @JavascriptInterface
    public void clearNotifications() {
      SzNotify.clearDelivered(MainActivity.this);
    }

    // Arama bildirimlerini iptal et
    @JavascriptInterface
    public void cancelCalls() {
      SzNotify.cancelAllCalls(MainActivity.this);
    }

    // Sohbet kısayolunu ad ve yuvarlak avatarla bildir
    @JavascriptInterface
    public void reportConversation(int cid, String name, String avatarUrl) {
      // Non-positive conversation ids are ignored. The shortcut work, including the 192-pixel
      // avatar, runs off the calling thread.
      if (cid <= 0) return;
      new Thread(() -> SzNotify.conversationShortcut(
          getApplicationContext(), cid, name, SzHttp.circleBitmap(avatarUrl, SzNotify.AVATAR_PX))).start();
    }

    // Sohbet kısayollarını kaldır
    @JavascriptInterface
    public void clearConversations() {
      SzNotify.clearConversationShortcuts(getApplicationContext());
    }

    // Uygulama kilidi (biyometrik / cihaz PIN'i)
    @JavascriptInterface
    public boolean lockAvailable() { return lockSupported(); }

    @JavascriptInterface
    public boolean lockEnabled() { return MainActivity.this.lockEnabled(); }

    @JavascriptInterface
    public void setLock(boolean on) {
      // The preference changes only after successful authentication. The page gets "lock:on",
      // "lock:off" or "lock:fail", but no reply if a prompt is already open. Turning the lock on
      // does not lock the app immediately.
      runOnUiThread(() -> authenticate(on ? "Uygulama kilidini açmak için doğrula" : "Uygulama kilidini kapatmak için doğrula", ok -> {
        if (ok) {
          prefs.edit().putBoolean("lock", on).apply();
          applySecureFlag();
        }
        callJs("_cb", "lock:" + (ok ? (on ? "on" : "off") : "fail"));
      }));
    }

    /**
     * Always true, matching applySecureFlag, which sets FLAG_SECURE whenever the lock is on.
     */
    @JavascriptInterface
    public boolean lockBlocksScreenshots() { return true; }

    // Resim içinde resim
    @JavascriptInterface
    public void setPip(boolean wanted, int w, int h) {
      // pipWanted is always updated. Non-positive sizes keep the previous ratio, and the new
      // parameters take effect through the UI thread.
      pipWanted = wanted;
      if (w > 0 && h > 0) { pipW = w; pipH = h; }
      runOnUiThread(() -> {
        try {
          setPictureInPictureParams(pipParams());
        } catch (Exception ignored) {}
      });
    }

    // Medya oturumu durumunu ses servisine ilet
    @JavascriptInterface
    public void mediaState(String title, String artist, boolean playing) {
      // Media updates are forwarded on the UI thread.
      runOnUiThread(() -> SzAudioService.update(MainActivity.this, title, artist, playing));
    }
    @JavascriptInterface
    public void mediaStop() {
      runOnUiThread(SzAudioService::stop);
    }

    // Native Google girişi; sonuç _cb ile "gsign:" önekiyle döner
    @JavascriptInterface
    public void googleSignIn(String serverClientId, String hint) {
      // Sign-in starts on the UI thread. Its result text is sent to the page with the "gsign:"
      // prefix.
      runOnUiThread(() -> SzGoogleSignIn.start(MainActivity.this, serverClientId, hint, result ->
          callJs("_cb", "gsign:" + result)));
    }

    // Yükleme durumunu servis bildirimine ilet
    @JavascriptInterface
    public void uploadState(int id, String state) {
      // Passes the upload id and state straight to the upload service, using the application
      // context.
      SzUploadService.setState(getApplicationContext(), id, state);
    }

    // Güncellemeyi başlatır; durum onUpdate ile bildirilir.
    @JavascriptInterface
    public void installUpdate(int versionCode) {
      // Progress reaches the page through onUpdateState, the same route that onResume uses.
      SzUpdater.start(MainActivity.this, versionCode, MainActivity.this::onUpdateState);
    }

    // Uygulama içi değerlendirme istemi
    @JavascriptInterface
    public void requestReview() {
      // The review flow is launched only when the request succeeds. All errors are swallowed, so
      // the page gets no result.
      runOnUiThread(() -> {
        try {
          ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
          manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) manager.launchReviewFlow(MainActivity.this, task.getResult());
          });
        } catch (Exception ignored) {}
      });
    }

    // Google Code Scanner ile QR okuma
    @JavascriptInterface
    public void scanQr() {
      // The page receives "qr:<value>" on success, a bare "qr:" on cancel or an empty value, and
      // "qrerr:<message>" on failure.
      runOnUiThread(() -> {
        try {
          GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
              .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
              .enableAutoZoom()
              .build();
          GmsBarcodeScanning.getClient(MainActivity.this, options).startScan()
              .addOnSuccessListener(barcode -> callJs("_cb", "qr:" + (barcode.getRawValue() == null ? "" : barcode.getRawValue())))
              .addOnCanceledListener(() -> callJs("_cb", "qr:"))
              .addOnFailureListener(e -> callJs("_cb", "qrerr:" + e.getMessage()));
        } catch (Exception e) {
          callJs("_cb", "qrerr:" + e.getMessage());
        }
      });
    }

    // Panoda görsel var mı?
    @JavascriptInterface
    public boolean hasClipboardImage() { return clipImageUri() != null; }

    // Panodaki resmi base64 olarak ver.
    @JavascriptInterface
    public String clipboardImage() {
      // Returns {"mime":...,"data":<base64>}, or "" when there is no image, the read fails, or the
      // data is too large. Unknown or non-image types are reported as image/png.
      Uri uri = clipImageUri();
      if (uri == null) return "";
      try {
        String mime = getContentResolver().getType(uri);
        if (mime == null || !mime.startsWith("image/")) mime = "image/png";
        java.io.InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) return "";
        // try (in) closes the already opened stream on every path, including the early return on
        // the size limit.
        try (in) {
          java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
          byte[] buf = new byte[256 * 1024];
          int n;
          long total = 0;
          while ((n = in.read(buf)) > 0) {
            total += n;
            if (total > MAX_CLIP_IMAGE_BYTES) return "";
            bo.write(buf, 0, n);
          }
          JSONObject r = new JSONObject();
          r.put("mime", mime);
          r.put("data", Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP));
          return r.toString();
        }
      } catch (Exception e) { return ""; }
    }

    // Play Install Referrer ile kurulum kaynağı. Kaydedilmiş sonuç varsa doğrudan döndürülür.
    @JavascriptInterface
    public void installReferrer() {
      // A stored result is returned at once, so the referrer service is asked at most once after a
      // final answer.
      if (prefs.getBoolean("ref_done", false)) {
        callJs("_cb", "ref:" + prefs.getString("ref_value", ""));
        return;
      }
      runOnUiThread(() -> {
        try {
          InstallReferrerClient client = InstallReferrerClient.newBuilder(MainActivity.this).build();
          client.startConnection(new InstallReferrerStateListener() {
            @Override public void onInstallReferrerSetupFinished(int code) {
              String value = "";
              if (code == InstallReferrerClient.InstallReferrerResponse.OK) {
                try {
                  String raw = client.getInstallReferrer().getInstallReferrer();
                  value = raw == null ? "" : raw;
                } catch (Exception ignored) {}
              }
              // SERVICE_UNAVAILABLE geçici sayılır; diğer sonuçlar kalıcı kaydedilir.
              if (code != InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE) {
                prefs.edit().putBoolean("ref_done", true).putString("ref_value", value).apply();
              }
              try { client.endConnection(); } catch (Exception ignored) {}
              callJs("_cb", "ref:" + value);
            }
            // A disconnect after setup has nothing more to report, so it is ignored.
            @Override public void onInstallReferrerServiceDisconnected() {}
          });
        } catch (Exception e) { callJs("_cb", "ref:"); }
      });
    }

    /**
     * Always true, like richPush below, and not tied to any device check.
     */
    @JavascriptInterface
    public boolean canSelfUpdate() { return true; }

    // Zengin bildirim desteğini bildirir.
    @JavascriptInterface
    public boolean richPush() { return true; }
  }
}
