/*
 * Gives a Capacitor web app native operations, each of which settles its PluginCall with resolve
 * or reject. Secure storage encrypts values with an AES-GCM key kept in the Android Keystore and
 * saves them as Base64 blobs in private SharedPreferences. Presence and attestation sign data with
 * EC keys whose private halves stay in the Keystore. The OAuth flow keeps its call open across a
 * Custom Tab launch. That call is settled later by the deep-link intent or by a delayed check
 * after resume, and both paths share pendingOauth and oauthAnswered. The remaining methods are
 * small device helpers and stubs with fixed answers.
 */
package com.garrator.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// Capacitor plugin "FlashAuth": Keystore-backed secure storage, presence
// signing, key attestation, OAuth in a Custom Tab and small device helpers.
// Requires a FragmentActivity: BiometricPrompt needs a Fragment-hosting activity.
//
//   assertion/presence  ECDSA P-256 signature made in the hardware Keystore.
//                       Per-use keys (API 30+) require auth for every
//                       signature via a CryptoObject (older APIs: key with
//                       a 30 s auth validity window).
//   attestation         Key Attestation certificate chain whose attestation
//                       challenge binds the given challenge.
//
// Private key halves never leave the Keystore.
@CapacitorPlugin(
    name = "FlashAuth"
)
public class FlashAuthPlugin extends Plugin {

    /**
     * SharedPreferences file for the encrypted blobs, with one Base64 entry per JavaScript key.
     */
    private static final String PREFS = "fe_secure";
    /**
     * If this alias changes, a fresh AES key is generated and the old blobs no longer decrypt, so
     * secureGet deletes each one as it is read.
     */
    private static final String SECURE_ALIAS = "fe_secure_v1";
    private static final String PRESENCE_ALIAS = "fe_presence_v1";
    private static final String KEYSTORE = "AndroidKeyStore";

    // ---------- secure storage (AES-256-GCM key held in the Keystore) ----------

