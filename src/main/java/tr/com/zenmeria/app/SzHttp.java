/*
 * Reaches the app's server: JSON posts sent with the WebView's cookies, so they act as the signed-in
 * user, and image downloads decoded into notification bitmaps. Every call blocks, so callers run
 * them off the main thread. The origin is the app's server; the system property "zenmeria.origin"
 * points it at another one, such as a server on this machine.
 */
package tr.com.zenmeria.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Sunucu istekleri: JSON gönderimi ve bildirim görselleri. */
final class SzHttp {

  private SzHttp() {}

  /** The server's origin, to which paths such as "/api/..." are appended. */
  static String origin() {
    return System.getProperty("zenmeria.origin", "https://www.app-updates.example");
  }

  /**
   * Posts json (UTF-8) to origin + path and returns the HTTP status, or 0 when no answer came, which
   * callers treat like any other failure.
   */
  static int postJson(String path, String json) {
    HttpURLConnection conn = null;
    try {
      String url = origin() + path;
      conn = open(url);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      String cookies = CookieManager.getInstance().getCookie(url);
      if (cookies != null) conn.setRequestProperty("Cookie", cookies);
      try (OutputStream os = conn.getOutputStream()) {
        os.write(json.getBytes(StandardCharsets.UTF_8));
      }
      return conn.getResponseCode();
    } catch (Exception e) {
      return 0;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * The image centre-cropped to a square, scaled to px by px and clipped to a circle (transparent
   * outside); null for an empty url or any failure.
   */
  static Bitmap circleBitmap(String url, int px) {
    Bitmap src = fetch(url);
    if (src == null) return null;
    int side = Math.min(src.getWidth(), src.getHeight());
    int left = (src.getWidth() - side) / 2;
    int top = (src.getHeight() - side) / 2;
    Bitmap out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(out);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    canvas.drawCircle(px / 2f, px / 2f, px / 2f, paint);
    // SRC_IN keeps the picture only where the circle was drawn.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(src, new Rect(left, top, left + side, top + side), new Rect(0, 0, px, px), paint);
    return out;
  }

  /**
   * The image scaled down, keeping its aspect ratio, until neither side passes maxPx; e.g. 2048x1024
   * with maxPx 1024 gives 1024x512. Null for an empty url or any failure.
   */
  static Bitmap pictureBitmap(String url, int maxPx) {
    Bitmap src = fetch(url);
    if (src == null) return null;
    int w = src.getWidth();
    int h = src.getHeight();
    if (w <= maxPx && h <= maxPx) return src;
    float scale = (float) maxPx / Math.max(w, h);
    return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * scale)),
        Math.max(1, Math.round(h * scale)), true);
  }

  /** Downloads and decodes an image; an url that starts with "/" is on the origin. */
  private static Bitmap fetch(String url) {
    if (url == null || url.isEmpty()) return null;
    HttpURLConnection conn = null;
    try {
      conn = open(url.startsWith("/") ? origin() + url : url);
      if (conn.getResponseCode() != 200) return null;
      try (InputStream in = conn.getInputStream()) {
        return BitmapFactory.decodeStream(in);
      }
    } catch (Exception e) {
      return null;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /** A connection with the timeouts of every request to the server, the update download's too. */
  static HttpURLConnection open(String url) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(30000);
    return conn;
  }
}
