/*
 * Stand-in for the device's Credential Manager provider, which these machines lack. The host puts
 * it in place through Robolectric (the tests' Host), never the app. It answers a Sign in with
 * Google request with a Google ID token credential built from the request's client id and nonce
 * (an unsigned token that carries them), or with a cancellation when the run asks for one.
 */
package tr.com.zenmeria.stubs;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class SignInProvider implements CredentialProvider {

  /** Set by a run whose user backs out of the next request. */
  public static volatile boolean cancelNext = false;

  public SignInProvider(Context context) {}

  @Override
  public boolean isAvailableOnDevice() {
    return true;
  }

  @Override
  public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
      Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
    if (cancelNext) {
      cancelNext = false;
      executor.execute(() -> callback.onError(new GetCredentialCancellationException("cancelled")));
      return;
    }
    for (CredentialOption option : request.getCredentialOptions()) {
      if (option instanceof GetSignInWithGoogleOption) {
        GetSignInWithGoogleOption google = (GetSignInWithGoogleOption) option;
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
            .setId("user@zenmeria.test")
            .setIdToken(token(google.getServerClientId(), google.getNonce()))
            .build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        return;
      }
    }
    executor.execute(() -> callback.onError(new NoCredentialException("no Google option")));
  }

  /** An unsigned JWT whose payload carries the client id as audience, and the nonce. */
  private static String token(String clientId, String nonce) {
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
    String payload = "{\"iss\":\"https://accounts.google.com\",\"sub\":\"1\",\"aud\":"
        + JSONObject.quote(clientId) + ",\"nonce\":" + JSONObject.quote(nonce) + "}";
    return b64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
        + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
  }

  @Override
  public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal,
      Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
    executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("not offered")));
  }

  @Override
  public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor,
      CredentialManagerCallback<Void, ClearCredentialException> callback) {
    executor.execute(() -> callback.onResult(null));
  }
}
