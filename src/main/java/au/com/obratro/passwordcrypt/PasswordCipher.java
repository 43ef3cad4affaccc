/*
 * Encrypts and decrypts passwords with a password-derived key under a configurable transformation.
 * Each encryption draws a random IV and stores it in front of the ciphertext, as raw bytes or as
 * hex. The matching decrypt method splits it off again. deriveKey turns the master password into a
 * SecretKey, and callers pass that key to the encrypt and decrypt calls. Failures are logged, and
 * the method returns null, or an empty string for encryptString.
 */
package au.com.obratro.passwordcrypt;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class PasswordCipher {

    private final int keyLength;
    private final String transformation;
    /**
     * Sixteen bytes is the IV length used for AES. The constructor lowers it to 8 only for the
     * Blowfish transformation.
     */
    private int ivLength = 16;

    private byte[] randomBytes(int nBytes) throws NoSuchAlgorithmException {
        SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
        byte[] result = new byte[nBytes];
        rand.nextBytes(result);
        return result;
    }

    private String getSalt() {
        return "YHYtD4%^567BvgTyTv#!";
    }

    /**
     * Expects the encryptBytes layout: the first ivLength bytes are the IV and the rest is
     * ciphertext. The buffers are sized before the try block, so input shorter than ivLength
     * throws instead of returning null.
     */
    byte[] decryptBytes(SecretKey key, byte[] cipherText) {
        byte[] iv = new byte[ivLength];
        byte[] cipherB = new byte[cipherText.length - ivLength];
        byte[] plainTextBytes = null;

        try {
            Cipher cipher = Cipher.getInstance(transformation);
            System.arraycopy(cipherText, 0, iv, 0, ivLength);
            System.arraycopy(cipherText, ivLength, cipherB, 0, cipherB.length);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            plainTextBytes = cipher.doFinal(cipherB);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("ContentValues", "unable to decryptString");
        }
        return plainTextBytes;
    }

    /**
     * This is the hex form of the same layout. The first ivLength*2 characters are the IV, so a
     * 16-byte AES IV takes 32 characters.
     */
    String decryptString(SecretKey key, String cipherText) {
        String plainText = null;
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            String ivHex = cipherText.substring(0, ivLength*2);
            String textHex = cipherText.substring(ivLength*2);
            byte[] iv = HexCodec.hexToBytes(ivHex);
            byte[] text = HexCodec.hexToBytes(textHex);
            byte[] plainTextBytes;
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            plainTextBytes = cipher.doFinal(text);

            plainText = new String(plainTextBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("ContentValues", "unable to decryptString");
        }

        return plainText;
    }

    /**
     * A fresh IV on each call means the same message encrypts differently every time. The decrypt
     * side reads the IV back from the output.
     */
    byte[] encryptBytes(SecretKey secret, byte[] msg) {
        IvParameterSpec iv;
        byte[] cipherText = null;
        try {
            byte[] randBytes = randomBytes(ivLength);
            iv = new IvParameterSpec(randBytes);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, secret, iv);
            byte[] encryptedMsg = cipher.doFinal(msg);
            cipherText = new byte[randBytes.length + encryptedMsg.length];
            System.arraycopy(randBytes, 0, cipherText, 0, randBytes.length);
            System.arraycopy(encryptedMsg, 0, cipherText, randBytes.length, encryptedMsg.length);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("ContentValues", "unable to encryptBinary");
        }
        return (cipherText);
    }

    /**
     * Returns the IV hex followed by the ciphertext hex. cipherText is assigned only after doFinal
     * succeeds and ivhex is cleared on failure, so any failure returns an empty string.
     */
    String encryptString(SecretKey secret, String msg) {
        IvParameterSpec iv;
        String ivhex="";
        String cipherText="";
        try {
            byte[] randBytes = randomBytes(ivLength);
            ivhex = HexCodec.bytesToHex(randBytes);
            iv = new IvParameterSpec(randBytes);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, secret, iv);
            cipherText = HexCodec.bytesToHex(cipher.doFinal(msg.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("ContentValues", "unable to encryptString");
            ivhex = "";
        }
        return (ivhex+cipherText);
    }

    /**
     * Uses a PBEKeySpec with 100 iterations and keyLength bits, so 256 gives 32 key bytes. Because
     * the salt and iteration count are fixed, the same password always yields the same key, which
     * lets later sessions decrypt stored entries. The key algorithm is the transformation text
     * before the first slash, so "AES/CBC/PKCS5Padding" gives "AES".
     */
    SecretKey deriveKey(String passwordKey) {
        String salt = getSalt();
        SecretKey tmp = null;
        String cipherPrefix = transformation.substring(0, transformation.indexOf("/"));

        try {
            PBEKeySpec keySpec = new PBEKeySpec(passwordKey.toCharArray(), HexCodec.hexToBytes(salt), 100, keyLength);
            SecretKeyFactory secKeyFac = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY");
            Key genKey = secKeyFac.generateSecret(keySpec);
            byte[] key = genKey.getEncoded();
            tmp = new SecretKeySpec(key, cipherPrefix);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("ContentValues", "unable to create key");
        }
        return tmp;
    }

    PasswordCipher(String transformation, int keyLength) {
        this.transformation=transformation;
        this.keyLength=keyLength;
        if (transformation.equals("Blowfish/CBC/PKCS5Padding")) ivLength=8;
    }

}