    private SecretKey secureKey() throws Exception {
        // AndroidKeyStore must be loaded with a null parameter before any lookup.
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        if (ks.containsAlias(SECURE_ALIAS)) {
            // Reusing the existing key keeps earlier blobs decryptable; generating only when the
            // alias is absent makes this idempotent.
            return (SecretKey) ks.getKey(SECURE_ALIAS, null);
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        // The key is limited to GCM without padding, so every Cipher used with it must be
        // "AES/GCM/NoPadding".
        gen.init(new KeyGenParameterSpec.Builder(
            SECURE_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return gen.generateKey();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void secureGet(PluginCall call) {
        String key = call.getString("key");
        if (key == null) { call.reject("key"); return; }
        String stored = prefs().getString(key, null);
        // An absent key resolves an empty object with no "value" field rather than rejecting.
        if (stored == null) { call.resolve(new JSObject()); return; }
        try {
            // Stored blob: 12-byte IV followed by the GCM ciphertext.
            byte[] blob = Base64.decode(stored, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV and the tag is 128 bits. For example, "ab" gives 2
            // ciphertext bytes plus a 16-byte tag, so the blob is 30 bytes and 18 are decrypted
            // from offset 12.
            c.init(Cipher.DECRYPT_MODE, secureKey(), new GCMParameterSpec(128, blob, 0, 12));
            // A tampered blob or a blob from a different key fails the GCM tag check here and
            // falls into the catch.
            byte[] plain = c.doFinal(blob, 12, blob.length - 12);
            JSObject out = new JSObject();
            out.put("value", new String(plain, StandardCharsets.UTF_8));
            call.resolve(out);
        } catch (Exception e) {
            // Removing the entry stops every later read from retrying a blob that can never
            // decrypt, and the caller cannot tell it apart from a missing key.
            prefs().edit().remove(key).apply(); // corrupted/invalidated → act absent
            call.resolve(new JSObject());
        }
    }

    @PluginMethod
    public void secureSet(PluginCall call) {
        String key = call.getString("key");
        String value = call.getString("value");
        if (key == null || value == null) { call.reject("key"); return; }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the Keystore picks a random one for each encryption; two writes
            // of the same value give different blobs.
            c.init(Cipher.ENCRYPT_MODE, secureKey());
            // The Keystore's GCM IV is 12 bytes, which matches the fixed offset secureGet reads.
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] blob = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, blob, 0, iv.length);
            System.arraycopy(ct, 0, blob, iv.length, ct.length);
            // commit() reports whether the write reached storage, so a false result becomes the
            // "store" rejection instead of a silent loss.
            boolean written = prefs().edit()
                .putString(key, Base64.encodeToString(blob, Base64.NO_WRAP))
                .commit(); // synchronous write
            if (written) {
                call.resolve();
            } else {
                call.reject("store");
            }
        } catch (Exception e) {
            // Keystore failure: reject so the caller can log it.
            call.reject("keystore " + e.getClass().getSimpleName());
        }
    }

    @PluginMethod
    public void secureRemove(PluginCall call) {
        String key = call.getString("key");
        if (key == null) { call.reject("key"); return; }
        // The commit result is not checked, so removing a key that is absent also resolves.
        prefs().edit().remove(key).commit();
        call.resolve();
    }

    // ---------- presence biometry (Keystore key, auth-bound signing) ----------

    private static final boolean PER_USE = Build.VERSION.SDK_INT >= 30;

    /**
     * True only when a lock screen credential is set; without one, keys that require user
     * authentication cannot be created or used.
     */
    private boolean deviceSecure() {
        KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isDeviceSecure();
    }

    /**
     * "available" reports only the device lock. "biometry" is "fingerprint" for any usable strong
     * biometric, not only fingerprints.
     */
    @PluginMethod
    public void presenceAvailable(PluginCall call) {
        JSObject out = new JSObject();
        out.put("available", deviceSecure());
        boolean strong = BiometricManager.from(getContext())
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            == BiometricManager.BIOMETRIC_SUCCESS;
        out.put("biometry", strong ? "fingerprint" : "none");
        call.resolve(out);
    }

    /**
     * Returns a handle to the Keystore private key. A reset deletes the pair first, so the next
     * call creates a new key with a new public key.
     */
    private PrivateKey presenceKey(boolean reset) throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        if (reset) ks.deleteEntry(PRESENCE_ALIAS); // invalidated key → fresh proof key
        if (ks.containsAlias(PRESENCE_ALIAS)) {
            return (PrivateKey) ks.getKey(PRESENCE_ALIAS, null);
        }
        // P-256 signing key, limited to SHA-256, usable only after the user authenticates.
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
            PRESENCE_ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            // Keep the key valid when new biometrics are enrolled.
            .setInvalidatedByBiometricEnrollment(false);
        if (PER_USE) {
            // A timeout of 0 means each signing operation needs its own authentication, delivered
            // through the CryptoObject, by strong biometric or device credential.
            b.setUserAuthenticationParameters(0,
                KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
        } else {
            // Before API 30, any authentication within the last 30 seconds unlocks the key for
            // signing.
            b.setUserAuthenticationValidityDurationSeconds(30);
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
        g.initialize(b.build());
        return g.generateKeyPair().getPrivate();
    }

    private String presencePublicKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        // The Keystore stores the public key in a certificate beside the pair; the public key is
        // returned as the Base64 of its 65-byte point.
        return b64(point(ks.getCertificate(PRESENCE_ALIAS).getPublicKey()));
    }

    // X.509 EC keys end with the raw 65-byte uncompressed point 04||X||Y.
    private static byte[] point(PublicKey pub) {
        // For P-256, the DER SubjectPublicKeyInfo is 91 bytes, so the copy takes bytes 26 to 90,
        // which are 0x04, 32 bytes of X and 32 bytes of Y.
        byte[] der = pub.getEncoded();
        return Arrays.copyOfRange(der, der.length - 65, der.length);
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    @PluginMethod
    public void presence(PluginCall call) {
        final String message = call.getString("message");
        // This default string is the prompt title when no reason is given.
        final String reason = call.getString("reason", "Confirmer la commande");
        if (message == null) { call.reject("arguments"); return; }
        // A device with no lock resolves available:false instead of rejecting, and the key setup
        // failures at the outer catch do the same.
        if (!deviceSecure()) {
            JSObject na = new JSObject();
            na.put("available", false);
            call.resolve(na);
            return;
        }
        // The signature covers the UTF-8 bytes of message.
        final byte[] data = message.getBytes(StandardCharsets.UTF_8);
        final Signature signer;
        try {
            signer = Signature.getInstance("SHA256withECDSA");
            try {
                // For per-use keys, initSign must run before the prompt so the Signature can be
                // wrapped in the CryptoObject. An invalidated key throws here, is rotated once,
                // and a second failure reaches the outer catch.
                if (PER_USE) signer.initSign(presenceKey(false));
            } catch (KeyPermanentlyInvalidatedException stale) {
                // Key permanently invalidated → rotate once.
                if (PER_USE) signer.initSign(presenceKey(true));
            }
            // On older APIs, initSign waits until after authentication because a time-bound key
            // cannot be initialized before the user authenticates. Here the code only makes sure
            // the key exists.
            if (!PER_USE) presenceKey(false); // ensure exists before prompting
        } catch (Exception e) {
            JSObject na = new JSObject();
            na.put("available", false);
            call.resolve(na);
            return;
        }

        // BiometricPrompt is built and shown on the UI thread, and its callbacks run on the main
        // executor.
        getActivity().runOnUiThread(() -> {
            BiometricPrompt prompt = new BiometricPrompt(getActivity(),
                ContextCompat.getMainExecutor(getContext()),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        try {
                            Signature s;
                            if (PER_USE) {
                                // This CryptoObject wraps the same Signature passed to
                                // authenticate, now unlocked for exactly one signing.
                                BiometricPrompt.CryptoObject co = result.getCryptoObject();
                                if (co == null || co.getSignature() == null) {
                                    call.reject("failed"); return;
                                }
                                s = co.getSignature();
                            } else {
                                s = signer;
                                // Re-initializing now falls inside the 30-second window opened by
                                // this authentication.
                                s.initSign(presenceKey(false));
                            }
                            s.update(data);
                            byte[] sig = s.sign();
                            JSObject out = new JSObject();
                            out.put("available", true);
                            // The current public key comes back with each signature, so a verifier
                            // can see when the key was rotated.
                            out.put("publicKey", presencePublicKey());
                            out.put("signature", b64(sig));
                            call.resolve(out);
                        } catch (Exception e) {
                            call.reject("failed");
                        }
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence errString) {
                        // User cancel, system cancel and the negative button map to "canceled";
                        // every other error maps to "failed". A rejected biometric attempt does
                        // not reach this callback, so the prompt stays open.
                        boolean canceled = code == BiometricPrompt.ERROR_USER_CANCELED
                            || code == BiometricPrompt.ERROR_CANCELED
                            || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON;
                        call.reject(canceled ? "canceled" : "failed");
                    }
                });

            // Confirmation is off, so a passive biometric signs without an extra tap.
            BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(reason)
                .setConfirmationRequired(false);
            if (PER_USE) {
                int auth = BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
                // The allowed authenticators match the key's auth types, which a crypto-bound
                // prompt needs.
                info.setAllowedAuthenticators(auth);
                prompt.authenticate(info.build(), new BiometricPrompt.CryptoObject(signer));
            } else {
                // With no CryptoObject, weak biometrics are also allowed; the key's 30-second
                // window still controls whether signing succeeds.
                info.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
                prompt.authenticate(info.build());
            }
        });
    }

    // ---------- key attestation (Key Attestation chain) ----------

    private static String keyIdOf(PublicKey pub) throws Exception {
        // Stable id derived from the public key point.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(point(pub));
        // The id is "a:" plus the 44-character Base64 of a 32-byte SHA-256 of the point, so it is
        // 46 characters and stays the same for as long as the key does.
        return "a:" + b64(digest);
    }

    @PluginMethod
    public void attestKey(PluginCall call) {
        final String challenge = call.getString("challenge");
        if (challenge == null) { call.reject("challenge"); return; }
        // The work runs on the bridge's executor instead of the calling thread.
        getBridge().execute(() -> {
            try {
                KeyStore ks = KeyStore.getInstance(KEYSTORE);
                ks.load(null);
                // Each call replaces the attestation key, so the chain always carries the latest
                // challenge and any keyId returned earlier stops matching in attestAssert.
                ks.deleteEntry("fe_attest_v1");
                KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
                KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
                    "fe_attest_v1", KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(challenge.getBytes(StandardCharsets.UTF_8));
                g.initialize(b.build());
                g.generateKeyPair();
                Certificate[] chain = ks.getCertificateChain("fe_attest_v1");
                // A chain of fewer than two certificates carries no attestation above the key
                // itself, so the call rejects with "unsupported".
                if (chain == null || chain.length < 2) { call.reject("unsupported"); return; }
                // The result is "android", then one ".<Base64 DER>" per certificate in Keystore
                // order, leaf first.
                StringBuilder att = new StringBuilder("android");
                for (Certificate cert : chain) att.append('.').append(b64(cert.getEncoded()));
                JSObject out = new JSObject();
                out.put("keyId", keyIdOf(chain[0].getPublicKey()));
                out.put("attestation", att.toString());
                call.resolve(out);
            } catch (Exception e) {
                call.reject("attest failed");
            }
        });
    }

    @PluginMethod
    public void attestAssert(PluginCall call) {
        String keyId = call.getString("keyId");
        String clientData = call.getString("clientData");
        if (keyId == null || clientData == null) { call.reject("arguments"); return; }
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
            Certificate cert = ks.getCertificate("fe_attest_v1");
            // A missing key or a keyId from an attestation that has since been replaced is
            // rejected before signing.
            if (cert == null || !keyIdOf(cert.getPublicKey()).equals(keyId)) {
                call.reject("invalid key");
                return;
            }
            Signature s = Signature.getInstance("SHA256withECDSA");
            // This key has no user-authentication requirement, so it signs without a prompt.
            s.initSign((PrivateKey) ks.getKey("fe_attest_v1", null));
            s.update(clientData.getBytes(StandardCharsets.UTF_8));
            JSObject out = new JSObject();
            // The assertion is "android." followed by the Base64 DER ECDSA signature over the
            // UTF-8 bytes of clientData.
            out.put("assertion", "android." + b64(s.sign()));
            call.resolve(out);
        } catch (Exception e) {
            call.reject("assert failed");
        }
    }

