/*
 * Posts the app's notifications. ensureChannels creates three channels (order tracking, a
 * new-order alarm and restaurant events), each with its own sound settings. show turns a string
 * data map into one notification on one of those channels. show always calls ensureChannels first,
 * then renders either a step-based order tracker from a JSON "live" field or a plain title and
 * body. Each post uses a tag taken from the map with id 1, so a later map with the same tag
 * replaces the earlier notification; the activity's foreground flag makes posts silent while the
 * app is visible.
 */
package com.garrator.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shared notification builder: channels, sound, icon & behaviour live here.
 *
 * - Channel "flasheat": customer order tracking, high importance, with sound.
 * - Channel "orders": new-order alert for staff, high importance, with sound.
 * - Channel "restaurant": status/admin events.
 *
 * When the app is in the foreground the notification is posted silently.
 */
final class FlashNotifier {
  /**
   * ensureChannels only configures an id that does not exist yet, so changing a channel's sound or
   * importance there does not reach a device that already has that id.
   */
  static final String CH_ORDER = "flasheat";
  static final String CH_NEW = "orders";
  static final String CH_RESTAURANT = "restaurant";
  static final int RED = 0xFFE20203;

  // True while the activity is resumed: notifications are posted silently.
  static volatile boolean foreground = false;

  private FlashNotifier() {}

  private static Uri rawResource(Context ctx, int resId) {
    return Uri.parse("android.resource://" + ctx.getPackageName() + "/" + resId);
  }

  static void ensureChannels(Context ctx) {
    // Channels exist only from API 26, so older versions return here and rely on the builder's
    // priority.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;
    AudioAttributes ringAttrs = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    // The new-order channel plays with alarm usage and order tracking with notification-event
    // usage, so each follows the matching system volume.
    AudioAttributes alarmAttrs = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

    if (nm.getNotificationChannel(CH_ORDER) == null) {
      NotificationChannel c = new NotificationChannel(CH_ORDER, "Suivi de vos commandes", NotificationManager.IMPORTANCE_HIGH);
      c.setDescription("Envoyée, en préparation, prête : chaque étape de votre commande");
      c.setSound(rawResource(ctx, R.raw.flasheat), ringAttrs);
      c.enableVibration(true);
      c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(c);
    }
    if (nm.getNotificationChannel(CH_NEW) == null) {
      NotificationChannel c = new NotificationChannel(CH_NEW, "Nouvelles commandes", NotificationManager.IMPORTANCE_HIGH);
      c.setDescription("Sonne à chaque nouvelle commande, jusqu'à ce qu'on la voie");
      c.setSound(rawResource(ctx, R.raw.order), alarmAttrs);
      c.enableVibration(true);
      c.enableLights(true);
      c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(c);
    }
    if (nm.getNotificationChannel(CH_RESTAURANT) == null) {
      NotificationChannel c = new NotificationChannel(CH_RESTAURANT, "Restaurant", NotificationManager.IMPORTANCE_HIGH);
      c.setDescription("Commande annulée, carte refusée, précommandes, signalements");
      nm.createNotificationChannel(c);
    }
  }

