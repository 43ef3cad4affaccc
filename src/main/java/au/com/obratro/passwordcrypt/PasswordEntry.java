/*
 * Plain record for one stored password. A new entry starts masked, and a lastUsed of zero means no
 * recorded use.
 */
package au.com.obratro.passwordcrypt;

class PasswordEntry {
    String id;
    byte[] encryptedPassword;
    String[] types = {"Login","Card","Token"};
    String organisationId;
    String type = "";
    String uname = "";
    boolean masked = true;
    long lastUsed = 0;
    boolean hasPswd = false;
}
