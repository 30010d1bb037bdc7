/*
 * Drives the SmsCode plugin through WebLayer and plays the Play services SMS broadcast by hand.
 * Robolectric has no Play services, so a start call fails on its own unless the test delivers the
 * broadcast first; deliver does this right after settle, before the main looper runs. receiver()
 * finds the plugin's registered receiver, and its absence after each answer shows the receiver is
 * unregistered once a start is settled.
 */
package com.garrator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class SmsCodePluginTest {
  private WebLayer web;

  @Before
  public void launch() {
    web = new WebLayer();
  }

  @Test
  public void hashOfPackageAndSigningCertificate() throws Exception {
    PackageInfo info = shadowOf(web.activity.getPackageManager()).getInternalMutablePackageInfo("com.garrator.app");
    // An empty SigningInfo has no signatures, so hash is rejected with "no signature".
    info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
    assertEquals("no signature", web.rejected("SmsCode", "hash", "{}"));

    // The byte content only has to be stable; the hash reads it through toCharsString.
    Signature certificate = new Signature(new byte[] { 0x30, (byte) 0x82, 0x01, 0x0a, 0x02, 0x01 });
    ShadowSigningInfo signing = Shadow.extract(info.signingInfo);
    signing.setSignatures(new Signature[] { certificate });
    String hash = web.resolved("SmsCode", "hash", "{}").getString("hash");
    // The expected value is the SHA-256 of the package name, a space and the signature's
    // toCharsString form, cut to 9 bytes, base64-encoded and cut to 11 characters. Nine bytes are
    // 72 bits, exactly 12 base64 characters with no padding, of which 11 are kept.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(
        ("com.garrator.app " + certificate.toCharsString()).getBytes(StandardCharsets.UTF_8));
    assertEquals(11, hash.length());
    assertEquals(java.util.Base64.getEncoder().encodeToString(Arrays.copyOf(digest, 9)).substring(0, 11), hash);
  }

  @Test
  public void startWaitsForTheRetrievedSms() throws Exception {
    String waiting = web.send("SmsCode", "start", "{}");
    // A success status passes the whole SMS text back as message.
    deliver(new Status(CommonStatusCodes.SUCCESS), "Code 4821 ab12cd34ef5");
    assertEquals("Code 4821 ab12cd34ef5", web.reply(waiting).getJSONObject("data").getString("message"));
    assertNull(receiver());

    String timedOut = web.send("SmsCode", "start", "{}");
    // A timeout resolves rather than rejects, with timeout true.
    deliver(new Status(CommonStatusCodes.TIMEOUT), null);
    assertTrue(web.reply(timedOut).getJSONObject("data").getBoolean("timeout"));
    assertNull(receiver());
  }

  @Test
  public void stopResolvesTheWaitingStart() throws Exception {
    String waiting = web.send("SmsCode", "start", "{}");
    // stop is sent while start is still waiting.
    String stop = web.send("SmsCode", "stop", "{}");
    // The main thread, where Play services answers, runs only once stop has taken the receiver.
    web.settle();
    assertNull(receiver());
    // The waiting start resolves with stopped, and stop itself reports success.
    assertTrue(web.reply(waiting).getJSONObject("data").getBoolean("stopped"));
    assertTrue(web.reply(stop).getBoolean("success"));
  }

  @Test
  public void startWithoutPlayServicesIsUnavailable() throws Exception {
    // With no broadcast delivered, start resolves with unavailable and leaves no receiver behind.
    JSONObject answer = web.resolved("SmsCode", "start", "{}");
    assertTrue(answer.getBoolean("unavailable"));
    assertNull(receiver());
  }

  /**
   * Play services' broadcast, delivered on the main thread before that thread runs anything else,
   * so the absent service's failure can't settle the call first.
   */
  private void deliver(Status status, String message) throws Exception {
    Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
        .putExtra(SmsRetriever.EXTRA_STATUS, status)
        .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
    // settle lets start register its receiver; onReceive is then called directly instead of a
    // broadcast being sent.
    web.settle();
    receiver().onReceive(RuntimeEnvironment.getApplication(), sms);
  }

  /** The registered SMS receiver, which only a holder of Play services' send permission reaches. */
  private static BroadcastReceiver receiver() {
    for (ShadowApplication.Wrapper wrapper
        : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
      if (wrapper.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION)) {
        // Fails the test if the receiver was registered without Play services' send permission.
        assertEquals(SmsRetriever.SEND_PERMISSION, wrapper.broadcastPermission);
        return wrapper.broadcastReceiver;
      }
    }
    return null;
  }
}
