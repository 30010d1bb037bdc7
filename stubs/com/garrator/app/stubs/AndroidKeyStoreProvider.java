package com.garrator.app.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the device's hardware Keystore, which Robolectric lacks and no registry serves: a
 * JCA provider named "AndroidKeyStore" that does the same work in software. Keys live in memory
 * under their aliases; AES keys come from a KeyGenParameterSpec's size, EC pairs from its curve,
 * each with a certificate, and a spec with an attestation challenge gets a two-certificate chain
 * whose leaf carries the challenge in the Key Attestation extension. Install it, as the OS does at
 * start, with {@link #install()}.
 */
public final class AndroidKeyStoreProvider extends Provider {
  static final String KEY_ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";

  private final Map<String, Key> keys = new HashMap<>();
  private final Map<String, Certificate[]> chains = new HashMap<>();

  private AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Software stand-in for the Android Keystore");
    service("KeyStore", "AndroidKeyStore", Store::new);
    service("KeyGenerator", "AES", AesGenerator::new);
    service("KeyPairGenerator", "EC", EcGenerator::new);
  }

  /** Replaces any earlier instance, so each install starts with an empty Keystore. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  private void service(String type, String algorithm, Supplier<Object> spi) {
    putService(new Service(this, type, algorithm, spi.getClass().getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return spi.get();
      }
    });
  }

  private static KeyGenParameterSpec spec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (!(params instanceof KeyGenParameterSpec)) {
      throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
    }
    return (KeyGenParameterSpec) params;
  }

  private final class Store extends KeyStoreSpi {
    /**
     * Keys are plain software keys in memory with their material extractable, unlike the Android
     * Keystore, whose keys stay in the secure store.
     */
    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) {
      Certificate[] chain = chains.get(alias);
      return chain == null ? null : chain.clone();
    }
    @Override public Certificate engineGetCertificate(String alias) {
      Certificate[] chain = chains.get(alias);
      return chain == null ? null : chain[0];
    }
    /**
     * Always null here, where the Android Keystore returns the entry's creation date.
     */
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      // Fails here, though the Android Keystore accepts imported keys set with a KeyProtection.
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineDeleteEntry(String alias) {
      keys.remove(alias);
      chains.remove(alias);
    }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    @Override public int engineSize() { return keys.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    /**
     * Always false, though the Android Keystore can hold trusted certificate entries.
     */
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    /**
     * Always null, where the Android Keystore searches its entries for the certificate.
     */
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
    // The Keystore is loaded with no stream or password: nothing to read.
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }

  private final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("KeyGenParameterSpec required");
    }
    @Override protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("KeyGenParameterSpec required");
    }
    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      spec = spec(params);
    }
    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator software = KeyGenerator.getInstance("AES", "SunJCE");
        // Only the key size and alias of the spec are used. Purposes, block modes and
        // user-authentication rules are ignored, which the Android Keystore would enforce on every
        // use of the key.
        software.init(spec.getKeySize());
        SecretKey key = software.generateKey();
        keys.put(spec.getKeystoreAlias(), key);
        return key;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private final class EcGenerator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override public void initialize(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("KeyGenParameterSpec required");
    }
    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      spec = spec(params);
    }
    @Override public KeyPair generateKeyPair() {
      try {
        KeyPair pair = ecPair();
        // Subject, serial and validity come from fixed values and the clock, not from the spec's
        // certificate settings as in the Android Keystore.
        X500Principal subject = new X500Principal("CN=Android Keystore Key");
        Certificate[] chain;
        byte[] challenge = spec.getAttestationChallenge();
        if (challenge == null) {
          chain = new Certificate[] { certificate(subject, pair, pair.getPrivate(), subject, null) };
        } else {
          // The attestation root stands for the device's attestation key.
          KeyPair root = ecPair();
          X500Principal rootName = new X500Principal("CN=Android Keystore Software Attestation Root");
          chain = new Certificate[] {
            certificate(subject, pair, root.getPrivate(), rootName, keyDescription(challenge)),
            certificate(rootName, root, root.getPrivate(), rootName, null),
          };
        }
        keys.put(spec.getKeystoreAlias(), pair.getPrivate());
        chains.put(spec.getKeystoreAlias(), chain);
        return pair;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    private KeyPair ecPair() throws Exception {
      KeyPairGenerator software = KeyPairGenerator.getInstance("EC");
      software.initialize(spec.getAlgorithmParameterSpec());
      return software.generateKeyPair();
    }
  }

  /**
   * KeyDescription of the Key Attestation extension: attestation and Keymaster versions with the
   * software security level, the challenge, an empty unique id and empty authorization lists.
   */
  private static ASN1Encodable keyDescription(byte[] challenge) {
    ASN1Enumerated software = new ASN1Enumerated(0);
    return new DERSequence(new ASN1Encodable[] {
      new ASN1Integer(4), software, new ASN1Integer(41), software,
      new DEROctetString(challenge), new DEROctetString(new byte[0]),
      new DERSequence(), new DERSequence(),
    });
  }

  private static X509Certificate certificate(X500Principal subject, KeyPair pair, PrivateKey issuerKey,
      X500Principal issuer, ASN1Encodable attestation) throws Exception {
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
        BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 365L * 86_400_000),
        subject, pair.getPublic());
    if (attestation != null) {
      builder.addExtension(new ASN1ObjectIdentifier(KEY_ATTESTATION_OID), false, attestation);
    }
    return new JcaX509CertificateConverter()
        .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
  }
}
