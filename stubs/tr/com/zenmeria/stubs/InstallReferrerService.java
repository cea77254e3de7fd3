/*
 * Stand-in for the Play Store's install-referrer service, which these machines lack: the library's
 * own service interface, answering with the referrer string that it was given. The host binds it
 * in place of the Play Store's service through Robolectric (the tests' Host), never the app.
 */
package tr.com.zenmeria.stubs;

import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public final class InstallReferrerService extends IGetInstallReferrerService.Stub {
  private final String referrer;

  public InstallReferrerService(String referrer) {
    this.referrer = referrer;
  }

  /** The referrer details that the library reads for the package that asks. */
  @Override
  public Bundle c(Bundle request) {
    Bundle details = new Bundle();
    details.putString("install_referrer", referrer);
    return details;
  }
}
