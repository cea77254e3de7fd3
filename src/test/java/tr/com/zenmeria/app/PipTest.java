/*
 * Tests the picture-in-picture parameters that setPip hands the activity, and that mode changes
 * reach JS as onPip("1") and onPip("0"). A Robolectric shadow of Activity records the parameters.
 */
package tr.com.zenmeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.res.Configuration;
import android.util.Rational;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PipTest.PipWindow.class)
public class PipTest {

  /** The system's part: it keeps the parameters that the activity last gave. */
  @Implements(Activity.class)
  public static class PipWindow extends ShadowActivity {
    /**
     * Static so the test can read it after the activity sets it; it is null until the first call.
     */
    static PictureInPictureParams last;

    @Implementation
    protected void setPictureInPictureParams(PictureInPictureParams params) {
      last = params;
    }
  }

  @Test
  public void setPipClampsTheRatioAndModeChangesReachJs() {
    MainActivity a = Host.launch().get();
    Host.js(a, "setPip", true, 4000, 1000);
    Host.await(() -> PipWindow.last != null);
    // 4000 by 1000 is 4:1, beyond Android's 2.39:1 picture-in-picture limit, so the ratio is
    // clamped to 2390/1000.
    assertEquals(new Rational(2390, 1000), PipWindow.last.getAspectRatio());
    assertTrue(PipWindow.last.isAutoEnterEnabled());

    a.onPictureInPictureModeChanged(true, new Configuration());
    Host.await(() -> Host.lastJs(a).endsWith("onPip(\"1\")"));
    a.onPictureInPictureModeChanged(false, new Configuration());
    Host.await(() -> Host.lastJs(a).endsWith("onPip(\"0\")"));
  }
}
