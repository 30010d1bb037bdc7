/*
 * Hosts the Capacitor web app and registers its native plugins. It also opens payment-provider
 * popups in a native full-screen dialog instead of a new window. onResume and onPause toggle the
 * notifier's foreground flag, so posts are silent while visible. BankSheet gives each popup a new
 * child WebView, filters its top-level navigations with PaymentHosts, and shows the dialog only
 * once the child starts an HTTPS page. Its dialog, host label and current host are shared between
 * the navigation callbacks, show and close.
 */
package com.garrator.app;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Native plugins are registered before the superclass creates the bridge.
    registerPlugin(FlashAuthPlugin.class);
    registerPlugin(SmsCodePlugin.class);
    registerPlugin(FlashLocationPlugin.class);
    super.onCreate(savedInstanceState);
    WebView webView = getBridge().getWebView();
    // Let target="_blank" reach onCreateWindow instead of swallowing it.
    webView.getSettings().setSupportMultipleWindows(true);
    webView.setWebChromeClient(new BankSheet(this));
    // Channels exist before any notification is posted.
    FlashNotifier.ensureChannels(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Notifications are posted silently while the app is in the foreground.
    FlashNotifier.foreground = true;
  }

  @Override
  public void onPause() {
    FlashNotifier.foreground = false;
    super.onPause();
  }

  // Payment-provider popups (Payzen redirect, 3-DS, ...) open in a native
  // dialog over the app. Only HTTPS provider domains are loaded in it;
  // everything else is opened in the external browser.
  static final class BankSheet extends BridgeWebChromeClient {
    private final MainActivity host;
    /**
     * Non-null only while the sheet is on screen; close and the dismiss listener reset it.
     */
    private Dialog dialog;
    private TextView where;
    /**
     * Host of the last HTTPS page started in the child, which staysInSheet compares new URLs
     * against.
     */
    private String currentHost;

    BankSheet(MainActivity host) {
      super(host.getBridge());
      this.host = host;
    }

    // A provider page receives a disposable sandbox and may navigate only to
    // provider domains or the host it is currently on. Anything else is
    // canceled inside the sheet and opened in the external browser instead.
    @Override
    public boolean onCreateWindow(WebView parent, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      // Each popup gets a new WebView with no file or content access and no popups of its own.
      WebView child = new WebView(host);
      WebSettings settings = child.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setJavaScriptCanOpenWindowsAutomatically(false);
      settings.setSupportMultipleWindows(false);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      // Accepting third-party cookies lets frames from other hosts inside a provider page keep
      // their cookies.
      CookieManager.getInstance().setAcceptThirdPartyCookies(child, true);
      child.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          // Only top-level navigations are filtered; subframes load freely.
          if (!request.isForMainFrame()) return false;
          Uri url = request.getUrl();
          String target = url.toString();
          // Before the sheet is shown only provider domains may load. Once
          // visible, provider domains or the current HTTPS host may stay.
          if (dialog != null ? PaymentHosts.staysInSheet(target, currentHost) : PaymentHosts.isPayment(target)) return false;
          openOutside(url);
          // Destroyed only while no sheet exists; a shown sheet keeps its WebView until it is
          // dismissed.
          if (dialog == null) view.destroy();
          return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          // The blank page a popup opens with is skipped, so it neither shows nor closes the
          // sheet.
          if (url == null || "about:blank".equals(url)) return;
          String nextHost = PaymentHosts.httpsHost(url);
          if (nextHost == null) {
            view.stopLoading();
            // A non-HTTPS page ends the popup. A child not yet shown is destroyed; a shown sheet
            // is closed, and its dismiss listener destroys the view.
            if (dialog == null) view.destroy(); else close();
            return;
          }
          currentHost = nextHost;
          // The sheet is shown once the first HTTPS page starts loading.
          if (dialog == null) show(view);
          // where is null until show builds it, and show fills in the first host from currentHost.
          if (where != null) where.setText(nextHost);
        }
      });
      child.setWebChromeClient(new WebChromeClient() {
        @Override
        public void onCloseWindow(WebView window) { close(); }
      });
      ((WebView.WebViewTransport) resultMsg.obj).setWebView(child);
      // Handing the child back through the transport lets the parent WebView load the popup's URL
      // into it.
      resultMsg.sendToTarget();
      return true;
    }

    private void openOutside(Uri uri) {
      // A URL that no app can handle throws, and the exception is ignored.
      try {
        host.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (Exception ignored) {}
    }

    private void show(WebView view) {
      Dialog popup = new Dialog(host, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
      popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
      LinearLayout root = new LinearLayout(host);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setBackgroundColor(Color.WHITE);
      root.setFitsSystemWindows(true);

      LinearLayout top = new LinearLayout(host);
      top.setOrientation(LinearLayout.HORIZONTAL);
      top.setGravity(Gravity.CENTER_VERTICAL);
      int pad = dp(16);
      top.setPadding(pad, dp(12), pad, dp(12));

      LinearLayout labels = new LinearLayout(host);
      labels.setOrientation(LinearLayout.VERTICAL);
      TextView title = new TextView(host);
      title.setText("Confirmation de votre banque");
      title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      title.setTypeface(Typeface.DEFAULT_BOLD);
      title.setTextColor(Color.rgb(0x1A, 0x1A, 0x1A));
      labels.addView(title);
      where = new TextView(host);
      where.setText(currentHost == null ? "" : currentHost);
      where.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      where.setTextColor(Color.rgb(0x5C, 0x5C, 0x5C));
      where.setSingleLine(true);
      labels.addView(where);
      top.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

      TextView close = new TextView(host);
      close.setText("Fermer");
      close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      close.setTypeface(Typeface.DEFAULT_BOLD);
      close.setTextColor(Color.rgb(0x42, 0x04, 0x01));
      close.setPadding(dp(12), dp(8), 0, dp(8));
      close.setOnClickListener(item -> close());
      top.addView(close);
      root.addView(top, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ));

      // A view can have only one parent, so the child is detached before it is added here.
      if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
      // Height 0 with weight 1 makes the page fill all the height below the header.
      root.addView(view, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1
      ));
      popup.setContentView(root);
      popup.setOnDismissListener(ignored -> {
        // State is reset only if this popup is still the current dialog. close() clears dialog
        // before dismissing, so this block is then skipped, but the WebView is destroyed in every
        // case.
        if (dialog == popup) {
          dialog = null;
          where = null;
          currentHost = null;
        }
        view.destroy();
      });
      dialog = popup;
      popup.show();
    }

    private void close() {
      if (dialog == null) return;
      Dialog toClose = dialog;
      // Clearing dialog before dismiss makes any close call during dismissal return early.
      dialog = null;
      toClose.dismiss();
    }

    /**
     * Converts dp to pixels with rounding; 16 at density 2.0 gives 32.
     */
    private int dp(int value) {
      return Math.round(TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value, host.getResources().getDisplayMetrics()
      ));
    }
  }
}
