/*
 * Asks the Credential Manager for a Sign in with Google credential and reports exactly one string
 * to Result. The string is "ok:" followed by the ID token, "cancel" when the user backs out, or
 * "err:" followed by a message. The callback runs on the activity's main executor, and callers
 * tell the outcomes apart by the prefix.
 */
package tr.com.zenmeria.app;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/** Google ile giriş: sistem hesap seçici → ID token. */
final class SzGoogleSignIn {

  interface Result {
    void done(String outcome);
  }

  static void start(Activity activity, String clientId, String nonce, Result result) {
    // Checked before any system UI is shown: the client id must end with the Google client suffix
    // and the nonce must be non-empty. Otherwise the error is reported at once, on the caller's
    // thread.
    if (clientId == null || !clientId.endsWith(".apps.googleusercontent.com")
        || nonce == null || nonce.isEmpty()) {
      result.done("err:Google ayarı eksik.");
      return;
    }
    GetSignInWithGoogleOption opt =
        new GetSignInWithGoogleOption.Builder(clientId).setNonce(nonce).build();
    GetCredentialRequest request =
        new GetCredentialRequest.Builder().addCredentialOption(opt).build();
    CredentialManager mgr = CredentialManager.create(activity);
    // The CancellationSignal is not kept anywhere, so the request cannot be cancelled from this
    // code.
    mgr.getCredentialAsync(
        activity, request, new CancellationSignal(), ContextCompat.getMainExecutor(activity),
        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
          @Override public void onResult(GetCredentialResponse r) {
            Credential c = r.getCredential();
            // Only a custom credential of the Google ID token type is accepted. Any other
            // credential, or a parse failure in createFrom, falls through to the generic error.
            if (c instanceof CustomCredential
                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(c.getType())) {
              try {
                GoogleIdTokenCredential g = GoogleIdTokenCredential.createFrom(c.getData());
                result.done("ok:" + g.getIdToken());
                return;
              } catch (Exception ignored) { /* aşağı düş */ }
            }
            result.done("err:Google kimliği okunamadı.");
          }
          @Override public void onError(GetCredentialException e) {
            if (e instanceof GetCredentialCancellationException) {
              result.done("cancel");
            } else {
              // Other failures report only the exception's simple class name, not its message.
              result.done("err:" + e.getClass().getSimpleName());
            }
          }
        });
  }
}
