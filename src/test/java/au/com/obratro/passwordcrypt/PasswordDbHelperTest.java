/*
 * Checks PasswordDbHelper directly against the app database: inserting and updating password rows,
 * rollback of a failed re-encryption, the forget-time stamp, and the upgrade of a version-one
 * database. Robolectric gives each test a fresh application, so db() starts from an empty database
 * unless the test writes one first.
 */
package au.com.obratro.passwordcrypt;

import static au.com.obratro.passwordcrypt.AppStart.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PasswordDbHelperTest {

    @Test
    public void addPasswordInsertsANewEntryAndUpdatesOneWithAnId() {
        PasswordDbHelper db = db();
        PasswordEntry entry = new PasswordEntry();
        entry.organisationId = "7";
        entry.type = "Login";
        entry.encryptedPassword = new byte[]{1, 2, 3};

        // With no id set, addPassword inserts a row and returns its new id.
        long id = db.addPassword(entry);
        assertTrue(id > 0);

        entry.id = String.valueOf(id);
        entry.type = "Card";
        // With an id set it updates that row and returns 0; a single stored row with the new type
        // confirms that no second insert happened.
        assertEquals(0, db.addPassword(entry));

        List<?> stored = db.getPasswords("7");
        assertEquals(1, stored.size());
        PasswordEntry row = (PasswordEntry) stored.get(0);
        assertEquals(entry.id, row.id);
        assertEquals("Card", row.type);
        // The saved row is expected to be marked as having a password and to carry a lastUsed
        // time.
        assertTrue(row.hasPswd && row.lastUsed > 0);
    }

    @Test
    public void aReencryptionThatFailsPartwayChangesNothing() {
        PasswordDbHelper db = db();
        // A stored verifier, "sealed", that a successful re-encryption would replace.
        db.getWritableDatabase().execSQL("INSERT INTO encTestTable (dataString) VALUES ('sealed')");
        PasswordEntry unreadable = new PasswordEntry();
        unreadable.organisationId = "7";
        // This entry has no encryptedPassword, which makes reencryptAll throw a
        // NullPointerException partway through.
        db.addPassword(unreadable);

        assertThrows(NullPointerException.class, () -> db.reencryptAll("old", "new"));

        // A new helper reads the verifier back unchanged, showing that the earlier writes of the
        // failed run were undone.
        assertEquals("sealed", db().getStoredVerifier());
    }

    @Test
    public void theForgetTimeColumnIsAddedOnDemand() {
        PasswordDbHelper db = db();
        // Before any stamp has been written, getForgetTime gives 0.
        assertEquals(0, db.getForgetTime());

        // A verifier row is saved first; the stamp written afterwards must fall between the time
        // taken before and the time read after.
        db.saveVerifier("secret");
        long before = System.currentTimeMillis();
        db.updateForgetTime();

        long stamp = db.getForgetTime();
        assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
    }

    @Test
    public void aVersionOneDatabaseGainsTheUsernameColumn() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("passwords.db");
        // Creates the database folder so the file can be opened here, outside the helper.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // This version-one pwdTable has no username column, and setting version 1 makes the helper
        // treat the file as an old one when it opens it.
        old.execSQL("CREATE TABLE pwdTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, orgId INTEGER, pwdType TEXT, "
                + "password BLOB, pwdAddTime INTEGER, pwdDeleteTime INTEGER)");
        old.execSQL("INSERT INTO pwdTable (orgId, pwdType, pwdAddTime, pwdDeleteTime) VALUES (3, 'Login', 1, 0)");
        old.setVersion(1);
        old.close();

        // Opening through the helper upgrades the file, after which the existing row reads an
        // empty uname.
        List<?> entries = db().getPasswords("3");

        assertEquals(1, entries.size());
        assertEquals("", ((PasswordEntry) entries.get(0)).uname);
    }
}
