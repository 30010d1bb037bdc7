/*
 * Drives the FlashLocation plugin through WebLayer with a shadowed LocationManager and simulated
 * permission answers. A test registers an event listener with addListener, keeps its call id, and
 * reads the latest event for that id after start, simulateLocation or a permission answer.
 * Listening follows both the started state and the activity lifecycle: updates run on GPS and
 * network while the plugin is started and the activity resumed, stop on pause, come back on
 * resume, and stay off after stop. answerPermission plays the system dialog so the plugin gets its
 * result the same way as on a device.
 */
package com.garrator.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class FlashLocationPluginTest {
  /**
   * Both location permissions, which the tests always grant or deny together.
   */
  private static final String[] LOCATION = {
    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
  };
  private WebLayer web;
  private ShadowLocationManager locations;

  @Before
  public void launch() {
    web = new WebLayer();
    // The shadow of the activity's LocationManager, used to enable providers, seed last-known
    // fixes and inspect listeners.
    locations = shadowOf((LocationManager) web.activity.getSystemService(Context.LOCATION_SERVICE));
  }

  @Test
  public void askAnswersWithThePermissionState() throws Exception {
    // With nothing granted, ask shows the dialog, and its reply waits for the answer.
    String denied = web.send("FlashLocation", "ask", "{}");
    answerPermission(false);
    assertEquals("denied", web.reply(denied).getJSONObject("data").getString("state"));

    String granted = web.send("FlashLocation", "ask", "{}");
    answerPermission(true);
    assertEquals("granted", web.reply(granted).getJSONObject("data").getString("state"));
    // Once the permissions are granted, ask resolves at once without a dialog.
    assertEquals("granted", web.resolved("FlashLocation", "ask", "{}").getString("state"));
  }

  @Test
  public void startSendsPositionsFromGpsAndNetworkUntilStopped() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    // Both seeded fixes are 10 s old, within the one-minute limit; the GPS fix has 80 m accuracy,
    // the network fix 20 m.
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 80, 10_000));
    locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 20, 10_000));
    // The listener call stays open and receives each position event.
    String position = web.send("FlashLocation", "addListener", "{\"eventName\":\"position\"}");

    assertEquals("granted", web.resolved("FlashLocation", "start", "{}").getString("state"));
    // The event read here has accuracy 20, the network fix's, not the GPS fix's 80.
    assertEquals(20, web.reply(position).getJSONObject("data").getDouble("accuracy"), 0.01);
    assertWatching(true);

    // A live update with 5 m accuracy reaches the listener with its coordinates.
    locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 5, 0));
    JSONObject moved = web.reply(position).getJSONObject("data");
    assertEquals(48.85, moved.getDouble("lat"), 1e-9);
    assertEquals(2.35, moved.getDouble("lng"), 1e-9);
    assertEquals(5, moved.getDouble("accuracy"), 0.01);

    // Pause removes the provider listeners, and resume restores them while the plugin is started.
    web.controller.pause();
    assertWatching(false);
    web.controller.resume();
    assertWatching(true);
    web.resolved("FlashLocation", "stop", "{}");
    assertWatching(false);
    // After stop, a resume does not restart updates.
    web.controller.pause().resume();
    assertWatching(false);
  }

  @Test
  public void startReportsUnavailableProvidersAndDeniedPermission() throws Exception {
    // Errors arrive on a separate event listener.
    String error = web.send("FlashLocation", "addListener", "{\"eventName\":\"error\"}");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    // A stale fix (over a minute old) is not sent.
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 5, 61_000));
    web.resolved("FlashLocation", "start", "{}");
    // With both providers off, start still resolves but sends an "unavailable" error event.
    assertEquals("unavailable", web.reply(error).getJSONObject("data").getString("code"));
    web.resolved("FlashLocation", "stop", "{}");

    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
    // With the permissions denied, start asks first, so it is sent and left pending.
    String start = web.send("FlashLocation", "start", "{}");
    answerPermission(false);
    // A refusal yields both a "denied" error event and a start reply with state denied.
    assertEquals("denied", web.reply(error).getJSONObject("data").getString("code"));
    assertEquals("denied", web.reply(start).getJSONObject("data").getString("state"));
  }

  /** The user answers the system permission dialog. */
  private void answerPermission(boolean grant) throws InterruptedException {
    // settle and an idle main looper let the plugin issue its permission request before it is
    // read.
    web.settle();
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.PermissionsRequest request = shadowOf(web.activity).getLastRequestedPermission();
    // One result per requested permission, all set to the same answer.
    int[] results = new int[request.requestedPermissions.length];
    java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // The shadow application's state is updated too, so later permission checks agree with the
    // answer.
    if (grant) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    } else {
      shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
    }
    // Delivered as the system's permission screen returns it.
    Intent answer = new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
    // dispatchRequestPermissionsResult is not public, so it is called by reflection with the
    // request code the activity used.
    ReflectionHelpers.callInstanceMethod(Activity.class, web.activity, "dispatchRequestPermissionsResult",
        ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
  }

  private void assertWatching(boolean watching) {
    // Idling first runs any posted registration or removal of listeners before they are inspected.
    shadowOf(Looper.getMainLooper()).idle();
    for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
      // Each provider is checked separately, and the provider name labels a failure.
      assertEquals(provider, watching, !locations.getLocationUpdateListeners(provider).isEmpty());
    }
  }

  private static Location fix(String provider, float accuracy, long age) {
    Location location = new Location(provider);
    location.setLatitude(48.85);
    location.setLongitude(2.35);
    location.setAccuracy(accuracy);
    // age is subtracted from the current time, so a larger age means an older fix; 61_000 is just
    // over a minute.
    location.setTime(System.currentTimeMillis() - age);
    return location;
  }
}