    // ---------- OAuth in a Custom Tab ----------
    // The result comes back through the flasheat://auth deep link, handled
    // in handleOnNewIntent below.
    private PluginCall pendingOauth;
    /**
     * Set when the deep link settles the flow, so the delayed resume check does not also cancel
     * it; each new flow resets it.
     */
    private boolean oauthAnswered;

    @PluginMethod
    public void oauth(PluginCall call) {
        final String url = call.getString("url");
        if (url == null) { call.reject("arguments"); return; }
        // Only one flow at a time: a new call cancels and releases the one still pending.
        if (pendingOauth != null) finishOauth(null, "canceled");
        pendingOauth = call;
        oauthAnswered = false;
        // Keep-alive keeps the call open after this method returns, so it can be settled from a
        // later intent or timer.
        call.setKeepAlive(true);
        getActivity().runOnUiThread(() -> {
            try {
                new CustomTabsIntent.Builder().setShowTitle(true).build()
                    .launchUrl(getActivity(), Uri.parse(url));
            } catch (Exception e) {
                // If the Custom Tab cannot be launched, the call settles at once with "failed".
                finishOauth(null, "failed");
            }
        });
    }

    /**
     * Clearing pendingOauth before settling turns any re-entrant or second call into a no-op, so
     * each call is settled at most once.
     */
    private void finishOauth(String resultUrl, String error) {
        PluginCall call = pendingOauth;
        pendingOauth = null;
        if (call == null) return;
        if (resultUrl != null) {
            JSObject out = new JSObject();
            out.put("url", resultUrl);
            call.resolve(out);
        } else {
            call.reject(error);
        }
        // With keep-alive turned off, releaseCall drops the bridge's saved reference to the
        // finished call.
        call.setKeepAlive(false);
        getBridge().releaseCall(call);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        Uri uri = intent != null ? intent.getData() : null;
        // Only a URI with the expected scheme and host settles the flow; the full URI, query
        // included, is returned as "url".
        if (pendingOauth != null && uri != null
            && "flasheat".equals(uri.getScheme()) && "auth".equals(uri.getHost())) {
            oauthAnswered = true;
            finishOauth(uri.toString(), null);
        }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Backing out of the Custom Tab fires no callback — settle "canceled",
        // but after a grace window (a very fast OAuth round can return via the
        // deep link just after the resume fires).
        if (pendingOauth != null) {
            // Only the flow pending now is canceled, not one started within the grace window.
            final PluginCall flow = pendingOauth;
            // Example: the activity resumes at t and the deep link arrives at t+300 ms, so by
            // t+800 the flow is answered and cleared and the check does nothing. If the user backs
            // out and no link arrives, t+800 rejects "canceled".
            new Handler(Looper.getMainLooper())
                .postDelayed(() -> {
                    if (pendingOauth == flow && !oauthAnswered) finishOauth(null, "canceled");
                }, 800);
        }
    }

