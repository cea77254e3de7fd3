/*
 * Turns push payloads, given as string maps, into local notifications for direct messages,
 * incoming calls and social events, plus the channels, conversation shortcuts and stored DM
 * history they rely on. handle picks a path from the "kind" value: DMs are first appended to a
 * per-chat JSON history in SharedPreferences and then fully re-rendered from it, calls get a
 * ringing full-screen notification, and everything else becomes a single social notification.
 * Notification ids are split into ranges (DM 100000–199999, calls 200000–299999, social from
 * 300000), and the cancel and clear helpers depend on those ranges. Button taps come back as
 * broadcasts to SzActionReceiver, carrying the chat or call id as extras.
 */
package tr.com.zenmeria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.content.LocusIdCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Push verisinden yerel bildirimleri (DM, arama, sosyal) kuran yardımcı sınıf. */
final class SzNotify {
    private SzNotify() {}

    // --- Kanallar -----------------------------------------------------------
    static final String CH_MESSAGES  = "sz_messages";
    /**
     * Channel ids are fixed strings, because Android keeps the user's settings per channel id and
     * base() posts by these ids.
     */
    static final String CH_CALLS     = "sz_calls";
    static final String CH_LIKES     = "sz_likes";
    static final String CH_COMMENTS  = "sz_comments";
    static final String CH_FOLLOWS   = "sz_follows";
    static final String CH_OTHER     = "sz_other";
    static final String CH_MEDIA     = "sz_media";
    static final String CH_UPLOADS   = "sz_uploads";

    // --- Aksiyonlar / anahtarlar -------------------------------------------
    static final String ACTION_REPLY = "tr.com.zenmeria.app.REPLY";
    static final String ACTION_READ = "tr.com.zenmeria.app.READ";
    static final String ACTION_DM_DISMISSED = "tr.com.zenmeria.app.DM_DISMISSED";
    static final String ACTION_DECLINE = "tr.com.zenmeria.app.DECLINE";
    /**
     * Key under which RemoteInput stores the typed reply text.
     */
    static final String KEY_REPLY = "sz_reply";
    /**
     * Boolean extra added to both call PendingIntents, so a tap on the call body and a tap on
     * answer both mark the launch as coming from a call.
     */
    static final String EXTRA_CALL = "sz_call";

    /**
     * Category given to every conversation shortcut, so they can be offered as share targets.
     */
    static final String SHARE_CATEGORY = "tr.com.zenmeria.app.SHARE_TARGET";

    /**
     * SharedPreferences file holding one JSON string per chat under the key "c"+chatId.
     */
    private static final String HIST_PREFS = "sz_dm_hist";
    /**
     * Only the newest 7 messages per chat are kept, so the MessagingStyle never shows more than 7
     * lines.
     */
    private static final int MAX_HISTORY = 7;
    static final String ACTION_MEDIA = "tr.com.zenmeria.app.MEDIA";
    /**
     * Side length in pixels of the round avatar bitmaps fetched for DMs, calls and social
     * notifications.
     */
    static final int AVATAR_PX = 192;

