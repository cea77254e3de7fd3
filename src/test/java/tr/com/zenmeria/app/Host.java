package tr.com.zenmeria.app;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The host's part of a start, as a device does it: its WebView package, then the launcher intent. */
final class Host {
  private Host() {}

  static ActivityController<MainActivity> start(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.39";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static ActivityController<MainActivity> launch() {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    return start(intent.setClassName("tr.com.zenmeria.app", MainActivity.class.getName()));
  }
}