    // ---------- order alarm ----------
    // Plays res/raw/order with alarm usage, optionally looping.
    private MediaPlayer alarmPlayer;

    @PluginMethod
    public void alarm(PluginCall call) {
        // "on" defaults to false, so a call without it stops the alarm.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Volume is clamped to 0..1, so 1.7 becomes 1.0 and -0.2 becomes 0.
        final double volume = Math.max(0, Math.min(1, call.getDouble("volume", 1.0)));
        final boolean loop = Boolean.TRUE.equals(call.getBoolean("loop", true));
        // All access to alarmPlayer happens on the UI thread, which orders start and stop
        // requests.
        getActivity().runOnUiThread(() -> {
            try {
                if (!on) {
                    // Stopping when nothing plays still resolves.
                    if (alarmPlayer != null) {
                        alarmPlayer.stop();
                        alarmPlayer.release();
                        alarmPlayer = null;
                    }
                    call.resolve();
                    return;
                }
                // An existing player is reused; another "on" call applies the new volume and loop
                // settings and restarts from the beginning.
                if (alarmPlayer == null) {
                    alarmPlayer = MediaPlayer.create(getContext(), R.raw.order,
                        new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
                    // MediaPlayer.create returns null when the resource cannot be prepared, and
                    // that case rejects.
                    if (alarmPlayer == null) { call.reject("no sound file"); return; }
                }
                alarmPlayer.setVolume((float) volume, (float) volume);
                alarmPlayer.setLooping(loop);
                alarmPlayer.seekTo(0);
                alarmPlayer.start();
                call.resolve();
            } catch (Exception e) {
                call.reject("audio: " + e.getMessage());
            }
        });
    }

    // ---------- screen orientation ----------

    @PluginMethod
    public void orientation(PluginCall call) {
        // Any mode other than "all", including a missing mode, locks the screen to portrait.
        final boolean landscapeToo = "all".equals(call.getString("mode", "portrait"));
        final Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            // "all" follows the user's rotation setting; any other mode
            // locks portrait.
            activity.setRequestedOrientation(landscapeToo
                ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            call.resolve();
        });
    }

