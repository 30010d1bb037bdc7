package com.garrator.app;

import java.net.URI;
import java.util.Locale;

/** Exact HTTPS provider domains allowed by the in-app payment sheet. */
public final class PaymentHosts {
  /**
   * Matching is exact or by subdomain. The dot prefix in isPayment keeps "evilpayzen.eu" from
   * matching "payzen.eu".
   */
  static final String[] DOMAINS = { "payzen.eu", "osb.pf", "lyra.com", "lyra-network.com" };

  private PaymentHosts() {}

  /** Normalized host for an HTTPS URL with no credentials, or null otherwise. */
  public static String httpsHost(String value) {
    if (value == null) return null;
    try {
      URI uri = new URI(value.trim());
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null) return null;
      String host = uri.getHost();
      if (host == null || host.isEmpty()) return null;
      host = host.toLowerCase(Locale.ROOT);
      while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
      return host.isEmpty() ? null : host;
    } catch (Exception ignored) {
      return null;
    }
  }

  /** True only for an exact allowed HTTPS domain or one of its subdomains. */
  public static boolean isPayment(String value) {
    String host = httpsHost(value);
    if (host == null) return false;
    for (String domain : DOMAINS) {
      if (host.equals(domain) || host.endsWith("." + domain)) return true;
    }
    return false;
  }

  /** Within an active sheet, a provider domain or the current HTTPS host may load. */
  public static boolean staysInSheet(String value, String currentHost) {
    if (isPayment(value)) return true;
    String host = httpsHost(value);
    // The current host must match exactly; its subdomains do not.
    return host != null && currentHost != null && host.equals(currentHost);
  }
}
