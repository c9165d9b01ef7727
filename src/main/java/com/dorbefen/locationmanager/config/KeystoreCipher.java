package com.dorbefen.locationmanager.config;

import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps a local AES-GCM data key with an Android Keystore wrapping key.
 *
 * <p>The public pair is:</p>
 * <ol>
 *   <li>{@link #encrypt(String)} returns the payload; {@link #getWrappedKey()} returns the wrapped data key.</li>
 *   <li>{@link #decrypt(String, String)} accepts the wrapped key and payload.</li>
 * </ol>
 */
public final class KeystoreCipher {

    /**
     * GCM without padding: the ciphertext is as long as the plaintext, plus a 16-byte tag
     * (GCM_TAG_BITS / 8).
     */
    public static final String TRANSFORMATION = "AES/GCM/NoPadding";
    public static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    public static final String KEY_ALIAS = "com.dorbefen.locationmanager.config";

    /**
     * First byte of every packed payload. decryptPayload rejects any other value as an unknown
     * format.
     */
    public static final byte FORMAT_VERSION = 0x01;
    /**
     * packPayload and decryptPayload assume this fixed offset. encryptToBase64 rejects a provider
     * IV of any other length.
     */
    public static final int NONCE_BYTES = 12;
    public static final int GCM_TAG_BITS = 128;
    /**
     * Counts attempts, not retries. createWrappedKey and decryptWithRetry each try at most three
     * times.
     */
    public static final int MAX_ATTEMPTS = 3;
    /**
     * Compared against elapsedRealtime, so time spent in device sleep counts and wall-clock
     * changes do not.
     */
    public static final long FAILURE_COOLDOWN_MS = 60_000L;

    /** Source of a wrapping key; creates one when asked and none exists. */
    public interface KeyProvider {
        SecretKey getKey(boolean createIfMissing) throws GeneralSecurityException;
    }

    /**
     * volatile so that a provider set on one thread is seen by other threads without locking.
     */
    public static volatile KeyProvider keyProvider;

    /** Keeps a generated AES key in memory; can simulate failures and missing keys. */
    public static final class InMemoryKeyProvider implements KeyProvider {
        public SecretKey key;
        public GeneralSecurityException failure;
        public int skipsRemaining;
        public int callCount;

        @Override
        public synchronized SecretKey getKey(boolean createIfMissing) throws GeneralSecurityException {
            // Counts every call, including skipped and failing ones.
            callCount++;
            // Skips apply only to lookups that would not create a key. The configured failure is
            // not thrown while a skip is consumed.
            if (skipsRemaining > 0 && !createIfMissing) {
                --skipsRemaining;
                return null;
            }
            if (failure != null) throw failure;
            if (key == null && createIfMissing) {
                byte[] keyBytes = new byte[32];
                new SecureRandom().nextBytes(keyBytes);
                key = new SecretKeySpec(keyBytes, "AES");
            }
            return key;
        }

        public synchronized SecretKey peekKey() {
            return key;
        }

        public synchronized void clearKey() {
            key = null;
        }

        public synchronized void setFailure(GeneralSecurityException failure) {
            this.failure = failure;
        }

        /** Returns no key for this many non-creating lookups. */
        public synchronized void setSkipCount(int skipCount) {
            this.skipsRemaining = skipCount;
        }

        public synchronized int getCallCount() {
            return callCount;
        }
    }

    public static final class MissingKeyException extends GeneralSecurityException {
        public MissingKeyException() {
            super("wrapping key not found");
        }
    }

    public static final class KeyCooldownException extends GeneralSecurityException {
        public KeyCooldownException() {
            super("key creation failed recently");
        }
    }

    /**
     * The unwrapped data key used for payloads, not the Keystore key. Set together with
     * wrappedKey.
     */
    public SecretKey dataKey;
    public String wrappedKey;
    /**
     * -1 means no failure is pending. Otherwise it holds the elapsedRealtime of the last failed
     * key creation.
     */
    public long lastFailureMillis = -1L;

    public synchronized String encrypt(String plaintext) throws GeneralSecurityException, IOException {
        // A data key is created only on first use; later calls reuse the cached one.
        if (dataKey == null) {
            // After a failed key creation, wait a minute before trying again.
            if (lastFailureMillis >= 0
                    && SystemClock.elapsedRealtime() - lastFailureMillis < FAILURE_COOLDOWN_MS) {
                throw new KeyCooldownException();
            }
            try {
                createWrappedKey();
                // Success clears the cooldown, so a later clearKey followed by encrypt can create
                // again at once.
                lastFailureMillis = -1L;
            } catch (GeneralSecurityException | IOException | RuntimeException e) {
                // Every failure kind restarts the window. For example, a failure at 10_000 ms
                // rejects calls until 70_000 ms.
                lastFailureMillis = SystemClock.elapsedRealtime();
                throw e;
            }
        }

        // A fresh random nonce is needed on every call, because GCM must never reuse a nonce with
        // the same key.
        byte[] nonce = new byte[NONCE_BYTES];
        new SecureRandom().nextBytes(nonce);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, dataKey, new GCMParameterSpec(GCM_TAG_BITS, nonce));
        byte[] body = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));

        return packPayload(nonce, body);
    }

    /**
     * Removes the app's Keystore wrapping key.
     */
    public static void deleteKeyStoreEntry() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // Android Keystore is loaded with no stream or password.
        keyStore.load(null);
        keyStore.deleteEntry(KEY_ALIAS);
    }

    public synchronized String decrypt(String wrappedKey, String payload)
            throws GeneralSecurityException, IOException {
        // Unwraps only when nothing is cached or a different wrapped key is passed. Repeat calls
        // with the same wrapped key skip the Keystore.
        if (dataKey == null || !wrappedKey.equals(this.wrappedKey)) {
            byte[] dataKey = decryptWithRetry(wrappedKey);
            this.dataKey = new SecretKeySpec(dataKey, "AES");
            // Reached only after a successful unwrap, so a failed unwrap leaves the previous cache
            // intact.
            this.wrappedKey = wrappedKey;
        }
        return new String(decryptPayload(dataKey, payload), StandardCharsets.UTF_8);
    }

    /**
     * Creates an AES data key, wraps it with Keystore, and keeps itself unlocked.
     */
    public final void createWrappedKey()
            throws GeneralSecurityException, IOException {
        // Generated once, before the loop, so every attempt wraps the same data key.
        byte[] dataKey = new byte[32];
        new SecureRandom().nextBytes(dataKey);
        for (int attempt = 1; ; attempt++) {
            try {
                wrappedKey = encryptToBase64(loadKeystoreKey(true), dataKey);
                // Both fields are assigned only after wrapping succeeds.
                this.dataKey = new SecretKeySpec(dataKey, "AES");
                return;
            } catch (GeneralSecurityException | IOException | RuntimeException e) {
                // Attempt 1 fails, then pause. Attempt 2 fails, then pause, deleting the entry only
                // when the Keystore key is permanently invalidated. Attempt 3 fails, then rethrow.
                if (attempt == MAX_ATTEMPTS) throw e;
                // On the second failure, delete an invalidated Keystore entry so the last attempt
                // creates a fresh one. Any other failure keeps it: stored wrapped keys need it.
                if (attempt == MAX_ATTEMPTS - 1 && e instanceof KeyPermanentlyInvalidatedException) {
                    try {
                        deleteKeyStoreEntry();
                    } catch (GeneralSecurityException | IOException | RuntimeException ignored) {
                        // Keystore may be locked.
                    }
                }
                pauseBeforeRetry();
            }
        }
    }

    public static String encryptToBase64(SecretKey key, byte[] dataKey)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No nonce is passed; the provider picks one, and getIV returns it for packing.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] body = cipher.doFinal(dataKey);
        byte[] nonce = cipher.getIV();
        if (nonce == null || nonce.length != NONCE_BYTES) {
            throw new GeneralSecurityException("unexpected nonce");
        }
        return packPayload(nonce, body);
    }

    /**
     * Loads the app's Keystore wrapping key, optionally creating it.
     *
     * @param createIfMissing whether to create a key when none exists.
     * @return the wrapping key, or {@code null} when missing and {@code createIfMissing} is false.
     * @throws GeneralSecurityException Keystore access or key generation failed.
     * @throws IOException Keystore cannot be read.
     */
    public static SecretKey loadKeystoreKey(boolean createIfMissing)
            throws GeneralSecurityException, IOException {
        // A provider that was set stands in for the Keystore.
        KeyProvider provider = keyProvider;
        if (provider != null) return provider.getKey(createIfMissing);
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        // Returns null when the alias is absent.
        SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (key == null && createIfMissing) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            // A 256-bit key limited to GCM with no padding, matching TRANSFORMATION.
            generator.init(new KeyGenParameterSpec.Builder(
                    KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            key = generator.generateKey();
        }
        return key;
    }

    /** Sleeps briefly unless called on the main thread. */
    public static void pauseBeforeRetry() {
        // Not paused on the main thread to avoid blocking it, so retries there run back to back.
        if (Looper.myLooper() != Looper.getMainLooper()) SystemClock.sleep(100);
    }

    /** Layout: version byte, 12-byte nonce, ciphertext; Base64 without line wrapping. */
    public static String packPayload(byte[] nonce, byte[] body) {
        // Example: a 32-byte data key gives a 48-byte body, 61 packed bytes and 84 Base64
        // characters.
        byte[] packed = new byte[1 + NONCE_BYTES + body.length];
        packed[0] = FORMAT_VERSION;
        System.arraycopy(nonce, 0, packed, 1, NONCE_BYTES);
        System.arraycopy(body, 0, packed, 1 + NONCE_BYTES, body.length);
        return Base64.encodeToString(packed, Base64.NO_WRAP);
    }

    public static byte[] decryptPayload(SecretKey dataKey, String payload)
            throws GeneralSecurityException {
        // Malformed Base64 throws IllegalArgumentException, a runtime exception, not
        // GeneralSecurityException.
        byte[] packed = Base64.decode(payload, Base64.NO_WRAP);
        int bodyOffset = 1 + NONCE_BYTES;
        // The minimum is 29 bytes: version, 12-byte nonce and 16-byte tag, which is an empty
        // plaintext.
        if (packed.length < bodyOffset + GCM_TAG_BITS / 8 || packed[0] != FORMAT_VERSION) {
            throw new GeneralSecurityException("unknown format");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, dataKey,
                new GCMParameterSpec(GCM_TAG_BITS, packed, 1, NONCE_BYTES));
        return cipher.doFinal(packed, bodyOffset, packed.length - bodyOffset);
    }

    /**
     * Unwraps the data key with the Keystore key, retrying up to three times except on a wrong key.
     */
    public static byte[] decryptWithRetry(String wrappedKey)
            throws GeneralSecurityException, IOException {
        for (int attempt = 1; ; attempt++) {
            try {
                SecretKey wrappingKey = loadKeystoreKey(false);
                // A missing alias is retried like other failures; only a tag mismatch stops early.
                if (wrappingKey == null) throw new MissingKeyException();
                return decryptPayload(wrappingKey, wrappedKey);
            } catch (GeneralSecurityException | IOException | RuntimeException e) {
                // A wrong key will not succeed on retry.
                if (e instanceof AEADBadTagException) throw e;
                if (attempt == MAX_ATTEMPTS) throw e;
                pauseBeforeRetry();
            }
        }
    }

    /**
     * Describes a wrapped-key failure.
     */
    public static String describeFailure(Throwable e) {
        // Three named cases map to short labels; any other throwable reports its class name.
        if (e instanceof MissingKeyException) return "key missing";
        if (e instanceof KeyCooldownException) return "no key";
        if (e instanceof AEADBadTagException) return "wrong key";
        return e.getClass().getName();
    }

    /**
     * Sets the key provider.
     */
    public static void setKeyProvider(KeyProvider provider) {
        keyProvider = provider;
    }

    public static KeyProvider getKeyProvider() {
        return keyProvider;
    }

    /**
     * Drops in-memory key material.
     */
    public synchronized void clearKey() {
        // The next encrypt creates a new data key and the next decrypt unwraps again. The Keystore
        // entry and lastFailureMillis are untouched.
        dataKey = null;
        wrappedKey = null;
    }

    /**
     * Returns the wrapped data key.
     */
    public synchronized String getWrappedKey() {
        return wrappedKey;
    }
}
