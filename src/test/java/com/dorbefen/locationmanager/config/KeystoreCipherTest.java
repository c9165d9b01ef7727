/*
 * Tests KeystoreCipher against an in-memory key provider: round trips, retry and cooldown when key
 * creation fails, how decrypt tells a missing key from a wrong one, the payload format check and
 * key rotation. Each test installs a fresh provider, so its call count and failure settings start
 * from nothing.
 */
package com.dorbefen.locationmanager.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.os.SystemClock;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

import javax.crypto.AEADBadTagException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class KeystoreCipherTest {
    private KeystoreCipher.InMemoryKeyProvider keystore;

    @Before
    public void setUp() {
        keystore = new KeystoreCipher.InMemoryKeyProvider();
        KeystoreCipher.setKeyProvider(keystore);
    }

    @After
    public void tearDown() {
        // Removes the provider again so no later test sees this one's key or failure setting.
        KeystoreCipher.setKeyProvider(null);
    }

    @Test
    public void encryptedTextDecryptsWithAFreshCipher() throws Exception {
        KeystoreCipher cipher = new KeystoreCipher();
        String payload = cipher.encrypt("shift started 08:00");
        // The same text encrypts to different payloads, so each encrypt adds fresh randomness.
        assertNotEquals(payload, cipher.encrypt("shift started 08:00"));

        // A new cipher instance decrypts using only the wrapped key, so nothing it needs lives in
        // the encrypting instance.
        assertEquals("shift started 08:00", new KeystoreCipher().decrypt(cipher.getWrappedKey(), payload));
    }

    @Test
    public void failedKeyCreationTriesThreeTimesThenCoolsDownForAMinute() throws Exception {
        keystore.setFailure(new KeyStoreException("locked"));
        KeystoreCipher cipher = new KeystoreCipher();
        assertThrows(KeyStoreException.class, () -> cipher.encrypt("a"));
        // One encrypt made three provider attempts before the failure surfaced.
        assertEquals(3, keystore.getCallCount());

        keystore.setFailure(null);
        // 59 seconds is still inside the one-minute cooldown, so the next encrypt fails at once
        // without calling the provider, though the provider would now succeed.
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(59));
        GeneralSecurityException cooling = assertThrows(KeystoreCipher.KeyCooldownException.class, () -> cipher.encrypt("a"));
        assertEquals("no key", KeystoreCipher.describeFailure(cooling));
        assertEquals(3, keystore.getCallCount());

        // The 60th second ends the cooldown, and key creation is tried again.
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        String payload = cipher.encrypt("a");
        assertEquals("a", new KeystoreCipher().decrypt(cipher.getWrappedKey(), payload));
    }

    @Test
    public void decryptRetriesAMissingKeyButNotAWrongOne() throws Exception {
        KeystoreCipher cipher = new KeystoreCipher();
        String payload = cipher.encrypt("a");
        String wrappedKey = cipher.getWrappedKey();

        // Two skipped lookups still end in success, while three use up all three attempts counted
        // below.
        keystore.setSkipCount(2);
        assertEquals("a", new KeystoreCipher().decrypt(wrappedKey, payload));

        keystore.setSkipCount(3);
        int calls = keystore.getCallCount();
        GeneralSecurityException missing = assertThrows(KeystoreCipher.MissingKeyException.class,
                () -> new KeystoreCipher().decrypt(wrappedKey, payload));
        assertEquals(calls + 3, keystore.getCallCount());
        assertEquals("key missing", KeystoreCipher.describeFailure(missing));

        // A new key in the provider makes the tag check fail; that is tried once and not retried.
        keystore.clearKey();
        keystore.getKey(true);
        calls = keystore.getCallCount();
        GeneralSecurityException wrong = assertThrows(AEADBadTagException.class,
                () -> new KeystoreCipher().decrypt(wrappedKey, payload));
        assertEquals(calls + 1, keystore.getCallCount());
        assertEquals("wrong key", KeystoreCipher.describeFailure(wrong));
    }

    @Test
    public void unknownPayloadFormatIsRefused() throws Exception {
        KeystoreCipher cipher = new KeystoreCipher();
        byte[] packed = Base64.decode(cipher.encrypt("a"), Base64.NO_WRAP);
        // The first decoded byte marks the payload format, so changing it alone makes the payload
        // unreadable.
        packed[0] = 0x02;
        GeneralSecurityException e = assertThrows(GeneralSecurityException.class,
                () -> cipher.decrypt(cipher.getWrappedKey(), Base64.encodeToString(packed, Base64.NO_WRAP)));
        assertEquals("unknown format", e.getMessage());
        // A short Base64 string that no encrypt produced is refused as well.
        assertThrows(GeneralSecurityException.class, () -> cipher.decrypt(cipher.getWrappedKey(), "AQID"));
    }

    @Test
    public void clearKeyMakesTheNextEncryptWrapANewDataKey() throws Exception {
        KeystoreCipher cipher = new KeystoreCipher();
        String first = cipher.encrypt("a");
        String firstKey = cipher.getWrappedKey();
        // After clearKey the next encrypt makes and wraps a new data key, and each payload
        // decrypts only under the wrapped key that was current when it was made.
        cipher.clearKey();
        String second = cipher.encrypt("b");

        assertNotEquals(firstKey, cipher.getWrappedKey());
        assertEquals("a", new KeystoreCipher().decrypt(firstKey, first));
        assertEquals("b", new KeystoreCipher().decrypt(cipher.getWrappedKey(), second));
        assertThrows(AEADBadTagException.class, () -> new KeystoreCipher().decrypt(firstKey, second));
    }
}