    // ---------------------------------------------------------------
    static void ensureChannels(Context ctx) {
        // Runs before every push through handle(); creating a channel that already exists does not
        // reset the sound or importance the user has changed for it.
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        List<NotificationChannel> l = new ArrayList<>();

        NotificationChannel msg = new NotificationChannel(CH_MESSAGES, "Mesajlar", NotificationManager.IMPORTANCE_HIGH);
        msg.setDescription("Özel mesajlar"); msg.enableVibration(true);
        l.add(msg);

        NotificationChannel calls = new NotificationChannel(CH_CALLS, "Aramalar", NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Gelen sesli ve görüntülü aramalar");
        calls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        calls.enableVibration(true);
        // Timings in milliseconds: no delay, then 900 on, 700 off, 900 on, 700 off.
        calls.setVibrationPattern(new long[]{0, 900, 700, 900, 700});
        calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        l.add(calls);

        l.add(new NotificationChannel(CH_LIKES, "Beğeniler ve tepkiler", NotificationManager.IMPORTANCE_DEFAULT));
        l.add(new NotificationChannel(CH_COMMENTS, "Yorumlar ve etiketler", NotificationManager.IMPORTANCE_DEFAULT));
        l.add(new NotificationChannel(CH_FOLLOWS, "Takipler", NotificationManager.IMPORTANCE_DEFAULT));
        l.add(new NotificationChannel(CH_OTHER, "Diğer bildirimler", NotificationManager.IMPORTANCE_DEFAULT));

        NotificationChannel media = new NotificationChannel(CH_MEDIA, "Oynatma", NotificationManager.IMPORTANCE_LOW);
        media.setDescription("Arka planda çalan ses"); media.setShowBadge(false);
        l.add(media);

        // yükleme ilerlemesi için sessiz kanal.
        NotificationChannel up = new NotificationChannel(CH_UPLOADS, "Yüklemeler", NotificationManager.IMPORTANCE_LOW);
        up.setDescription("Arka planda süren fotoğraf ve video yüklemeleri"); up.setShowBadge(false);
        l.add(up);

        nm.createNotificationChannels(l);
        nm.deleteNotificationChannel("default"); // eski kanal kaldırılır
    }

    // --- Yönlendirici -------------------------------------------------------
    static void handle(Context ctx, Map<String, String> d) {
        // Channels must exist before anything is posted on Android 8+, so they are ensured on each
        // push.
        ensureChannels(ctx);
        String kind = val(d, "kind");
        // A missing "kind" gives "" and falls to the default branch, i.e. a social notification on
        // the "other" channel in group "sz_".
        switch (kind) {
            case "dm": showDm(ctx, d); break;
            case "call":
                // Uygulama ön plandayken arama bildirimi gösterilmez.
                if (!MainActivity.isForeground()) showCall(ctx, d);
                break;
            // A missing or non-numeric call_id parses to 0, which cancelCall ignores.
            case "call_end": cancelCall(ctx, parseInt(val(d, "call_id"))); break;
            default: showSocial(ctx, d, kind); break;
        }
    }

    static String val(Map<String, String> d, String k) {
        // Returns "" for absent keys, so callers can use isEmpty() and switch on the value without
        // null checks.
        String v = d.get(k); return v == null ? "" : v;
    }
    /**
     * Any failure, including null or text such as "abc", gives 0; callers treat 0 or less as "no
     * id".
     */
    static int parseInt(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return 0; } }