    // ---------- deep-link into system settings ----------

    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent intent;
        // API 26 and later open the app's notification settings page; older versions open the app
        // details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
        }
        // NEW_TASK is needed because the activity is started from a Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Launch failures are swallowed, and the call resolves either way.
        try { getContext().startActivity(intent); } catch (Exception ignored) {}
        call.resolve();
    }

    // ---------- push configuration check ----------

    @PluginMethod
    public void pushReady(PluginCall call) {
        JSObject out = new JSObject();
        // getIdentifier returns 0 when no string resource of that name is in the package, so
        // "ready" reflects only whether that resource exists.
        int appId = getContext().getResources()
            .getIdentifier("google_app_id", "string", getContext().getPackageName());
        out.put("ready", appId != 0);
        call.resolve(out);
    }

    // ---------- notification preview (debuggable builds only) ----------

    @PluginMethod
    public void debugNotify(PluginCall call) {
        // Builds that are not debuggable reject, so this preview runs only in debug builds.
        if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            call.reject("unavailable");
            return;
        }
        JSObject data = call.getObject("data", new JSObject());
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // Each top-level value is passed on as a string via optString.
            map.put(k, data.optString(k));
        }
        // Temporarily override the foreground flag for this one notification.
        boolean wasForeground = FlashNotifier.foreground;
        FlashNotifier.foreground = Boolean.TRUE.equals(call.getBoolean("foreground", false));
        // The id includes the current millisecond time, so calls made in different milliseconds
        // get distinct ids.
        FlashNotifier.show(getContext(), map, "debug-" + System.currentTimeMillis());
        // The earlier foreground flag is restored right after show returns.
        FlashNotifier.foreground = wasForeground;
        call.resolve();
    }

    // ---------- wallet stubs ----------
    // No wallet support in this build: always "device:false".

    @PluginMethod
    public void walletReady(PluginCall call) {
        // Fixed answers; nothing on the device is checked.
        JSObject out = new JSObject();
        out.put("applePay", false);
        out.put("device", false);
        call.resolve(out);
    }

    /**
     * Always rejects.
     */
    @PluginMethod
    public void apple(PluginCall call) { call.reject("unsupported"); }

    @PluginMethod
    public void google(PluginCall call) { call.reject("unsupported"); }

    // ---------- live updates ----------
    // Not supported on Android; the calls still resolve so feature detection
    // sees a deliberate no-op rather than a missing plugin.
    @PluginMethod
    public void liveSetup(PluginCall call) {
        // Resolves so callers read support as false rather than getting an error.
        JSObject out = new JSObject();
        out.put("supported", false);
        out.put("enabled", false);
        call.resolve(out);
    }

    @PluginMethod
    public void liveFollow(PluginCall call) {
        JSObject out = new JSObject();
        // Always resolves with "unsupported".
        out.put("result", "unsupported");
        call.resolve(out);
    }

    /**
     * Resolves with no data.
     */
    @PluginMethod
    public void liveEnd(PluginCall call) { call.resolve(); }

    // ---------- store review ----------
    // No-op on Android.
    @PluginMethod
    public void requestReview(PluginCall call) { call.resolve(); }

}
