/*
 * Stand-in for Android's "AndroidKeyStore" security provider, which Robolectric lacks. The tests
 * and the example install it as the host would (install()); it offers the members the SDK calls:
 * a KeyStore of that type (load, getCertificate) and key pair generation under an alias from a
 * KeyGenParameterSpec. Keys come from the JDK's own generators and live in memory only.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Registers a keystore and RSA and EC key pair generators that share one alias map; Android's
 * provider also has AES and HMAC key generators.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** alias -> key pair, shared by the store and the generators of this provider. */
    private final Map<String, KeyPair> entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        putService(new StandInService(this, "KeyStore", NAME, Store::new));
        putService(new StandInService(this, "KeyPairGenerator", "RSA", () -> new Generator("RSA")));
        putService(new StandInService(this, "KeyPairGenerator", "EC", () -> new Generator("EC")));
    }

    /** Adds the provider once per process, as the Android host has it. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    private static final class StandInService extends Provider.Service {
        private final Supplier<Object> factory;

        StandInService(Provider provider, String type, String algorithm, Supplier<Object> factory) {
            super(provider, type, algorithm, AndroidKeyStoreProvider.class.getName(), null, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return factory.get();
        }
    }

    /** The certificate the keystore hands back for an alias: only its public key is used. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;

        /**
         * Wraps only the public key: getEncoded gives the key's own encoding and verify throws,
         * whereas Android hands back a self-signed X.509 certificate.
         */
        PublicKeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey k, String sigProvider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "PublicKeyCertificate(" + key.getAlgorithm() + ")"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    private final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair pair = entries.get(alias);
            return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
        }
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = entries.get(alias);
            // Hands back the JDK's software key, whose getEncoded yields the key bytes; Android
            // keystore private keys return null there.
            return pair == null ? null : pair.getPrivate();
        }
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
        @Override public int engineSize() { return entries.size(); }
        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate cert = engineGetCertificate(alias);
            return cert == null ? null : new Certificate[]{cert};
        }
        /**
         * Creation dates, key import and alias lookup by certificate all throw here, though
         * Android's keystore supports them.
         */
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    private final class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private String alias;
        private int keySize = -1;

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            // Reads only the alias and key size; the purposes, digests, curve and authentication
            // settings are ignored, though Android enforces them on the key.
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            keySize = spec.getKeySize();
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator jdk = KeyPairGenerator.getInstance(algorithm);
                if (keySize > 0) jdk.initialize(keySize);
                KeyPair pair = jdk.generateKeyPair();
                entries.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