    /** Verilen yolu uygulama içi deep-link ile açan intent; '/' ile başlamayan
     *  ya da boş yol köke yönlenir. */
    static Intent openIntent(Context ctx, String url) {
        // Anything not starting with '/', such as a full http URL, is replaced by the root path.
        String path = (url == null || !url.startsWith("/")) ? "/" : url;
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // The whole path is percent-encoded into one query value, e.g. "/?dm=5" becomes
        // path=%2F%3Fdm%3D5, so its own '?' and '=' stay inside that value.
        intent.setData(Uri.parse("zenmeria://open?path=" +
            Uri.encode(path)));
        // NEW_TASK allows starting the activity from a non-activity context such as a receiver,
        // and SINGLE_TOP hands the intent to an already visible MainActivity instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    static PendingIntent openPending(Context ctx, String url, int req) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so callers pass a request code unique to the notification.
        return PendingIntent.getActivity(ctx, req, openIntent(ctx, url),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent broadcast(Context ctx, String action, int req, Intent carrier, boolean mutable) {
        Intent i = new Intent(ctx, SzActionReceiver.class);
        i.setAction(action);
        // Only the carrier's extras are copied (cid or call_id), so the receiver gets the ids
        // without any component or action from the carrier.
        if (carrier != null && carrier.getExtras() != null) i.putExtras(carrier.getExtras());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // A reply action must be mutable so the system can add the RemoteInput text; API 31+
        // requires this stated explicitly, while older versions are mutable by default.
        if (mutable) {
            if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
        } else {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(ctx, req, i, flags);
    }

    private static NotificationCompat.Builder base(Context ctx, String channel) {
        return new NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_stat_zenmeria)
            .setColor(ContextCompat.getColor(ctx, R.color.sz_notification_accent));
    }

    private static void post(Context ctx, int id, Notification n) {
        // Without the notification permission notify throws SecurityException; the notification is
        // then dropped without any error.
        try { NotificationManagerCompat.from(ctx).notify(id, n); }
        catch (SecurityException e) { /* POST_NOTIFICATIONS reddedildi */ }
    }

    static void cancel(Context ctx, int id) {
        NotificationManagerCompat.from(ctx).cancel(id);
    }

    // --- Konuşma kısayolu (paylaşım hedefi şeridinde görünmek için) ---------
    static ShortcutInfoCompat conversationShortcut(Context ctx, int chatId, String title, Bitmap avatar) {
        // A null or blank title falls back to "Sohbet", since a shortcut needs a non-empty short
        // label.
        String shortLabel = (title == null || title.trim().isEmpty()) ? "Sohbet" : title.trim();
        Person.Builder person = new Person.Builder().setName(shortLabel).setKey("c" + chatId);
        if (avatar != null) person.setIcon(IconCompat.createWithBitmap(avatar));

        // The same "c"+chatId string is the shortcut id, the person key and the locus id, which
        // links the DM notification, the share target and the conversation to one chat.
        ShortcutInfoCompat sc = new ShortcutInfoCompat.Builder(ctx, "c" + chatId)
            .setShortLabel(shortLabel)
            .setLongLived(true)
            .setIcon(avatar != null ? IconCompat.createWithBitmap(avatar)
                : IconCompat.createWithResource(ctx, R.mipmap.ic_launcher))
            .setIntent(openIntent(ctx, "/?dm=" + chatId))
            .setCategories(Collections.singleton(SHARE_CATEGORY))
            .setLocusId(new LocusIdCompat("c" + chatId))
            .setPerson(person.build())
            .build();
        try {
            // A failed push is ignored and the built shortcut is still returned, so renderDm can
            // attach it to the notification either way.
            ShortcutManagerCompat.pushDynamicShortcut(ctx, sc);
        } catch (Exception ignore) { /* kısayol hatası yok sayılır */ }
        return sc;
    }

    /** Dinamik ve uzun ömürlü konuşma kısayollarını temizler. */
    static void clearConversationShortcuts(Context ctx) {
        try {
            List<String> ids = new ArrayList<>();
            // Ids are read before removeAllDynamicShortcuts runs; after it the dynamic list would
            // be empty and the long-lived copies could no longer be found.
            for (ShortcutInfoCompat s : ShortcutManagerCompat.getDynamicShortcuts(ctx)) ids.add(s.getId());
            if (!ids.isEmpty()) ShortcutManagerCompat.removeLongLivedShortcuts(ctx, ids);
            ShortcutManagerCompat.removeAllDynamicShortcuts(ctx);
        } catch (Exception ignore) {}
    }

    // --- DM: kalıcı geçmiş + yapılandırılmış MessagingStyle ----------------
    static int dmId(int chatId) { return 100000 + (chatId % 100000); }

    private static SharedPreferences hist(Context ctx) {
        return ctx.getSharedPreferences(HIST_PREFS, Context.MODE_PRIVATE);
    }

    static void clearDm(Context ctx, int chatId) {
        hist(ctx).edit().remove("c" + chatId).apply();
    }

    static void clearAllDm(Context ctx) { hist(ctx).edit().clear().apply(); }

    /**
     * synchronized so that two pushes for the same chat cannot both read the old JSON and lose one
     * appended message.
     */
    static synchronized void appendDm(Context ctx, int chatId, boolean me, String text,
                                      String sender, String avatar, String url) {
        try {
            SharedPreferences p = hist(ctx);
            // Stored shape: {"m":[{"t":text,"ts":millis,"me":bool}], "s":sender, "a":avatar url,
            // "u":conversation url}; a chat with no entry starts from "{}".
            JSONObject o = new JSONObject(p.getString("c" + chatId, "{}"));
            JSONArray m = o.optJSONArray("m");
            if (m == null) m = new JSONArray();
            JSONObject msg = new JSONObject();
            msg.put("t", text); msg.put("ts", System.currentTimeMillis()); msg.put("me", me);
            m.put(msg);
            JSONArray trimmed = new JSONArray();
            // Keeps the last MAX_HISTORY entries: with 8 messages the copy starts at index 1, with
            // 3 it starts at 0.
            for (int i = Math.max(0, m.length() - MAX_HISTORY); i < m.length(); i++) trimmed.put(m.get(i));
            o.put("m", trimmed);
            // Sender, avatar and url are only overwritten when non-empty, so a local reply with
            // empty values keeps the other side's details.
            if (sender != null && !sender.isEmpty()) o.put("s", sender);
            if (avatar != null && !avatar.isEmpty()) o.put("a", avatar);
            if (url != null && !url.isEmpty()) o.put("u", url);
            p.edit().putString("c" + chatId, o.toString()).apply();
        } catch (Exception ignore) {}
    }

    private static void showDm(Context ctx, Map<String, String> d) {
        int chatId = parseInt(val(d, "cid"));
        // Without a usable chat id there is no history key, so the push is shown as a plain
        // notification on the messages channel.
        if (chatId <= 0) { showSocial(ctx, d, "dm"); return; }
        // Prefers the "sender" field and falls back to "title" when it is empty.
        String sender = val(d, val(d, "sender").isEmpty() ? "title" : "sender");
        appendDm(ctx, chatId, false, val(d, "body"), sender, val(d, "avatar"), val(d, "url"));
        renderDm(ctx, chatId, parseInt(val(d, "badge")), false);
    }

    /** Kayıtlı geçmişten MessagingStyle bildirimi üretir; localReply ise
     *  bildirim sessizce güncellenir. */
    static void renderDm(Context ctx, int chatId, int badge, boolean localReply) {
        JSONObject o;
        // Unreadable stored JSON ends the render without posting anything.
        try { o = new JSONObject(hist(ctx).getString("c" + chatId, "{}")); }
        catch (Exception e) { return; }
        JSONArray m = o.optJSONArray("m");
        if (m == null || m.length() == 0) return;

        String senderName = o.optString("s", "Zenmeria");
        String convUrl = o.optString("u", "/?dm=" + chatId);
        // Messages flagged "me" are attributed to this local person, all others to the chat
        // partner.
        Person me = new Person.Builder().setName("Sen").setKey("me").build();
        Person other = new Person.Builder().setName(senderName).setKey("c" + chatId).build();
        // Only the partner person is rebuilt when an avatar loads; without it the plain person
        // built above is used.
        Bitmap avatarBitmap = SzHttp.circleBitmap(o.optString("a", ""), AVATAR_PX);
        if (avatarBitmap != null) {
            other = new Person.Builder().setName(senderName).setKey("c" + chatId)
                .setIcon(IconCompat.createWithBitmap(avatarBitmap)).build();
        }
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(me);
        for (int i = 0; i < m.length(); i++) {
            JSONObject mm = m.optJSONObject(i);
            if (mm == null) continue;
            style.addMessage(mm.optString("t", ""), mm.optLong("ts", System.currentTimeMillis()),
                mm.optBoolean("me") ? me : other);
        }

        // id, id+1 and id+2 serve as request codes for the open/reply, read and dismiss intents,
        // so each chat's PendingIntents stay apart under FLAG_UPDATE_CURRENT.
        int id = dmId(chatId);
        Intent carrier = new Intent(); carrier.putExtra("cid", chatId);

        RemoteInput ri = new RemoteInput.Builder(KEY_REPLY).setLabel("Yanıt yaz…").build();
        PendingIntent replyPi = broadcast(ctx, ACTION_REPLY, id, carrier, true);
        NotificationCompat.Action reply = new NotificationCompat.Action.Builder(
            IconCompat.createWithResource(ctx, R.drawable.ic_stat_zenmeria), "Yanıtla", replyPi)
            .addRemoteInput(ri).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false).setAllowGeneratedReplies(true).build();

        PendingIntent readPi = broadcast(ctx, ACTION_READ, id + 1, carrier, false);
        NotificationCompat.Action read = new NotificationCompat.Action.Builder(
            IconCompat.createWithResource(ctx, R.drawable.ic_stat_zenmeria), "Okundu", readPi)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false).build();

        NotificationCompat.Builder b = base(ctx, CH_MESSAGES)
            .setStyle(style)
            .setContentTitle(senderName)
            .setContentIntent(openPending(ctx, convUrl, id))
            .setDeleteIntent(broadcast(ctx, ACTION_DM_DISMISSED, id + 2, carrier, false))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOnlyAlertOnce(localReply)
            .addAction(reply).addAction(read);
        if (avatarBitmap != null) b.setLargeIcon(avatarBitmap);
        // A badge of 0 or less leaves the launcher count unset.
        if (badge > 0) b.setNumber(badge);
        if (localReply) b.setSilent(true);
        // Bildirimi konuşma kısayoluna bağla.
        b.setShortcutInfo(conversationShortcut(ctx, chatId, senderName, avatarBitmap));
        post(ctx, id, b.build());
    }

