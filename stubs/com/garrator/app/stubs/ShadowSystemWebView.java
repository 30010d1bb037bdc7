package com.garrator.app.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's system WebView, a host program that Robolectric lacks: it reports an
 * installed WebView package, so the bridge's version check passes, and keeps every script the app
 * evaluates, in order, where a real WebView would run it in the page.
 */
@Implements(WebView.class)
public class ShadowSystemWebView extends ShadowWebView {
  private final List<String> scripts = new ArrayList<>();

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    // Always this fixed package, where WebView reports the installed provider, or null.
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "140.0.7339.0";
    return info;
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    scripts.add(script);
  }

  /** Every script evaluated so far, oldest first. */
  public List<String> getEvaluatedScripts() {
    return scripts;
  }
}
