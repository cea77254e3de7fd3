/*
 * Firebase Cloud Messaging's entry point. FCM calls onMessageReceived on a worker thread, and the
 * push's data map goes to SzNotify.handle, which turns it into a notification.
 */
package tr.com.zenmeria.app;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** FCM push verisini bildirime çevirmesi için SzNotify'a iletir. */
public class SzMessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(@NonNull RemoteMessage message) {
    SzNotify.handle(this, message.getData());
  }
}
