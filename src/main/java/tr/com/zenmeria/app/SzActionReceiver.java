/*
 * Handles broadcasts fired by notification actions. The MEDIA action goes straight to
 * MainActivity.dispatchMedia on the receiving thread. Every other action has its ids and inline
 * reply text read first. Then goAsync keeps the broadcast open while handle runs on a new thread,
 * and pr.finish always runs, even when handle throws.
 */
package tr.com.zenmeria.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import org.json.JSONObject;

/**
 * Native bildirim aksiyonları: medya komutları MainActivity'ye iletilir,
 * DM/arama aksiyonları arka plan iş parçacığında sunucuya gönderilir.
 */
public class SzActionReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Without an action there is nothing to route, and the switch in handle would throw on a null
    // string.
    if (intent == null || intent.getAction() == null) return;
    final Context appCtx = context.getApplicationContext();
    final String action = intent.getAction();

    // Medya denetimleri ağa değil MainActivity'ye gider.
    if (SzNotify.ACTION_MEDIA.equals(action)) {
      MainActivity.dispatchMedia(intent.getStringExtra("cmd"));
      return;
    }

    // Missing extras default to 0, and every branch in handle treats a value of 0 or below as no
    // target and returns.
    final int cid = intent.getIntExtra("cid", 0);
    final int callId = intent.getIntExtra("call_id", 0);
    CharSequence rt = null;
    Bundle ri = RemoteInput.getResultsFromIntent(intent);
    if (ri != null) rt = ri.getCharSequence(SzNotify.KEY_REPLY);
    // A missing RemoteInput bundle or key gives an empty string, never null, so handle can call
    // isEmpty; text made only of spaces also becomes empty.
    final String reply = rt == null ? "" : rt.toString().trim();

    // goAsync is called before onReceive returns, so the background request can outlive it.
    // Exceptions from handle are swallowed, so a failed request shows nothing.
    final BroadcastReceiver.PendingResult pr = goAsync();
    new Thread(() -> {
      try {
        handle(appCtx, action, cid, callId, reply);
      } catch (Exception ignored) {
      } finally {
        pr.finish();
      }
    }).start();
  }

  private void handle(Context ctx, String action, int cid, int callId, String reply)
      throws Exception {
    switch (action) {
      case SzNotify.ACTION_DM_DISMISSED:
        if (cid > 0) SzNotify.clearDm(ctx, cid);
        return;

      case SzNotify.ACTION_READ:
        // Okundu ack'le, bildirimi temizle.
        if (cid <= 0) return;
        SzNotify.cancel(ctx, SzNotify.dmId(cid));
        SzNotify.clearDm(ctx, cid);
        SzHttp.postJson("/api/messages/" + cid + "/ack", "{\"read\":true}");
        return;

      case SzNotify.ACTION_REPLY:
        if (cid <= 0) return;
        if (reply.isEmpty()) {
          // boş yanıt: bildirimi yeniden çiz
          SzNotify.renderDm(ctx, cid, 0, true);
          return;
        }
        JSONObject body = new JSONObject();
        // Only the first 2000 characters are sent: a 2500-character reply posts characters 0 to
        // 1999. The full text is still passed to appendDm below.
        body.put("body", reply.length() > 2000 ? reply.substring(0, 2000) : reply);
        int code = SzHttp.postJson("/api/messages/" + cid, body.toString());
        // Only a 2xx status counts as sent; any other code adds the reply to the conversation with
        // a warning prefix instead.
        boolean ok = code >= 200 && code < 300;
        SzNotify.appendDm(ctx, cid, true, ok ? reply : "⚠ Gönderilemedi: " + reply,
            null, null, null);
        SzNotify.renderDm(ctx, cid, 0, true);
        return;

      case SzNotify.ACTION_DECLINE:
        if (callId <= 0) return;
        SzNotify.cancelCall(ctx, callId);
        SzHttp.postJson("/api/calls/" + callId + "/end", "{}");
        return;

      default:
        return;
    }
  }
}
