/*
 * Drives MainActivity from the page's side in Robolectric tests. The constructor starts the
 * activity and reaches its shadowed WebView, and send posts a JSON message to the bridge's
 * androidBridge interface. reply and replied then scan the scripts that WebView recorded for a
 * fromNative call with the matching callbackId. Each scan first idles the main looper, so work the
 * bridge posted there runs before the list is read. settle instead waits on the bridge's executor
 * and leaves the main looper alone.
 */
package com.garrator.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;
import com.garrator.app.stubs.ShadowSystemWebView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Plays the web page's part: launches MainActivity, sends plugin calls through the bridge's
 * androidBridge interface as the page does, and reads the replies that the bridge evaluates.
 */
final class WebLayer {
  private static final String REPLY = "window.Capacitor.fromNative(";
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final ShadowSystemWebView webView;
  private int lastCallbackId;

  WebLayer() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = Shadow.extract(activity.getBridge().getWebView());
  }

  /** Sends a call, options as JSON, and returns its callback id. */
  String send(String pluginId, String method, String options) {
    // Ids start at 1 and grow per instance, so the first send gives "1", and each call's replies
    // can be told apart from another call's.
    String id = String.valueOf(++lastCallbackId);
    MessageHandler handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    // The message is joined with no escaping, so pluginId and method must hold no quotes, and
    // options must already be JSON text, such as "{}".
    handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** The next reply (or event) for that callback id: {success, data} or {success, error}. */
  JSONObject reply(String id) throws Exception {
    // Polls every 10 ms for up to five seconds, because a plugin may answer from its own thread
    // after the looper has gone idle.
    long end = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < end) {
      int found = find(id);
      // Removing the script makes each reply count once, so a later event for the same id is found
      // by the next call.
      if (found >= 0) return parse(webView.getEvaluatedScripts().remove(found));
      Thread.sleep(10);
    }
    throw new AssertionError("no reply for call " + id);
  }

  /** Whether a reply for that id has come, without waiting for one. */
  boolean replied(String id) throws Exception {
    return find(id) >= 0;
  }

  /** Runs the main thread's pending work, then gives the index of the first reply for that id. */
  private int find(String id) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    List<String> scripts = webView.getEvaluatedScripts();
    for (int i = 0; i < scripts.size(); i++) {
      // Scripts without the reply prefix give null and are skipped. A reply whose JSON does not
      // parse throws here.
      JSONObject result = parse(scripts.get(i));
      if (result != null && id.equals(result.optString("callbackId"))) return i;
    }
    return -1;
  }

  /** The result that a reply script hands to the page, or null for another script. */
  private static JSONObject parse(String script) throws Exception {
    if (!script.startsWith(REPLY)) return null;
    // Cuts the prefix and the last character: "window.Capacitor.fromNative({...})" leaves "{...}",
    // so the script must end right after its closing parenthesis.
    return new JSONObject(script.substring(REPLY.length(), script.length() - 1));
  }

  /** Waits until the plugin thread has run the calls sent so far; the main thread stays still. */
  void settle() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    // The latch counts down only when the bridge's executor reaches this task. Replies posted to
    // the main thread stay unread until reply or replied idles the looper.
    activity.getBridge().execute(done::countDown);
    if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("plugin thread busy");
  }

  JSONObject call(String pluginId, String method, String options) throws Exception {
    return reply(send(pluginId, method, options));
  }

  /** The data of a successful reply; fails on an error reply. */
  JSONObject resolved(String pluginId, String method, String options) throws Exception {
    JSONObject reply = call(pluginId, method, options);
    if (!reply.getBoolean("success")) throw new AssertionError("rejected: " + reply);
    // A reply with no data, or with data that is not an object, gives an empty object rather than
    // null.
    return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
  }

  /** The error message of a rejected reply; fails on a successful one. */
  String rejected(String pluginId, String method, String options) throws Exception {
    JSONObject reply = call(pluginId, method, options);
    if (reply.getBoolean("success")) throw new AssertionError("resolved: " + reply);
    // Throws JSONException if the error has no message.
    return reply.getJSONObject("error").getString("message");
  }
}
