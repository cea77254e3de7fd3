package tr.com.zenmeria.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

import tr.com.zenmeria.stubs.InstallReferrerService;
import tr.com.zenmeria.stubs.SignInProvider;

/**
 * The host's part, as a device does it: its WebView package and the services that stand-ins fill,
 * then MainActivity from the intent; and JS's part, calling SzNative.
 */
final class Host {
  private Host() {}

  /** The referrer that the Play Store's stand-in answers with. */
  static final String REFERRER = "utm_source=x";

  static ActivityController<MainActivity> start(Intent intent) {
    standIns();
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

  /** The device's services that stand-ins from stubs/ fill: sign-in provider, install referrer. */
  private static void standIns() {
    Application app = RuntimeEnvironment.getApplication();
    ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
    // No framework Credential Manager: androidx.credentials takes the provider named in a service.
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    ServiceInfo provider = new ServiceInfo();
    provider.packageName = app.getPackageName();
    provider.name = SignInProvider.class.getName();
    provider.metaData = new Bundle();
    provider.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", SignInProvider.class.getName());
    pm.addOrUpdateService(provider);

    PackageInfo store = new PackageInfo();
    store.packageName = "com.android.vending";
    store.versionCode = 80837300;
    pm.installPackage(store);
    ComponentName referrer = new ComponentName(store.packageName,
        "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    String bind = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    pm.addServiceIfNotPresent(referrer);
    pm.addIntentFilterForService(referrer, new IntentFilter(bind));
    Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(bind).setComponent(referrer), referrer, new InstallReferrerService(REFERRER));
  }

  /** FCM's part: hands push data, given as key-value pairs, to the app's messaging service. */
  static void push(String... pairs) {
    Map<String, String> data = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
    Robolectric.buildService(SzMessagingService.class).create().get()
        .onMessageReceived(new RemoteMessage.Builder("zenmeria@fcm.googleapis.com").setData(data).build());
  }

  /** JS's part: calls a method of the SzNative object that the activity's WebView holds. */
  static Object js(MainActivity activity, String name, Object... args) {
    Object bridge = Shadows.shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("SzNative");
    try {
      for (Method m : bridge.getClass().getMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          return m.invoke(bridge, args);
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    throw new AssertionError("SzNative has no " + name);
  }

  /** The last script evaluated on the activity's WebView, or "" before the first. */
  static String lastJs(MainActivity activity) {
    String js = Shadows.shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    return js == null ? "" : js;
  }

  /** Runs the main looper until cond holds, while worker threads do their part; 10 s at most. */
  static void await(BooleanSupplier cond) {
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      Shadows.shadowOf(Looper.getMainLooper()).idle();
      if (cond.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