    // --- Sosyal: deep-link + büyük önizleme + gruplama ----------------------
    private static void showSocial(Context ctx, Map<String, String> d, String kind) {
        String channel;
        switch (kind) {
            case "like": channel = CH_LIKES; break;
            case "comment": channel = CH_COMMENTS; break;
            case "follow": channel = CH_FOLLOWS; break;
            case "dm": channel = CH_MESSAGES; break;
            default: channel = CH_OTHER;
        }
        // Aynı tag aynı id'ye düşer, böylece yeni bildirim eskisinin yerini alır;
        // tag yoksa id zamandan türetilir.
        String tag = val(d, "tag");
        // Equal tags give equal ids, e.g. a tag hashing to 1234567 gives 1234567 % 600000 = 34567,
        // then 334567 after the offset; without a tag the current time modulo 600000 is used.
        int id = tag.isEmpty()
            ? (int) (System.currentTimeMillis() % 600000)
            : Math.abs(tag.hashCode()) % 600000;
        // The offset keeps social ids at 300000 or above, outside the DM and call ranges.
        id += 300000;

        String title = val(d, "title").isEmpty() ? "Zenmeria" : val(d, "title");
        String body = val(d, "body");
        NotificationCompat.Builder b = base(ctx, channel)
            .setContentTitle(title).setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openPending(ctx, val(d, "url"), id))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setGroup("sz_" + kind)
            .setAutoCancel(true);