  /** Build + post one notification from a data map. */
  static void show(Context ctx, Map<String, String> data, String messageId) {
    ensureChannels(ctx);
    // Any channel value other than the two staff channels, null included, falls back to order
    // tracking.
    String channel = data.get("channel");
    if (!CH_NEW.equals(channel) && !CH_RESTAURANT.equals(channel)) channel = CH_ORDER;

    String title = nz(data.get("title"), "FlashEat");
    String body = nz(data.get("body"), "");
    // The tag tries tag, orderToken, orderId and then a constant, skipping null or empty values.
    // For example, no tag with orderToken "abc" gives "abc", so every update for that order
    // replaces one notification.
    String tag = nz(data.get("tag"), nz(data.get("orderToken"), nz(data.get("orderId"), "flasheat")));

    // Tap → open app with the message id and order extras.
    Intent launch = new Intent(ctx, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    String id = messageId != null ? messageId : ("fe-" + System.currentTimeMillis());
    launch.putExtra("google.message_id", id);
    for (String k : new String[]{ "orderToken", "orderId", "step", "kind" }) {
      if (data.get(k) != null) launch.putExtra(k, data.get(k));
    }
    // The request code comes from the tag, so each tag keeps its own PendingIntent, and
    // FLAG_UPDATE_CURRENT refreshes its extras on each repost.
    PendingIntent pi = PendingIntent.getActivity(ctx, tag.hashCode(), launch,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
        .setSmallIcon(R.drawable.ic_stat_flasheat)
        .setColor(RED)
        .setContentIntent(pi)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setWhen(System.currentTimeMillis())
        .setShowWhen(true);

    // Structured "live" payload: progress value, stage label, detail line,
    // and a compact label for the live-update chip.
    JSONObject live = null;
    // A missing or malformed live value leaves live null, so the plain branch renders the
    // notification.
    try { if (data.get("live") != null) live = new JSONObject(data.get("live")); } catch (Exception ignored) {}
    boolean order = CH_ORDER.equals(channel);
    if (order && live != null) {
      int step = live.optInt("step", -1);
      String label = live.optString("label", "");
      String detail = live.isNull("detail") ? "" : live.optString("detail", "");
      String shortLabel = live.optString("short", label);
      String restaurant = nz(data.get("restaurant"), "");
      String number = nz(data.get("number"), "");
      // Steps 0 to 2 keep the notification ongoing. Step 3 or more makes it dismiss on tap, and a
      // missing step (-1) shows no progress at all.
      boolean active = step >= 0 && step < 3;
      // Example: number "42" with restaurant "R" gives "N° 42 · R", while a restaurant alone gives
      // "R" without the separator.
      String rowLine = (number.isEmpty() ? "" : "N° " + number) +
        (restaurant.isEmpty() ? "" : (number.isEmpty() ? "" : " · ") + restaurant);
      // Example: label "Prête" with detail "5 min" gives "Prête · 5 min". The detail is skipped if
      // the label already contains it, and an empty body takes this title.
      String content = label.isEmpty() ? body : label;
      if (!detail.isEmpty() && !content.contains(detail)) content += " · " + detail;
      if (body.isEmpty()) body = content;

      b.setContentTitle(content)
       .setContentText(body)
       .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
       .setCategory(active ? NotificationCompat.CATEGORY_PROGRESS : NotificationCompat.CATEGORY_STATUS)
       .setOngoing(active)
       .setAutoCancel(!active);
      if (!rowLine.isEmpty()) b.setSubText(rowLine);
      if (step >= 0) {
        // On API 36 and above, progress is drawn as three equal accent-coloured segments,
        // replacing the big-text style. The promoted chip with the short label is requested only
        // while active.
        if (Build.VERSION.SDK_INT >= 36) {
          NotificationCompat.ProgressStyle ps = new NotificationCompat.ProgressStyle()
            .setStyledByProgress(true).setProgress(Math.min(step, 3));
          List<NotificationCompat.ProgressStyle.Segment> segments = new ArrayList<>();
          for (int s = 0; s < 3; s++) segments.add(new NotificationCompat.ProgressStyle.Segment(1).setColor(RED));
          ps.setProgressSegments(segments);
          b.setStyle(ps);
          if (active) b.setRequestPromotedOngoing(true).setShortCriticalText(shortLabel);
        } else {
          // Older versions get a plain bar with a maximum of 3; step 5 shows 3 of 3.
          b.setProgress(3, Math.min(step, 3), false);
        }
      }
    } else {
      // Non-tracking notifications always dismiss on tap, using the call category for new orders
      // and the message category otherwise.
      b.setContentTitle(title).setContentText(body)
       .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
       .setAutoCancel(true)
       .setCategory(CH_NEW.equals(channel) ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_MESSAGE);
    }
    // Silent keeps the notification in the shade but suppresses its sound and vibration.
    if (foreground) b.setSilent(true);

    Notification n = b.build();
    try {
      // A SecurityException from posting is dropped, and nothing is shown.
      NotificationManagerCompat.from(ctx).notify(tag, 1, n);
    } catch (SecurityException ignored) {}
  }

  private static String nz(String s, String d) { return s == null || s.isEmpty() ? d : s; }
}
