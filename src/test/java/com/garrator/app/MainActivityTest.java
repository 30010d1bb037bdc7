/*
 * Checks MainActivity's startup wiring and its payment sheet. The first test confirms the bridge
 * plugins, the notification channels, multiple-window support, the BankSheet chrome client, and
 * the foreground flag following pause and resume. The popup test plays the WebView's role:
 * openWindow asks BankSheet for a child window, then the test drives that child's WebViewClient to
 * show, keep or close the sheet. PaymentHosts is checked on its own for which URLs count as
 * payment pages and which navigations stay in the sheet.
 */
package com.garrator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsTheBridgeWithPluginsChannelsAndBankSheet() {
    WebLayer web = new WebLayer();
    for (String plugin : new String[] { "FlashAuth", "SmsCode", "FlashLocation" }) {
      assertNotNull(plugin, web.activity.getBridge().getPlugin(plugin));
    }
    WebView webView = web.activity.getBridge().getWebView();
    // Multiple windows must be on, or window.open from the page does not reach onCreateWindow.
    assertTrue(webView.getSettings().supportMultipleWindows());
    assertTrue(web.webView.getWebChromeClient() instanceof MainActivity.BankSheet);
    NotificationManager nm = web.activity.getSystemService(NotificationManager.class);
    for (String channel : new String[] { FlashNotifier.CH_ORDER, FlashNotifier.CH_NEW, FlashNotifier.CH_RESTAURANT }) {
      assertNotNull(channel, nm.getNotificationChannel(channel));
    }
    // The flag is true after launch because the activity is resumed, and it tracks each pause and
    // resume.
    assertTrue(FlashNotifier.foreground);
    web.controller.pause();
    assertFalse(FlashNotifier.foreground);
    web.controller.resume();
    assertTrue(FlashNotifier.foreground);
  }

  @Test
  public void paymentPopupShowsProviderPagesInTheSheet() {
    WebLayer web = new WebLayer();
    WebView child = openWindow(web);
    WebViewClient client = shadowOf(child).getWebViewClient();

    // Starting an HTTPS load on a payment host shows the sheet, which displays the page's host.
    client.onPageStarted(child, "https://secure.payzen.eu/pay", null);
    Dialog sheet = ShadowDialog.getLatestDialog();
    assertTrue(sheet.isShowing());
    assertNotNull(findText(sheet.getWindow().getDecorView(), "secure.payzen.eu"));

    // A link to another host opens in the outside browser and stays out of the sheet.
    assertTrue(client.shouldOverrideUrlLoading(child, request("https://example.com/help")));
    Intent outside = shadowOf(web.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    assertEquals("https://example.com/help", outside.getDataString());
    // The sheet's own host returns false, so the WebView loads it inside the sheet.
    assertFalse(client.shouldOverrideUrlLoading(child, request("https://secure.payzen.eu/3ds")));
    assertTrue(sheet.isShowing());

    // A page that is not HTTPS closes the sheet.
    client.onPageStarted(child, "http://secure.payzen.eu/pay", null);
    assertFalse(sheet.isShowing());

    // "Fermer" closes it.
    WebView second = openWindow(web);
    // Each window gets its own sheet, read from ShadowDialog as the latest one shown.
    shadowOf(second).getWebViewClient().onPageStarted(second, "https://osb.pf/pay", null);
    Dialog closing = ShadowDialog.getLatestDialog();
    findText(closing.getWindow().getDecorView(), "Fermer").performClick();
    assertFalse(closing.isShowing());

    // window.close() closes it.
    WebView third = openWindow(web);
    shadowOf(third).getWebViewClient().onPageStarted(third, "https://lyra.com/pay", null);
    Dialog closed = ShadowDialog.getLatestDialog();
    shadowOf(third).getWebChromeClient().onCloseWindow(third);
    assertFalse(closed.isShowing());
  }

  @Test
  public void paymentHostsRules() {
    // Subdomains match, case is ignored, and a trailing dot on the host is accepted.
    assertTrue(PaymentHosts.isPayment("https://payzen.eu/x"));
    assertTrue(PaymentHosts.isPayment("https://secure.LYRA-network.com./x"));
    // A host that only ends with the text, without a dot boundary, fails, as do a URL carrying
    // user info and plain HTTP.
    assertFalse(PaymentHosts.isPayment("https://evilpayzen.eu/x"));
    assertFalse(PaymentHosts.isPayment("https://user:pw@payzen.eu/x"));
    assertFalse(PaymentHosts.isPayment("http://payzen.eu/x"));
    // Unparseable input yields null rather than throwing.
    assertNull(PaymentHosts.httpsHost("not a url"));
    // staysInSheet needs the exact host; a subdomain of it is not enough, and a null host never
    // matches.
    assertTrue(PaymentHosts.staysInSheet("https://bank.example/acs", "bank.example"));
    assertFalse(PaymentHosts.staysInSheet("https://sub.bank.example/acs", "bank.example"));
    assertFalse(PaymentHosts.staysInSheet("https://bank.example/acs", null));
  }

  /** Plays the WebView's part when the page calls window.open. */
  private static WebView openWindow(WebLayer web) {
    WebView parent = web.activity.getBridge().getWebView();
    // A transport bound to the parent, the kind WebView passes along when the page calls
    // window.open.
    WebView.WebViewTransport transport = parent.new WebViewTransport();
    // The message targets a main-looper handler, as onCreateWindow expects.
    Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
    WebChromeClient chrome = web.webView.getWebChromeClient();
    // The chrome client returns true after placing its child WebView in the transport, which is
    // read back next.
    assertTrue(chrome.onCreateWindow(parent, false, true, message));
    return transport.getWebView();
  }

  private static WebResourceRequest request(String url) {
    // A main-frame GET with a user gesture and no headers, built only around the given URL.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private static TextView findText(View view, String text) {
    // contentEquals compares against any CharSequence, since getText need not return a String.
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
    // Depth-first search: the first match in child order wins, and null means no view has the
    // text.
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView found = findText(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
