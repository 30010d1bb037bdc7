/*
 * Drives the FlashAuth plugin through WebLayer calls, as the page would, and checks its
 * keystore-backed results with standard Java crypto. It covers values stored encrypted in the
 * fe_secure preferences, a presence key that signs only after a biometric prompt, and an attested
 * key whose assertions verify against the attestation leaf. Each test gets a new WebLayer after
 * AndroidKeyStoreProvider.install(), so the test itself can also load an "AndroidKeyStore"
 * KeyStore. Calls that wait on the user go through send, then awaitPrompt, then a
 * ShadowUserAtBiometricPrompt answer, and only then reply. resolved and rejected serve calls that
 * answer without user input.
 */
package com.garrator.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.util.Base64;

import com.garrator.app.stubs.AndroidKeyStoreProvider;
import com.garrator.app.stubs.ShadowUserAtBiometricPrompt;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUserAtBiometricPrompt.class)
public class FlashAuthKeystoreTest {
  /**
   * Fresh for each test; its activity, controller and call helpers carry all interaction with the
   * plugin.
   */
  private WebLayer web;

  @Before
  public void launch() {
    // Installed before the WebLayer is built, so the provider is present for everything the test
    // and the plugin do afterwards.
    AndroidKeyStoreProvider.install();
    web = new WebLayer();
  }

  @Test
  public void secureStorageKeepsValuesEncrypted() throws Exception {
    web.resolved("FlashAuth", "secureSet", "{\"key\":\"token\",\"value\":\"abc\"}");
    // The same preferences file the stored value lands in, read directly so its stored form can be
    // checked.
    SharedPreferences prefs = web.activity.getSharedPreferences("fe_secure", Context.MODE_PRIVATE);
    // IV, then "abc" and the GCM tag.
    assertEquals(12 + 3 + 16, Base64.decode(prefs.getString("token", ""), Base64.NO_WRAP).length);
    // Reading the key back decrypts the stored blob to the original text.
    assertEquals("abc", web.resolved("FlashAuth", "secureGet", "{\"key\":\"token\"}").getString("value"));

    web.resolved("FlashAuth", "secureRemove", "{\"key\":\"token\"}");
    // After secureRemove the reply has no value field at all, not an empty one.
    assertFalse(web.resolved("FlashAuth", "secureGet", "{\"key\":\"token\"}").has("value"));
    // A call without a key argument is rejected with the message "key".
    assertEquals("key", web.rejected("FlashAuth", "secureGet", "{}"));

    // A blob that no longer decrypts reads as absent and is dropped.
    web.resolved("FlashAuth", "secureSet", "{\"key\":\"token\",\"value\":\"abc\"}");
    byte[] blob = Base64.decode(prefs.getString("token", ""), Base64.NO_WRAP);
    // Flipping one bit of the last byte corrupts the GCM tag, so decryption fails authentication
    // even though the length still looks right.
    blob[blob.length - 1] ^= 1;
    prefs.edit().putString("token", Base64.encodeToString(blob, Base64.NO_WRAP)).commit();
    assertFalse(web.resolved("FlashAuth", "secureGet", "{\"key\":\"token\"}").has("value"));
    // The failed read also deletes the entry, so the corrupt blob is not kept.
    assertFalse(prefs.contains("token"));
  }

  @Test
  public void presenceAvailabilityFollowsLockScreenAndStrongBiometrics() throws Exception {
    // With no biometric able to authenticate and no secure lock screen, available is false and
    // biometry reads "none".
    biometrics().setCanAuthenticate(false);
    JSONObject none = web.resolved("FlashAuth", "presenceAvailable", "{}");
    assertFalse(none.getBoolean("available"));
    assertEquals("none", none.getString("biometry"));

    // secureDevice sets both a secure keyguard and passing biometrics; availability then turns
    // true and reports fingerprint.
    secureDevice();
    JSONObject strong = web.resolved("FlashAuth", "presenceAvailable", "{}");
    assertTrue(strong.getBoolean("available"));
    assertEquals("fingerprint", strong.getString("biometry"));
  }

