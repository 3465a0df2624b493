/*
 * An in-memory java.security provider registered as "AndroidKeyStore" that serves a KeyStore plus
 * RSA and EC key pair generators. A generator learns its alias from the spec given to initialize,
 * makes a real pair with another provider in generateKeyPair, and puts it into the static KEYS
 * map. Store reads and deletes from that same map, so every KeyStore instance sees the same keys.
 * The needed order is install, then initialize with a spec carrying an alias, then generate;
 * uninstall drops the provider and all keys.
 */
package cn.quaravio.silk;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The phone's key store ("AndroidKeyStore", which Robolectric lacks): key pairs made for an
 * alias are kept in memory, each with a certificate that carries its public key.
 */
public final class TestKeyStore extends Provider {
    /**
     * Shared by every Store and Generator. ConcurrentHashMap refuses null keys, so generating
     * before initialize has set an alias fails at put and surfaces as an IllegalStateException.
     */
    static final Map<String, KeyStore.PrivateKeyEntry> KEYS = new ConcurrentHashMap<>();

    /** Registers the key store for a test; uninstall takes it away again, keys and all. */
    public static void install() {
        // Calling install twice adds the provider once and keeps any keys made since.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new TestKeyStore());
        }
    }

    public static void uninstall() {
        Security.removeProvider("AndroidKeyStore");
        // Clearing the map keeps keys from leaking into the next test.
        KEYS.clear();
    }

    public TestKeyStore() {
        super("AndroidKeyStore", "1.0", "in-memory key store for tests");
        // The security framework creates these classes by reflection from the names given here,
        // which is why Store, Rsa and Ec are public with public no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Rsa.class.getName());
        put("KeyPairGenerator.EC", Ec.class.getName());
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            return KEYS.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored; an unknown alias gives null.
            return KEYS.containsKey(alias) ? KEYS.get(alias).getPrivateKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return KEYS.containsKey(alias) ? KEYS.get(alias).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return KEYS.containsKey(alias) ? KEYS.get(alias).getCertificate() : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Entries come only from the generators; importing a key or certificate throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Enumerates the map's live key set, so aliases added or removed meanwhile may show
            // up.
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every stored alias holds a private key entry, so no entry counts as a certificate
            // entry.
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** Makes the pair with the platform's own provider and keeps it under the spec's alias. */
    abstract static class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private String alias;

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        /**
         * The key size is ignored; generateKeyPair fixes RSA at 2048 bits and EC at the secp256r1
         * curve.
         */
        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            // Takes the alias from either the newer KeyGenParameterSpec or the older
            // KeyPairGeneratorSpec; any other spec type fails the cast.
            alias = spec instanceof KeyGenParameterSpec ? ((KeyGenParameterSpec) spec).getKeystoreAlias()
                    : ((KeyPairGeneratorSpec) spec).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // SunEC finds no curves while Robolectric's Conscrypt comes first: EC pairs come from BouncyCastle
                KeyPairGenerator generator = "EC".equals(algorithm)
                        ? KeyPairGenerator.getInstance(algorithm, new org.bouncycastle.jce.provider.BouncyCastleProvider())
                        : KeyPairGenerator.getInstance(algorithm, "SunRsaSign");
                if ("EC".equals(algorithm)) {
                    generator.initialize(new ECGenParameterSpec("secp256r1"));
                } else {
                    generator.initialize(2048);
                }
                KeyPair pair = generator.generateKeyPair();
                // The certificate chain has one entry, a Cert holding the new public key, so the
                // key store can hand the public half back.
                KEYS.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{new Cert(pair.getPublic())}));
                return pair;
            } catch (Exception e) {
                // Any provider or parameter failure is rethrown unchecked, as generateKeyPair
                // declares no checked exceptions.
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Rsa extends Generator {
        public Rsa() {
            super("RSA");
        }
    }

    public static final class Ec extends Generator {
        public Ec() {
            super("EC");
        }
    }

    /**
     * Claims type X.509, but its encoding is only the public key's own encoding.
     */
    static final class Cert extends Certificate {
        private final PublicKey key;

        Cert(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "test certificate for " + key.getAlgorithm();
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }
    }
}
