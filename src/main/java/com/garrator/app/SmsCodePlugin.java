/*
 * Lets the web layer read one verification SMS through the Play services SMS Retriever. hash
 * derives the 11-character code a message must carry to be routed to this app. start registers a
 * receiver, starts the retriever and keeps its call open. A received text, a timeout, a start
 * failure or stop then resolves that call once through finish, which also unregisters the
 * receiver. Only one start is pending at a time, because a new start resolves the previous one as
 * stopped.
 */
package com.garrator.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Google SMS Retriever: waits for a verification SMS addressed to this app
 * and hands its text to the web layer.
 */
@CapacitorPlugin(name = "SmsCode")
public class SmsCodePlugin extends Plugin {
  /**
   * The receiver and the waiting call make up one listening session, which finish and
   * stopListening tear down.
   */
  private BroadcastReceiver receiver;
  private PluginCall waiting;

  /** 11-character app hash the SMS must contain for the SMS Retriever to deliver it. */
  @PluginMethod
  public void hash(PluginCall call) {
    try {
      Context context = getContext();
      String packageName = context.getPackageName();
      PackageManager pm = context.getPackageManager();
      Signature[] signatures;
      if (Build.VERSION.SDK_INT >= 28) {
        PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        if (info.signingInfo.hasMultipleSigners()) {
          signatures = info.signingInfo.getApkContentsSigners();
        } else {
          signatures = info.signingInfo.getSigningCertificateHistory();
        }
      } else {
        PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        signatures = info.signatures;
      }
      if (signatures == null || signatures.length == 0) {
        call.reject("no signature");
        return;
      }
      // The last entry is used; in the signing-certificate history, that is the current
      // certificate.
      Signature sig = signatures[signatures.length - 1];
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      String appInfo = packageName + " " + sig.toCharsString();
      md.update(appInfo.getBytes(StandardCharsets.UTF_8));
      // The code is the first 9 digest bytes in Base64: 72 bits make 12 characters, and the first
      // 11 are kept.
      byte[] hash = Arrays.copyOfRange(md.digest(), 0, 9);
      String base64 = Base64.encodeToString(hash, Base64.DEFAULT | Base64.NO_PADDING | Base64.NO_WRAP);
      String result = base64.substring(0, 11);
      JSObject ret = new JSObject();
      ret.put("hash", result);
      call.resolve(ret);
    } catch (Exception e) {
      call.reject("hash failed");
    }
  }

  @PluginMethod
  public void start(PluginCall call) {
    stopListening();
    // A start still waiting resolves as stopped, so the bridge releases its call.
    JSObject stopped = new JSObject();
    stopped.put("stopped", true);
    // finish runs before waiting is replaced, so it resolves the earlier call, not this one.
    finish(stopped);
    waiting = call;
    // Keep-alive lets the bridge hold the call after start returns, so it can be resolved when the
    // SMS arrives.
    call.setKeepAlive(true);
    receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context ctx, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
        Bundle extras = intent.getExtras();
        Status status = extras == null ? null
            : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        JSObject out = new JSObject();
        // Any status other than success, a missing one included, is reported as a timeout.
        if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
          String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, "");
          out.put("message", message);
        } else {
          out.put("timeout", true);
        }
        finish(out);
      }
    };
    IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
    // The broadcast comes from Play services, so the receiver is exported but
    // guarded by the SEND permission.
    ContextCompat.registerReceiver(
      getContext(),
      receiver,
      filter,
      SmsRetriever.SEND_PERMISSION,
      null,
      ContextCompat.RECEIVER_EXPORTED
    );
    // The receiver is registered before the retriever starts, so it is in place before any
    // broadcast.
    SmsRetriever.getClient(getContext()).startSmsRetriever()
      .addOnFailureListener(e -> {
        JSObject out = new JSObject();
        out.put("unavailable", true);
        finish(out);
      });
  }

  @PluginMethod
  public void stop(PluginCall call) {
    JSObject out = new JSObject();
    out.put("stopped", true);
    finish(out);
    // stop always resolves its own call, whether or not a start was pending.
    call.resolve();
  }

  private void finish(JSObject out) {
    PluginCall c = waiting;
    // waiting is cleared first, so a second finish, such as a late failure after a message,
    // resolves nothing.
    waiting = null;
    stopListening();
    if (c != null) {
      c.resolve(out);
      // Keep-alive calls stay with the bridge until they are released.
      getBridge().releaseCall(c);
    }
  }

  private void stopListening() {
    if (receiver != null) {
      try { getContext().unregisterReceiver(receiver); } catch (Exception ignored) {}
      receiver = null;
    }
  }

  @Override
  protected void handleOnDestroy() {
    // Only the receiver is unregistered here; a pending start call is left unresolved.
    stopListening();
  }
}
