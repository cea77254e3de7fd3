/*
 * Tests SzNative's Google sign-in, install referrer, QR scan and review calls against the sign-in
 * provider and the Play Store referrer service that Host registers. Each test reads the argument
 * of the JS callback through callback().
 */
package tr.com.zenmeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tr.com.zenmeria.stubs.SignInProvider;

/** Sign-in, install referrer, review and QR scan, with the stand-ins that the host puts in place. */
@RunWith(RobolectricTestRunner.class)
public class GoogleServicesTest {

  /**
   * Cuts the last script down to the quoted argument of its trailing _cb("...") call, e.g.
   * _cb("ref:x") gives ref:x; a script of any other shape comes back whole.
   */
  private static String callback(MainActivity a) {
    return Host.lastJs(a).replaceAll(".*_cb\\(\"(.*)\"\\)$", "$1");
  }

  @Test
  public void googleSignInReturnsTheTokenOrCancelOrTheSettingsError() {
    MainActivity a = Host.launch().get();
    Host.js(a, "googleSignIn", "123.apps.googleusercontent.com", "n1");
    Host.await(() -> callback(a).startsWith("gsign:"));
    String token = callback(a);
    assertTrue(token, token.startsWith("gsign:ok:"));
    // The token's second dot-separated part is the JWT payload, base64url-decoded to check that
    // the nonce passed in comes back.
    String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
    assertTrue(payload, payload.contains("\"nonce\":\"n1\""));

    SignInProvider.cancelNext = true;
    Host.js(a, "googleSignIn", "123.apps.googleusercontent.com", "n2");
    Host.await(() -> callback(a).equals("gsign:cancel"));

    // A client id without the googleusercontent suffix fails at once, so no await is needed.
    Host.js(a, "googleSignIn", "123", "n3");
    assertEquals("gsign:err:Google ayarı eksik.", callback(a));
  }

  @Test
  public void installReferrerIsAskedOnceThenAnsweredFromTheStore() {
    MainActivity a = Host.launch().get();
    Host.js(a, "installReferrer");
    Host.await(() -> callback(a).startsWith("ref:"));
    assertEquals("ref:" + Host.REFERRER, callback(a));
    assertTrue(a.getSharedPreferences("sz_prefs", Context.MODE_PRIVATE).getBoolean("ref_done", false));

    String first = Host.lastJs(a);
    Host.js(a, "installReferrer");
    // assertNotSame compares string identity: a new script object shows that the second call
    // answered synchronously, with no binding and no looper idling.
    assertNotSame("answered at once, without binding", first, Host.lastJs(a));
    assertEquals("ref:" + Host.REFERRER, callback(a));
  }

  @Test
  public void scanQrAndReviewTakeTheirFailurePathsWithoutPlayServices() {
    MainActivity a = Host.launch().get();
    Host.js(a, "scanQr");
    Host.await(() -> callback(a).startsWith("qr"));
    assertTrue(callback(a), callback(a).startsWith("qrerr:"));

    String before = Host.lastJs(a);
    Host.js(a, "requestReview");
    // Idles the main looper once; the review request is expected to send nothing to JS.
    Host.await(() -> true);
    assertEquals(before, Host.lastJs(a));
  }
}
