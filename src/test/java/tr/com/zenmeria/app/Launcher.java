package tr.com.zenmeria.app;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app in its host here, Robolectric: `mvn -q test -Dtest=Launcher`. Not a test; it
 * prints what the WebView loaded and whether SzNative is registered.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

  @Test
  public void start() {
    WebView webView = Host.launch().get().getBridge().getWebView();
    System.out.println("Loaded: " + Shadows.shadowOf(webView).getLastLoadedUrl());
    System.out.println("SzNative registered: "
        + (Shadows.shadowOf(webView).getJavascriptInterface("SzNative") != null));
  }
}
