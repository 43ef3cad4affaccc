package au.com.obratro.passwordcrypt;

/**
 * Hex text to bytes and back, for the IVs and cipher text that PasswordCipher stores as strings.
 */
class HexCodec {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two characters a byte, each read as Character.digit reads it, so text that is not hex (the
     * salt) still gives bytes rather than an error.
     */
    static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0f];
            hex[2 * i + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return new String(hex);
    }
}
