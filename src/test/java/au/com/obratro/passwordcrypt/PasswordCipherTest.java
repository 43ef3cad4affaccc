/*
 * Checks PasswordCipher with both ciphers it is built for, using fixed keys cut from one 32-byte
 * ASCII secret. The lengths show an IV of one cipher block placed before the padded cipher text,
 * and encryptString returns the whole as lower-case hex.
 */
package au.com.obratro.passwordcrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordCipherTest {

    /**
     * These 32 bytes make a full 256-bit AES key; the Blowfish test uses only the first 16.
     */
    private static final byte[] SECRET = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void aesRoundTripsStringsAndBytesBehindARandomIv() {
        PasswordCipher cipher = new PasswordCipher("AES/CBC/PKCS5Padding", 256);
        SecretKey key = new SecretKeySpec(SECRET, "AES");

        String hex = cipher.encryptString(key, "pässword");
        // "pässword" is 9 UTF-8 bytes, padded to one 16-byte block; with the 16-byte IV that makes
        // 32 bytes, or 64 hex digits. A second call gives different text because the IV is random.
        assertTrue(hex.matches("[0-9a-f]{64}"));
        assertNotEquals(hex, cipher.encryptString(key, "pässword"));
        assertEquals("pässword", cipher.decryptString(key, hex));
        // A null key is expected to give "" rather than an exception.
        assertEquals("", cipher.encryptString(null, "pässword"));

        byte[] plain = "hunter2".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = cipher.encryptBytes(key, plain);
        assertEquals(16 + 16, sealed.length);
        assertArrayEquals(plain, cipher.decryptBytes(key, sealed));
    }

    @Test
    public void blowfishUsesAnEightByteIv() {
        PasswordCipher cipher = new PasswordCipher("Blowfish/CBC/PKCS5Padding", 128);
        SecretKey key = new SecretKeySpec(SECRET, 0, 16, "Blowfish");

        byte[] plain = "hunter2".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = cipher.encryptBytes(key, plain);
        // Blowfish blocks are 8 bytes: "hunter2" is 7 bytes, padded to 8, and the 8-byte IV brings
        // the total to 16.
        assertEquals(8 + 8, sealed.length);
        assertArrayEquals(plain, cipher.decryptBytes(key, sealed));

        String hex = cipher.encryptString(key, "hunter2");
        assertEquals(2 * (8 + 8), hex.length());
        assertEquals("hunter2", cipher.decryptString(key, hex));
    }
}
