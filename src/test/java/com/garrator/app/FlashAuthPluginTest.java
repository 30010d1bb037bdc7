/*
 * Drives the FlashAuth plugin's commands that use no keys through WebLayer and checks their
 * effects on Robolectric's shadows: started activities, the requested orientation, MediaPlayer
 * state and posted notifications. The oauth test depends on main-looper time, because a login
 * abandoned in the tab settles only after a delay that follows resume. The notification tests also
 * call FlashNotifier.show directly to pin how a data map becomes a notification: channel, tag,
 * title, subtext, progress, ongoing flag and category. FlashNotifier.foreground is a static flag
 * that pause and resume set, so its value carries across calls within one test.
 */
package com.garrator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FlashAuthPluginTest {
  private WebLayer web;

  @Before
  public void launch() {
    web = new WebLayer();
  }

  @Test
  public void oauthResolvesWithTheDeepLinkOrCancels() throws Exception {
    // The login stays pending while the tab is open; the call id is kept so the reply can be read
    // later.
    String login = web.send("FlashAuth", "oauth", "{\"url\":\"https://login.example/authorize\"}");
    Intent tab = awaitTab();
    assertEquals(Intent.ACTION_VIEW, tab.getAction());
    assertEquals("https://login.example/authorize", tab.getDataString());
    // Delivering the app's deep link to the activity resolves the pending login with the full
    // link, query included.
    web.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("flasheat://auth?code=7")));
    assertEquals("flasheat://auth?code=7", web.reply(login).getJSONObject("data").getString("url"));

    // Back from the tab without the link: canceled after the grace delay.
    String back = web.send("FlashAuth", "oauth", "{\"url\":\"https://login.example/authorize\"}");
    awaitTab();
    // Pausing and resuming stands in for the user returning from the tab without the link.
    web.controller.pause().resume();
    // 700 ms after resume the call is still pending; after 100 ms more, 800 in all, it is
    // rejected, so the grace delay lies between 700 and 800 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    assertFalse(web.replied(back));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals("canceled", web.reply(back).getJSONObject("error").getString("message"));

    // A second call cancels the first.
    String first = web.send("FlashAuth", "oauth", "{\"url\":\"https://login.example/a\"}");
    // Starting a second login rejects the first with "canceled" right away, with no looper idling.
    web.send("FlashAuth", "oauth", "{\"url\":\"https://login.example/b\"}");
    assertEquals("canceled", web.reply(first).getJSONObject("error").getString("message"));
    // A call without a url is rejected with "arguments".
    assertEquals("arguments", web.rejected("FlashAuth", "oauth", "{}"));
  }

  @Test
  public void alarmPlaysTheOrderSoundOnTheAlarmStream() throws Exception {
    // Gives every data source a 2000 ms duration so the shadow player can prepare and start.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    MediaPlayer[] created = new MediaPlayer[1];
    // Captures the player the plugin creates, which the plugin does not hand out.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);

    // With on true and no loop field, the sound loops by default, here at volume 0.5.
    web.resolved("FlashAuth", "alarm", "{\"on\":true,\"volume\":0.5}");
    ShadowMediaPlayer player = shadowOf(created[0]);
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    assertEquals(AudioAttributes.USAGE_ALARM, player.getAudioAttributes().getUsage());
    assertTrue(created[0].isLooping());
    assertEquals(0.5f, player.getLeftVolume(), 0.001f);

    // A second on call reuses the same player: volume 1.5 is clamped to 1, and loop false stops
    // the looping.
    web.resolved("FlashAuth", "alarm", "{\"on\":true,\"volume\":1.5,\"loop\":false}");
    assertEquals(1f, player.getLeftVolume(), 0.001f);
    assertFalse(created[0].isLooping());

    web.resolved("FlashAuth", "alarm", "{\"on\":false}");
    // Turning the alarm off releases the player, leaving it in END.
    assertEquals(ShadowMediaPlayer.State.END, player.getState());
  }

  @Test
  public void orientationSettingsAndPushCheck() throws Exception {
    // mode "all" maps to FULL_USER and "portrait" to PORTRAIT.
    web.resolved("FlashAuth", "orientation", "{\"mode\":\"all\"}");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, web.activity.getRequestedOrientation());
    web.resolved("FlashAuth", "orientation", "{\"mode\":\"portrait\"}");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, web.activity.getRequestedOrientation());

    web.resolved("FlashAuth", "openSettings", "{}");
    // openSettings starts the notification settings screen for this app's package.
    Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals("com.garrator.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

    // This build bundles no push configuration.
    assertFalse(web.resolved("FlashAuth", "pushReady", "{}").getBoolean("ready"));
  }

  @Test
  public void debugNotifyPostsThroughFlashNotifierInDebugBuildsOnly() throws Exception {
    // The nested live value is itself a JSON string, escaped twice, once for Java and once for the
    // outer JSON. The closing brace is left off so each call can append its own fields.
    String data = "{\"data\":{\"orderToken\":\"t-9\",\"number\":\"42\",\"restaurant\":\"Chez Léa\","
        + "\"live\":\"{\\\"step\\\":1,\\\"label\\\":\\\"En préparation\\\",\\\"detail\\\":\\\"10 min\\\"}\"}";
    // Without the debuggable flag the command is rejected with "unavailable".
    assertEquals("unavailable", web.rejected("FlashAuth", "debugNotify", data + "}"));

    // Marking the app debuggable at runtime enables the command within this same test.
    web.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    web.resolved("FlashAuth", "debugNotify", data + ",\"foreground\":false}");
    // The orderToken becomes the notification tag, with id 1.
    Notification n = notifications().getNotification("t-9", 1);
    assertEquals(FlashNotifier.CH_ORDER, n.getChannelId());
    // The title joins label and detail with " · ", and the subtext joins "N° " plus the number
    // with the restaurant.
    assertEquals("En préparation · 10 min", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("N° 42 · Chez Léa", n.extras.getString(Notification.EXTRA_SUB_TEXT));
    // Progress shows step 1 of a maximum of 3; a step below the maximum keeps the notification
    // ongoing.
    assertEquals(3, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals(1, n.extras.getInt(Notification.EXTRA_PROGRESS));
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // Posted in the background, the notification has no group.
    assertNull(n.getGroup());
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    // Tapping it opens MainActivity with the order token as an extra.
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("t-9", tap.getStringExtra("orderToken"));

    // In the foreground the post is silent, and the flag is restored after.
    assertTrue(FlashNotifier.foreground);
    web.resolved("FlashAuth", "debugNotify", data + ",\"foreground\":true}");
    // A post made in the foreground lands in the "silent" group.
    assertEquals("silent", notifications().getNotification("t-9", 1).getGroup());
    web.controller.pause();
    // Once the activity is paused, foreground is false; a foreground:true call sets it only for
    // its post and leaves it false afterwards.
    web.resolved("FlashAuth", "debugNotify", data + ",\"foreground\":true}");
    assertFalse(FlashNotifier.foreground);
  }

  @Test
  public void flashNotifierRules() {
    Map<String, String> data = new HashMap<>();
    // An unknown channel falls back to CH_ORDER, and malformed live JSON still yields a plain
    // notification titled from title.
    data.put("channel", "unknown");
    data.put("orderId", "o-1");
    data.put("title", "Commande");
    data.put("live", "{not json");
    FlashNotifier.show(web.activity, data, null);
    // With no tag, orderId supplies the tag.
    Notification plain = notifications().getNotification("o-1", 1);
    assertEquals(FlashNotifier.CH_ORDER, plain.getChannelId());
    assertEquals("Commande", plain.extras.getString(Notification.EXTRA_TITLE));
    // Plain notifications are dismissed when tapped.
    assertTrue((plain.flags & Notification.FLAG_AUTO_CANCEL) != 0);

    data.put("channel", FlashNotifier.CH_NEW);
    // When both are present, tag wins over orderId, and the CH_NEW channel marks the notification
    // as a call.
    data.put("tag", "new-1");
    FlashNotifier.show(web.activity, data, null);
    assertEquals(NotificationCompat.CATEGORY_CALL, notifications().getNotification("new-1", 1).category);

    // A final step: not ongoing; a detail already in the label is not repeated; restaurant alone.
    Map<String, String> done = new HashMap<>();
    done.put("restaurant", "Chez Léa");
    done.put("body", "Bon appétit");
    done.put("live", "{\"step\":3,\"label\":\"Prête · comptoir\",\"detail\":\"comptoir\"}");
    FlashNotifier.show(web.activity, done, null);
    // With neither tag nor orderId, the tag is "flasheat".
    Notification ready = notifications().getNotification("flasheat", 1);
    assertEquals("Prête · comptoir", ready.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Bon appétit", ready.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Chez Léa", ready.extras.getString(Notification.EXTRA_SUB_TEXT));
    assertEquals(3, ready.extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(0, ready.flags & Notification.FLAG_ONGOING_EVENT);
    // A finished order is categorized as a status update.
    assertEquals(NotificationCompat.CATEGORY_STATUS, ready.category);
  }

  @Test
  public void fixedAnswers() throws Exception {
    // The wallet, apple, google, live and review commands give fixed answers: false flags,
    // "unsupported", or an empty resolve.
    JSONObject wallet = web.resolved("FlashAuth", "walletReady", "{}");
    assertFalse(wallet.getBoolean("applePay"));
    assertFalse(wallet.getBoolean("device"));
    assertEquals("unsupported", web.rejected("FlashAuth", "apple", "{}"));
    assertEquals("unsupported", web.rejected("FlashAuth", "google", "{}"));
    JSONObject live = web.resolved("FlashAuth", "liveSetup", "{}");
    assertFalse(live.getBoolean("supported"));
    assertFalse(live.getBoolean("enabled"));
    assertEquals("unsupported", web.resolved("FlashAuth", "liveFollow", "{}").getString("result"));
    assertNotNull(web.resolved("FlashAuth", "liveEnd", "{}"));
    assertNotNull(web.resolved("FlashAuth", "requestReview", "{}"));
  }

  private Intent awaitTab() throws InterruptedException {
    // settle and then idling the main looper let the queued call start its intent before it is
    // read; getNextStartedActivity also removes it from the queue.
    web.settle();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(web.activity).getNextStartedActivity();
  }

  private ShadowNotificationManager notifications() {
    return shadowOf(web.activity.getSystemService(NotificationManager.class));
  }
}