        Bitmap avatar = SzHttp.circleBitmap(val(d, "avatar"), AVATAR_PX);
        if (avatar != null) b.setLargeIcon(avatar);
        Bitmap pic = SzHttp.pictureBitmap(val(d, "image"), 1024);
        // When an image loads, the big-picture style replaces the big-text style set above; the
        // large icon is hidden in the expanded view and the body moves to the summary text.
        if (pic != null) b.setStyle(new NotificationCompat.BigPictureStyle()
            .bigPicture(pic).bigLargeIcon((Bitmap) null).setSummaryText(body));

        int badge = parseInt(val(d, "badge"));
        if (badge > 0) b.setNumber(badge);
        post(ctx, id, b.build());
    }

    // --- Arama --------------------------------------------------------------
    static int callId(int callId) { return 200000 + (callId % 100000); }

    private static void showCall(Context ctx, Map<String, String> d) {
        int realId = parseInt(val(d, "call_id"));
        // A call push without a positive call_id is ignored.
        if (realId <= 0) return;
        int id = callId(realId);
        String sender = val(d, "sender").isEmpty() ? "Birisi" : val(d, "sender");
        // Every value other than exactly "voice", including an empty one, is treated as a video
        // call.
        boolean video = !"voice".equals(val(d, "call_kind"));
        String text = video ? "Görüntülü arama" : "Sesli arama";

        // Gövde dokunuşu da arama olarak etiketlenir.
        PendingIntent openPi = PendingIntent.getActivity(ctx, id,
            openIntent(ctx, "/?call=" + realId).putExtra(EXTRA_CALL, true),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The answer intent differs from the open intent by "&answer=1" and by request code id+1,
        // so the two PendingIntents do not overwrite each other.
        PendingIntent answerPi = PendingIntent.getActivity(ctx, id + 1,
            openIntent(ctx, "/?call=" + realId + "&answer=1").putExtra(EXTRA_CALL, true),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent carrier = new Intent(); carrier.putExtra("call_id", realId);
        // Decline goes to the receiver as a broadcast with the call id, so declining does not open
        // the app.
        PendingIntent declinePi = broadcast(ctx, ACTION_DECLINE, id + 2, carrier, false);

        Bitmap avatar = SzHttp.circleBitmap(val(d, "avatar"), AVATAR_PX);
        Person.Builder caller = new Person.Builder().setName(sender).setImportant(true);
        if (avatar != null) caller.setIcon(IconCompat.createWithBitmap(avatar));

        NotificationCompat.Builder b = base(ctx, CH_CALLS)
            .setContentTitle(sender).setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(openPi)
            .setFullScreenIntent(openPi, true)
            .setOngoing(true).setAutoCancel(false)
            .setTimeoutAfter(45_000); // 45 sn sonra kendiliğinden kalkar
        if (avatar != null) b.setLargeIcon(avatar);
        try {
            b.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller.build(), declinePi, answerPi)
                .setIsVideo(video));
        } catch (Exception e) {
            // CallStyle kurulamazsa klasik aksiyonlar
            b.addAction(0, "Reddet", declinePi).addAction(0, "Cevapla", answerPi);
        }
        Notification n = b.build();
        n.flags |= Notification.FLAG_INSISTENT; // zil sesi bildirim kalkana dek tekrarlanır
        post(ctx, id, n);
    }

    static void cancelCall(Context ctx, int realCallId) {
        // Uses the same mapping as showCall, so the payload's raw call id finds the posted
        // notification.
        if (realCallId > 0) cancel(ctx, callId(realCallId));
    }

    static void cancelAllCalls(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // getActiveNotifications lists only this app's notifications; the tag is passed along
        // because a notification is identified by tag and id together.
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            int id = sbn.getId();
            if (isCallNotification(id)) nm.cancel(sbn.getTag(), id);
        }
    }

    /** Arama bildirimleri ile 410/420 dışındaki bildirimleri ve DM geçmişini siler. */
    static void clearDelivered(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            int id = sbn.getId();
            if (isCallNotification(id)) continue; // çağrılar kapanmaz
            if (id == SzAudioService.NOTIF_ID || id == SzUploadService.NOTIF_ID) continue;
            nm.cancel(sbn.getTag(), id);
        }
        // Clearing the stored history means the next DM starts a new thread instead of rendering
        // the old messages again.
        clearAllDm(ctx);
    }

    // callId aralığı
    private static boolean isCallNotification(int id) {
        // Covers exactly the range produced by callId for positive ids.
        return id >= 200000 && id < 300000;
    }
}
