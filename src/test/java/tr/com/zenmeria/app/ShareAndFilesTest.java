/*
 * Drives MainActivity through Host and checks what the JS bridge returns for incoming shares,
 * downloads, gallery saves and clipboard images. A fake provider under tr.com.zenmeria.test.files
 * answers type and name queries from the URI's last segment, while provided() registers each URI's
 * bytes on the shadow content resolver, so the app can read names, MIME types and contents without
 * real files. Robolectric's shadows of DownloadManager, the content resolver and the clipboard
 * then show what the app enqueued, inserted, updated or read.
 */
package tr.com.zenmeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;

/** Shares coming in, downloads, gallery saves and clipboard images, as JS reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndFilesTest {
  private final Context app = RuntimeEnvironment.getApplication();

  /** Another app's files, as a sharing app offers them. */
  public static class Files extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * The MIME type is guessed from the last segment's name, so a URI ending in a.jpg reads as
     * image/jpeg.
     */
    @Override public String getType(Uri uri) {
      return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
    }

    /**
     * Always one row with only the display name, whatever columns or selection were asked for.
     */
    @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
      c.addRow(new Object[] {uri.getLastPathSegment()});
      return c;
    }

    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  /**
   * The supplier builds a new stream over the same bytes on each open, so every read starts from
   * the first byte.
   */
  private Uri provided(String name, String content) {
    Uri uri = Uri.parse("content://tr.com.zenmeria.test.files/" + name);
    byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
    Shadows.shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
    return uri;
  }

  /**
   * The authority must match the one that provided() builds URIs with, or getType and query would
   * not reach Files.
   */
  @Before
  public void registerFiles() {
    Robolectric.setupContentProvider(Files.class, "tr.com.zenmeria.test.files");
  }

  @Test
  public void sharedFilesAndTextReachJsInChunks() throws Exception {
    ArrayList<Uri> streams = new ArrayList<>();
    streams.add(provided("a.jpg", "jpeg-bytes"));
    streams.add(provided("notes.txt", "not media"));
    streams.add(provided("b.png", "png"));
    Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
        .setClassName(app, MainActivity.class.getName())
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
        .putExtra(Intent.EXTRA_TEXT, "bak")
        .putExtra("android.intent.extra.shortcut.ID", "c12");
    MainActivity a = Host.start(share).get();
    // Waits until the last JS call ends in onShared(), after which the share info is read.
    Host.await(() -> Host.lastJs(a).endsWith("onShared()"));

    JSONObject info = new JSONObject((String) Host.js(a, "sharedInfo"));
    assertFalse(info.getBoolean("pending"));
    assertEquals("bak", info.getString("text"));
    assertEquals(12, info.getInt("cid"));
    JSONArray files = info.getJSONArray("files");
    assertEquals(2, files.length());
    assertEquals("a.jpg", files.getJSONObject(0).getString("name"));
    assertEquals("image/jpeg", files.getJSONObject(0).getString("mime"));
    assertEquals(10, files.getJSONObject(0).getInt("size"));
    assertEquals("image/png", files.getJSONObject(1).getString("mime"));

    // sharedChunk takes file index, offset and length over the 10 bytes of "jpeg-bytes": offset 0
    // length 4 gives "jpeg"; offset 5 length 100 is cut at the end and gives bytes 5 to 9,
    // "bytes"; offset 10 gives an empty string.
    assertEquals("jpeg", new String(Base64.decode((String) Host.js(a, "sharedChunk", 0, 0.0, 4), 0)));
    assertEquals("bytes", new String(Base64.decode((String) Host.js(a, "sharedChunk", 0, 5.0, 100), 0)));
    assertEquals("", Host.js(a, "sharedChunk", 0, 10.0, 100));
    Host.js(a, "clearShared");
    assertEquals("{\"pending\":false,\"text\":\"\",\"files\":[]}", Host.js(a, "sharedInfo"));
  }

  @Test
  public void downloadEnqueuesWithCookieUserAgentMimeAndPublicFolder() {
    MainActivity a = Host.launch().get();
    CookieManager.getInstance().setCookie("https://files.example", "sid=abc");
    // The MIME given is application/octet-stream, yet the request should carry application/pdf,
    // matching the .pdf name.
    assertEquals(true, Host.js(a, "download", "https://files.example/r/1", "rapor.pdf", "application/octet-stream"));
    ShadowDownloadManager dm = Shadows.shadowOf(a.getSystemService(DownloadManager.class));
    ShadowDownloadManager.ShadowRequest req = Shadows.shadowOf(dm.getRequest(0));
    assertEquals("application/pdf", req.getMimeType());
    assertTrue(req.getRequestHeaders().contains(Pair.create("Cookie", "sid=abc")));
    assertTrue(req.getRequestHeaders().contains(
        Pair.create("User-Agent", a.getBridge().getWebView().getSettings().getUserAgentString())));
    assertTrue(req.getDestination().getPath(), req.getDestination().getPath().endsWith("/Download/Zenmeria/rapor.pdf"));

    // A data: URL is refused with false and adds no request, so the count stays 1.
    assertEquals(false, Host.js(a, "download", "data:text/plain,x", "x.txt", "text/plain"));
    assertEquals(1, dm.getRequestCount());
  }

  @Test
  public void galleryChunksLandInAPublishedMediaStoreItem() {
    MainActivity a = Host.launch().get();
    ShadowContentResolver media = Shadows.shadowOf(a.getContentResolver());
    // Robolectric's MediaStore numbers its first item 1.
    Uri item = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    media.registerOutputStream(item, written);

    // saveBegin returns the id that later calls pass; Base64 chunks are written in call order, so
    // "ab" then "cd" give "abcd".
    String id = (String) Host.js(a, "saveBegin", "foto.png", "image/png");
    assertEquals(true, Host.js(a, "saveChunk", id, Base64.encodeToString("ab".getBytes(), 0)));
    assertEquals(true, Host.js(a, "saveChunk", id, Base64.encodeToString("cd".getBytes(), 0)));
    assertEquals(true, Host.js(a, "saveEnd", id));

    assertEquals("abcd", written.toString());
    // The item is inserted pending under Pictures/Zenmeria, and saveEnd's update on the same URI
    // sets IS_PENDING to 0.
    ContentValues inserted = media.getInsertStatements().get(0).getContentValues();
    assertEquals("Pictures/Zenmeria", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals(1, (int) inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    assertEquals(item, media.getUpdateStatements().get(0).getUri());
    assertEquals(0, (int) media.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    assertEquals(false, Host.js(a, "saveChunk", "unknown", "YQ=="));
  }

  @Test
  public void clipboardImageIsGivenAsMimeAndBase64AndTextIsNot() throws Exception {
    MainActivity a = Host.launch().get();
    ClipboardManager cb = a.getSystemService(ClipboardManager.class);
    // The clip's URI is typed image/png by Files and holds "png!", whose Base64 is "cG5nIQ==".
    cb.setPrimaryClip(ClipData.newUri(a.getContentResolver(), "resim", provided("c.png", "png!")));
    assertEquals(true, Host.js(a, "hasClipboardImage"));
    JSONObject image = new JSONObject((String) Host.js(a, "clipboardImage"));
    assertEquals("image/png", image.getString("mime"));
    assertEquals("cG5nIQ==", image.getString("data"));

    // With only plain text on the clipboard, both image calls report nothing.
    cb.setPrimaryClip(ClipData.newPlainText("yazı", "merhaba"));
    assertEquals(false, Host.js(a, "hasClipboardImage"));
    assertEquals("", Host.js(a, "clipboardImage"));
  }
}
