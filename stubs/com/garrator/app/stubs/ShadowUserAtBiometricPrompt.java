package com.garrator.app.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's biometric sensor and the user in front of it: the system prompt is
 * shown by keeping its callback, and a test answers it as the user would, with a success that
 * carries the prompt's CryptoObject or with a cancel.
 */
@Implements(BiometricPrompt.class)
public class ShadowUserAtBiometricPrompt {
  private static BiometricPrompt.CryptoObject crypto;
  private static Executor executor;
  private static BiometricPrompt.AuthenticationCallback callback;

  @Implementation
  protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
      Executor executor, BiometricPrompt.AuthenticationCallback callback) {
    // Shows nothing, ignores the cancellation signal and keeps a null CryptoObject.
    // BiometricPrompt instead shows the system dialog, cancels it when the signal fires, and
    // rejects a null CryptoObject.
    ShadowUserAtBiometricPrompt.crypto = crypto;
    ShadowUserAtBiometricPrompt.executor = executor;
    ShadowUserAtBiometricPrompt.callback = callback;
  }

  public static boolean isShowing() {
    return callback != null;
  }

  /** The user authenticates with a strong biometric. */
  public static void succeed() {
    BiometricPrompt.AuthenticationCallback answered = close();
    BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
        crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
    executor.execute(() -> answered.onAuthenticationSucceeded(result));
  }

  /** The user dismisses the prompt. */
  public static void cancel() {
    BiometricPrompt.AuthenticationCallback answered = close();
    executor.execute(() -> answered.onAuthenticationError(
        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "canceled"));
  }

  private static BiometricPrompt.AuthenticationCallback close() {
    if (callback == null) throw new IllegalStateException("no prompt is showing");
    BiometricPrompt.AuthenticationCallback shown = callback;
    callback = null;
    return shown;
  }

  @Resetter
  public static void reset() {
    crypto = null;
    executor = null;
    callback = null;
  }
}
