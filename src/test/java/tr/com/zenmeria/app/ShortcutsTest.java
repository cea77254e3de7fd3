/*
 * Checks launcher shortcuts and the intents that open MainActivity. A conversation reported
 * through JS becomes a long-lived dynamic share-target shortcut that clearConversations removes,
 * and each intent in R.xml.shortcuts, a link from SzNotify.openIntent and image or video shares
 * must all resolve to MainActivity.
 */
package tr.com.zenmeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
  private static final String ANDROID = "http://schemas.android.com/apk/res/android";

  /**
   * Gives the class name of the activity picked among default-category matches, or null when none
   * matches, which then fails the equality checks.
   */
  private static String resolved(MainActivity a, Intent intent) {
    ResolveInfo r = a.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return r == null ? null : r.activityInfo.name;
  }

  @Test
  public void conversationShortcutIsReportedAsALongLivedShareTargetAndCleared() {
    MainActivity a = Host.launch().get();
    // Conversation 12 should yield id c12 and a data URI whose path parameter is /?dm=12.
    Host.js(a, "reportConversation", 12, "Ayşe", "");
    ShortcutManager shortcuts = a.getSystemService(ShortcutManager.class);
    Host.await(() -> !shortcuts.getDynamicShortcuts().isEmpty());
    ShortcutInfo s = shortcuts.getDynamicShortcuts().get(0);
    assertEquals("c12", s.getId());
    assertEquals("Ayşe", s.getShortLabel().toString());
    assertTrue(s.isLongLived());
    assertTrue(s.getCategories().contains(SzNotify.SHARE_CATEGORY));
    assertEquals("/?dm=12", s.getIntent().getData().getQueryParameter("path"));

    Host.js(a, "clearConversations");
    assertTrue(shortcuts.getDynamicShortcuts().isEmpty());
  }

  @Test
  public void staticShortcutsLinksAndSharesOpenMainActivity() throws Exception {
    MainActivity a = Host.launch().get();
    List<String> paths = new ArrayList<>();
    String shareCategory = null;
    XmlResourceParser xml = a.getResources().getXml(R.xml.shortcuts);
    // Walks every start tag: each intent tag gives an action and data URI whose path parameter is
    // collected in document order, and the last category tag's name is kept.
    for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
      if (e != XmlPullParser.START_TAG) continue;
      if (xml.getName().equals("intent")) {
        Intent open = new Intent(xml.getAttributeValue(ANDROID, "action"), Uri.parse(xml.getAttributeValue(ANDROID, "data")));
        assertEquals(MainActivity.class.getName(), resolved(a, open));
        paths.add(open.getData().getQueryParameter("path"));
      }
      if (xml.getName().equals("category")) shareCategory = xml.getAttributeValue(ANDROID, "name");
    }
    assertEquals(List.of("/create", "/messages", "/reels", "/story"), paths);
    assertEquals(SzNotify.SHARE_CATEGORY, shareCategory);

    Intent link = SzNotify.openIntent(a, "/p/5");
    // Only action and data are copied, so the match rests on MainActivity's intent filters rather
    // than on any component set in the link.
    assertEquals(MainActivity.class.getName(), resolved(a, new Intent(link.getAction(), link.getData())));
    assertEquals(MainActivity.class.getName(), resolved(a, new Intent(Intent.ACTION_SEND).setType("image/png")));
    assertEquals(MainActivity.class.getName(), resolved(a, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/mp4")));
  }
}