  @Test
  public void presenceSignsTheMessageAfterThePrompt() throws Exception {
    // On an unsecured device presence resolves with available false instead of prompting; without
    // a message it is rejected with "arguments".
    assertFalse(web.resolved("FlashAuth", "presence", "{\"message\":\"order 42\"}").getBoolean("available"));
    assertEquals("arguments", web.rejected("FlashAuth", "presence", "{}"));

    secureDevice();
    // send returns a call id at once, because the reply waits on the prompt.
    String signing = web.send("FlashAuth", "presence", "{\"message\":\"order 42\",\"reason\":\"Confirmer\"}");
    awaitPrompt();
    // The simulated user passes the prompt; only after this does the pending call carry a
    // signature.
    ShadowUserAtBiometricPrompt.succeed();
    JSONObject signed = web.reply(signing).getJSONObject("data");
    assertTrue(signed.getBoolean("available"));

    KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
    keystore.load(null);
    // The signing key lives under the alias fe_presence_v1; its certificate supplies the public
    // key to compare against and verify with.
    X509Certificate cert = (X509Certificate) keystore.getCertificate("fe_presence_v1");
    byte[] der = cert.getPublicKey().getEncoded();
    byte[] point = Base64.decode(signed.getString("publicKey"), Base64.NO_WRAP);
    assertEquals(65, point.length);
    // The reported publicKey is the raw 65-byte point, which forms the tail of the DER public key
    // encoding.
    assertArrayEquals(Arrays.copyOfRange(der, der.length - 65, der.length), point);
    Signature verify = Signature.getInstance("SHA256withECDSA");
    verify.initVerify(cert.getPublicKey());
    verify.update("order 42".getBytes(StandardCharsets.UTF_8));
    // The signature covers the UTF-8 bytes of the message alone; the reason text is not part of
    // it.
    assertTrue(verify.verify(Base64.decode(signed.getString("signature"), Base64.NO_WRAP)));

    String canceled = web.send("FlashAuth", "presence", "{\"message\":\"order 43\"}");
    awaitPrompt();
    // Canceling the prompt rejects the call with "canceled".
    ShadowUserAtBiometricPrompt.cancel();
    assertEquals("canceled", web.reply(canceled).getJSONObject("error").getString("message"));
  }

  @Test
  public void attestationBindsTheChallengeAndSignsWithTheAttestedKey() throws Exception {
    JSONObject first = web.resolved("FlashAuth", "attestKey", "{\"challenge\":\"c-1\"}");
    // The attestation string is dot-separated: the "android" label, then base64 DER certificates,
    // the leaf first and at least one issuer after it.
    String[] parts = first.getString("attestation").split("\\.");
    assertEquals("android", parts[0]);
    assertTrue(parts.length >= 3);
    CertificateFactory x509 = CertificateFactory.getInstance("X.509");
    X509Certificate leaf = (X509Certificate) x509.generateCertificate(
        new ByteArrayInputStream(Base64.decode(parts[1], Base64.NO_WRAP)));
    X509Certificate root = (X509Certificate) x509.generateCertificate(
        new ByteArrayInputStream(Base64.decode(parts[2], Base64.NO_WRAP)));
    // Throws unless the second certificate signed the leaf.
    leaf.verify(root.getPublicKey());
    // The leaf's attestation extension holds an octet string that wraps a sequence; its fifth
    // element must be the UTF-8 bytes of the challenge.
    ASN1Sequence description = ASN1Sequence.getInstance(
        ASN1OctetString.getInstance(leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17")).getOctets());
    assertArrayEquals("c-1".getBytes(StandardCharsets.UTF_8),
        ASN1OctetString.getInstance(description.getObjectAt(4)).getOctets());
    byte[] der = leaf.getPublicKey().getEncoded();
    // keyId is "a:" plus the base64 SHA-256 of the raw 65-byte point, so the test can rebuild it
    // from the leaf alone.
    byte[] id = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(der, der.length - 65, der.length));
    String keyId = first.getString("keyId");
    assertEquals("a:" + Base64.encodeToString(id, Base64.NO_WRAP), keyId);

    String assertion = web.resolved("FlashAuth", "attestAssert",
        "{\"keyId\":\"" + keyId + "\",\"clientData\":\"pay 12\"}").getString("assertion");
    // The assertion is "android." followed by a base64 signature; substring(8) skips that
    // 8-character prefix.
    assertTrue(assertion.startsWith("android."));
    Signature verify = Signature.getInstance("SHA256withECDSA");
    verify.initVerify(leaf.getPublicKey());
    verify.update("pay 12".getBytes(StandardCharsets.UTF_8));
    assertTrue(verify.verify(Base64.decode(assertion.substring(8), Base64.NO_WRAP)));

    // A new attestation replaces the key: the earlier id no longer signs.
    web.resolved("FlashAuth", "attestKey", "{\"challenge\":\"c-2\"}");
    assertEquals("invalid key", web.rejected("FlashAuth", "attestAssert",
        "{\"keyId\":\"" + keyId + "\",\"clientData\":\"pay 12\"}"));
  }

  private void secureDevice() {
    // Robolectric's keyguard shadow reports a secure lock screen; together with the biometric flag
    // below, this is what presence needs.
    shadowOf(web.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    biometrics().setCanAuthenticate(true);
  }

  private ShadowBiometricManager biometrics() {
    // Shadow.extract reaches the shadow behind the activity's BiometricManager, whose
    // canAuthenticate answer the tests set.
    return Shadow.extract(web.activity.getSystemService(BiometricManager.class));
  }

  private void awaitPrompt() throws InterruptedException {
    // settle and then idling the main looper let the call's queued work run, so the prompt is
    // showing before the test answers it; answering earlier would find no prompt.
    web.settle();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("prompt shown", ShadowUserAtBiometricPrompt.isShowing());
  }
}
