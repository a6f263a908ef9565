// Stands in for the device keystore, the "AndroidKeyStore" JCA provider that an Android device
// has and Robolectric does not: a KeyStore whose entries live for the process and an AES
// KeyGenerator that takes a KeyGenParameterSpec and keeps the key under the spec's alias.
package com.zenmerix.app.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeystoreStandIn extends Provider {

    private static final String NAME = "AndroidKeyStore";

    /** Keys by alias. A device keeps them until the app is removed; here, for the process. */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private KeystoreStandIn() {
        super(NAME, "1.0", "Stand-in for the Android device keystore");
        // The services build their engines directly, so the lookup needs no reflection and works
        // from whichever class loader (a Robolectric sandbox) loaded this class.
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    /**
     * Registers the provider as the device has it. The JVM's provider list outlives a Robolectric
     * sandbox, so one left by another sandbox's class loader is replaced: its generator would not
     * recognise this sandbox's KeyGenParameterSpec class.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present instanceof KeystoreStandIn) return;
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new KeystoreStandIn());
    }

    /** Holds secret key entries only, the kind DevicePlugin keeps; no file behind it. */
    private static final class Store extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to read: the entries are already in memory.
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device keystore cannot be exported");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        // The device keystore hands out its keys without a password, so no protection is needed.
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter param) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] c) {
            if (!(key instanceof SecretKey)) {
                throw new UnsupportedOperationException("only secret keys are kept");
            }
            KEYS.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("only secret keys are kept");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("only secret keys are kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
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
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }
    }

    /** Makes an AES key of the spec's size and keeps it in the store under the spec's alias. */
    private static final class Generator extends KeyGeneratorSpi {

        private String alias;
        private int bits;
        private SecureRandom random;

        // The device keystore needs the spec to know the alias, so the other inits are refused.
        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            }
            KeyGenParameterSpec s = (KeyGenParameterSpec) params;
            // A spec without a size gets AES's default of 128 bits.
            int size = s.getKeySize() < 0 ? 128 : s.getKeySize();
            if (size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("AES key size " + size);
            }
            this.alias = s.getKeystoreAlias();
            this.bits = size;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialised");
            byte[] material = new byte[bits / 8];
            random.nextBytes(material);
            SecretKey key = new SecretKeySpec(material, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
