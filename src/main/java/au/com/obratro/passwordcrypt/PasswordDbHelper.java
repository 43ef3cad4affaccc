/*
 * Manages the SQLite database passwords.db, which has three tables: organisations, encrypted
 * password entries linked by orgId, and a verifier table. The verifier table's first row holds the
 * encrypted verifier string and the forgetTime session stamp. Every insert and update writes a
 * delete time of 0, and the list queries return only such rows, while the delete methods remove
 * rows outright. The verifier and each password blob are made with PasswordCipher under a key
 * derived from the master password, and reencryptAll moves all of them to a new key together.
 * Callers create a helper, call a method or two and close it.
 */
package au.com.obratro.passwordcrypt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

class PasswordDbHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "passwords.db";
    static final String TABLE_ORG = "orgTable";
    private static final String ORG_KEY_ID = "_id";
    private static final String ORG_KEY_NAME = "orgName";
    private static final String ORG_KEY_WEBSITE = "orgWebsite";
    private static final String ORG_KEY_LOGIN = "orgLogin";
    private static final String ORG_KEY_NOTES = "orgNotes";
    private static final String ORG_KEY_ADDTIME = "orgAddTime";
    private static final String ORG_KEY_DELETETIME = "orgDeleteTime";

    static final String TABLE_PWD = "pwdTable";
    private static final String PWD_KEY_ID = "_id";
    private static final String PWD_KEY_TYPE = "pwdType";
    private static final String PWD_KEY_PSWD = "password";
    private static final String PWD_KEY_ORGID = "orgId";
    private static final String PWD_KEY_UNAME = "pwdUname";

    private static final String PWD_KEY_ADDTIME = "pwdAddTime";
    private static final String PWD_KEY_DELETETIME = "pwdDeleteTime";

    /**
     * This table's forgetTime column is not in createTables. ensureForgetTimeColumn adds it on
     * first use.
     */
    static final String TABLE_TEST = "encTestTable";
    private static final String TEST_KEY_ID = "_id";
    private static final String TEST_KEY_STRING = "dataString";
    private static final String TEST_KEY_FORGET_TIME = "forgetTime";

    /**
     * Version 2 adds pwdUname. onUpgrade adds it to version 1 files, and fresh files get it from
     * createTables.
     */
    private static final int DB_VERSION = 2;

    /**
     * Probes for the column with a SELECT. The SQLiteException raised when it is missing triggers
     * an ALTER that adds it with a default of 0, so old rows read as a stamp far in the past. The
     * database is closed at the end, so callers reopen it afterwards.
     */
    private void ensureForgetTimeColumn() {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            Cursor cursor = db.rawQuery("SELECT " + TEST_KEY_FORGET_TIME + " FROM " + TABLE_TEST, null);
            cursor.close();
        }
        catch (SQLiteException ex) {
            db.execSQL("ALTER TABLE " + TABLE_TEST + " ADD COLUMN " + TEST_KEY_FORGET_TIME + " INTEGER DEFAULT 0");
        }
        db.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 is handled. It adds the username column with an
        // empty-string default.
        if(oldVersion==1) {
            String upgradeQuery = "ALTER TABLE " + TABLE_PWD + " ADD COLUMN " + PWD_KEY_UNAME + " " +
                    "TEXT" + " DEFAULT " + "'" + "" + "'";
            db.execSQL(upgradeQuery);
            Log.i("dbUpdate", "from v1 to v2");
        }
    }

    private String bytesToString (byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);

    }

    /**
     * Inserts the row, then looks it up again by its add time to learn the generated id. An empty
     * name leaves the name column NULL, and null fields are left out.
     */
    String addOrganization(Organisation org) {
        String orgId;
        Calendar cal;
        long currentTime;

        cal = Calendar.getInstance();
        currentTime = cal.getTimeInMillis();

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        if (currentTime != 0) {
            values.put(ORG_KEY_ADDTIME, currentTime);
        }
        values.put(ORG_KEY_DELETETIME, 0);
        if( ! org.name.equals("")) {
            values.put(ORG_KEY_NAME, org.name);
        }
        if( org.website != null) {
            values.put(ORG_KEY_WEBSITE, org.website);
        }
        if( org.login != null) {
            values.put(ORG_KEY_LOGIN, org.login);
        }
        if( org.notes != null) {
            values.put(ORG_KEY_NOTES, org.notes);
        }

        // Insert Row
        db.insert(TABLE_ORG, null, values);

        // now we want the ID:
        Organisation item = findOrganization(ORG_KEY_ADDTIME, String.valueOf(currentTime));
        orgId = item.id;

        return orgId;
    }

    /**
     * With no id, the entry is inserted and the new row id is returned; SQLiteDatabase.insert
     * gives -1 on failure. With an id, the row is updated through updatePassword and 0 is
     * returned.
     */
    long addPassword(PasswordEntry entry) {
        long rowID;
        long currentTime;
        Calendar cal;

        cal = Calendar.getInstance();
        currentTime = cal.getTimeInMillis();

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(PWD_KEY_ORGID, entry.organisationId);
        values.put(PWD_KEY_TYPE, entry.type);
        values.put(PWD_KEY_UNAME, entry.uname);
        values.put(PWD_KEY_PSWD, entry.encryptedPassword);
        values.put(PWD_KEY_ADDTIME, currentTime);
        values.put(PWD_KEY_DELETETIME, 0);

        if (entry.id == null) {
            // do an insert
            rowID = db.insert(TABLE_PWD, null, values);
        } else {
            // there is already an entry so update it
            updatePassword(entry);
            rowID = 0;
        }

        return rowID;
    }

    void reencryptAll(String oldPassword, String newPassword) {
        PasswordCipher encryption = new PasswordCipher("AES/CBC/PKCS5Padding", 256);

        // The new verifier is built before the transaction. The update just below has no WHERE
        // clause, so it replaces the verifier in every row of the table.
        String newVerifier = encryption.encryptString(encryption.deriveKey(newPassword), newPassword);

        SQLiteDatabase db = this.getWritableDatabase();

        // One transaction: if this stops partway, the verifier and every row stay under the old key.
        db.beginTransaction();
        try {
            ContentValues cvDataString = new ContentValues();
            cvDataString.put(TEST_KEY_STRING, newVerifier);
            db.update(TABLE_TEST, cvDataString, null, null);

            // re-encrypt
            // iterate over the passwords table
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PWD, null);
            // On an empty table, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // decryption using the old password
                String decrypted = bytesToString(encryption.decryptBytes(encryption.deriveKey(oldPassword),cursor.getBlob(cursor.getColumnIndex(PWD_KEY_PSWD))));

                // encryption using the new password
                String idValue = cursor.getString(cursor.getColumnIndex(PWD_KEY_ID));
                String[] whereArgs = new String[]{idValue};
                byte[] encrypted = encryption.encryptBytes(encryption.deriveKey(newPassword), decrypted.getBytes());

                ContentValues cv = new ContentValues();
                cv.put(PWD_KEY_PSWD, encrypted);
                db.update(TABLE_PWD,cv, PWD_KEY_ID + "=?", whereArgs);

                cursor.moveToNext();
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the organisation row only; password rows with its orgId stay. Returns true when at
     * least one row was deleted.
     */
    boolean deleteOrganization(String id) {
        boolean result;
        int count;

        SQLiteDatabase db = this.getWritableDatabase();

        String whereArgs[] = new String[]{id};

        count = db.delete(TABLE_ORG, ORG_KEY_ID + "=?", whereArgs);
        result = count > 0;
        Log.i("deleteDBItem", id + "/ Count = " + count);
        return result;
    }

    boolean deletePassword(String id) {
        boolean result;
        int count;

        SQLiteDatabase db = this.getWritableDatabase();

        String whereArgs[] = new String[]{id};

        count = db.delete(TABLE_PWD, PWD_KEY_ID + "=?", whereArgs);
        result = count > 0;
        Log.i("deleteDBItem", id + "/ Count = " + count);
        return result;
    }

    /**
     * Returns live organisations sorted by name, ignoring case. Unlike findOrganization, it does
     * not fill in website.
     */
    ArrayList getOrganizations() {
        ArrayList<Organisation> list = new ArrayList<>();

        //1. build the query
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ORG + " WHERE " + ORG_KEY_DELETETIME + "='0' ORDER BY " + ORG_KEY_NAME + " COLLATE NOCASE", null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Organisation item = new Organisation(null);
            item.id = String.valueOf(cursor.getInt(cursor.getColumnIndex(ORG_KEY_ID)));
            item.name = cursor.getString(cursor.getColumnIndex(ORG_KEY_NAME));
            item.login = cursor.getString(cursor.getColumnIndex(ORG_KEY_LOGIN));
            item.notes = cursor.getString(cursor.getColumnIndex(ORG_KEY_NOTES));

            list.add(item);

            cursor.moveToNext();
        }

        cursor.close();

        return list;
    }

    /**
     * Reads dataString from the first row. The "not-exist" sentinel for an empty table is what
     * PasswordActivity tests to ask for a new password.
     */
    String getStoredVerifier() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_TEST, null);
        String entry;

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            entry = cursor.getString(cursor.getColumnIndex(TEST_KEY_STRING));
        } else {
            entry = "not-exist";
        }

        cursor.close();

        return entry;
    }

    /**
     * Returns forgetTime from the first row in ascending order, which is the smallest stamp, or 0
     * when the table is empty. With a single verifier row this is that row's stamp.
     */
    long getForgetTime() {
        long lastAccessTime = 0;

        ensureForgetTimeColumn();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_TEST + " ORDER BY " + TEST_KEY_FORGET_TIME, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            lastAccessTime = cursor.getLong(cursor.getColumnIndex(TEST_KEY_FORGET_TIME));
        }
        cursor.close();

        return lastAccessTime;
    }

    /**
     * The key is joined into the SQL as a column name, so callers pass one of the column
     * constants; the value is bound as a parameter. Only the first match is read. With no match,
     * the blank Organisation made here is returned.
     */
    Organisation findOrganization(String key, String value) {
        Organisation item = new Organisation(null);

        String query = "select * from " + TABLE_ORG + " where " + key + "=?";
        SQLiteDatabase db = this.getReadableDatabase();

        String[] selectionArgs = {value};
        Cursor cursor = db.rawQuery(query, selectionArgs);
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                item.id = String.valueOf(cursor.getInt(cursor.getColumnIndex(ORG_KEY_ID)));
                item.name = cursor.getString(cursor.getColumnIndex(ORG_KEY_NAME));
                item.website = cursor.getString(cursor.getColumnIndex(ORG_KEY_WEBSITE));
                item.login = cursor.getString(cursor.getColumnIndex(ORG_KEY_LOGIN));
                item.notes = cursor.getString(cursor.getColumnIndex(ORG_KEY_NOTES));
                cursor.close();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return item;
    }

    /**
     * array returned is always populated but will contain no items if no passwords are found
     */
    ArrayList getPasswords(String orgId) {
        ArrayList<PasswordEntry> list = new ArrayList<>();

        //1. build the query
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PWD + " WHERE " + PWD_KEY_DELETETIME +
                "='0' AND " + PWD_KEY_ORGID + "=? " + "ORDER BY " + PWD_KEY_TYPE,
                new String[]{orgId});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PasswordEntry entry = new PasswordEntry();
            // lastUsed comes from the add time, which updatePassword resets on every save.
            entry.id = cursor.getString(cursor.getColumnIndex(PWD_KEY_ID));
            entry.type = cursor.getString(cursor.getColumnIndex(PWD_KEY_TYPE));
            entry.encryptedPassword = cursor.getBlob(cursor.getColumnIndex(PWD_KEY_PSWD));
            entry.organisationId = cursor.getString(cursor.getColumnIndex(PWD_KEY_ORGID));
            entry.uname = cursor.getString(cursor.getColumnIndex(PWD_KEY_UNAME));
            entry.hasPswd = true;
            entry.lastUsed = cursor.getLong(cursor.getColumnIndex(PWD_KEY_ADDTIME));

            list.add(entry);

            cursor.moveToNext();
        }

        cursor.close();

        return list;
    }

    /**
     * Inserts a new row rather than replacing one. PasswordActivity calls it only in new-password
     * mode, which it enters when no verifier row exists.
     */
    void saveVerifier(String password) {
        SQLiteDatabase db = this.getWritableDatabase();

        // generate a test string to encrypt and save
        ContentValues cvTest = new ContentValues();
        PasswordCipher encryption = new PasswordCipher("AES/CBC/PKCS5Padding", 256);
        String test = encryption.encryptString(encryption.deriveKey(password), password);

        cvTest.put(TEST_KEY_STRING, test);

        db.insert(TABLE_TEST, null, cvTest);
    }

    void updateForgetTime() {
        long currentTime;
        Calendar cal;

        ensureForgetTimeColumn();

        cal = Calendar.getInstance();
        currentTime = cal.getTimeInMillis();

        SQLiteDatabase db = this.getWritableDatabase();

        // update the time
        ContentValues values = new ContentValues();

        values.put(TEST_KEY_FORGET_TIME, currentTime);

        // Writes only the row whose _id is 1. On a fresh table, AUTOINCREMENT gives that id to the
        // first verifier inserted.
        db.update(TABLE_TEST, values, TEST_KEY_ID + "= '1'", null);
    }

    /**
     * Returns 1 whatever the update does. A null or empty name leaves the stored name unchanged,
     * and the id is quoted directly into the WHERE text.
     */
    int updateOrganization(Organisation item) {
        int retVal = 1;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();


        values.put(ORG_KEY_DELETETIME, 0);
        if (item.name != null && (!item.name.equals(""))) {
            values.put(ORG_KEY_NAME, item.name);
        }
        if (item.website != null) {
            values.put(ORG_KEY_WEBSITE, item.website);
        }
        if (item.login != null) {
            values.put(ORG_KEY_LOGIN, item.login);
        }
        if (item.notes != null) {
            values.put(ORG_KEY_NOTES, item.notes);
        }

        db.update(TABLE_ORG, values, ORG_KEY_ID + "='" + item.id + "'", null);

        return retVal;
    }

    /**
     * Rewrites every column and resets the add time to now, so the entry's lastUsed in
     * getPasswords reflects its latest save.
     */
    void updatePassword(PasswordEntry entry) {
        long currentTime;
        Calendar cal;

        cal = Calendar.getInstance();
        currentTime = cal.getTimeInMillis();

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();


        values.put(PWD_KEY_ORGID, entry.organisationId);
        values.put(PWD_KEY_TYPE, entry.type);
        values.put(PWD_KEY_UNAME, entry.uname);
        values.put(PWD_KEY_PSWD, entry.encryptedPassword);
        values.put(PWD_KEY_ADDTIME, currentTime);
        values.put(PWD_KEY_DELETETIME, 0);

        db.update(TABLE_PWD, values, PWD_KEY_ID + "=?",
                new String[]{entry.id});
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param context the Context within which to work
     */
    PasswordDbHelper(Context context) {
        // SQLiteOpenHelper opens or creates the file only on the first getReadableDatabase or
        // getWritableDatabase call, not here.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Creates the organisation, password and verifier tables
     */
    private void createTables(SQLiteDatabase db) {

        // With IF NOT EXISTS, running this on a database that already has the tables changes
        // nothing.
        String CREATE_ORG_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_ORG + " ("
                + ORG_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ORG_KEY_NAME + " TEXT, "
                + ORG_KEY_WEBSITE + " TEXT, "
                + ORG_KEY_LOGIN + " TEXT, "
                + ORG_KEY_NOTES + " TEXT, "
                + ORG_KEY_DELETETIME + " INTEGER, "
                + ORG_KEY_ADDTIME + " INTEGER)" + "; ";

        String CREATE_PWD_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_PWD + " ("
                + PWD_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PWD_KEY_ORGID + " INTEGER, "
                + PWD_KEY_TYPE + " TEXT, "
                + PWD_KEY_UNAME + " TEXT, "
                + PWD_KEY_PSWD + " BLOB, "
                + PWD_KEY_ADDTIME + " INTEGER, "
                + PWD_KEY_DELETETIME + " INTEGER)" + "; ";

        String CREATE_TESTSTRING_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_TEST + " ("
                + TEST_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TEST_KEY_STRING + " TEXT)" + "; ";

        try {
            db.execSQL(CREATE_ORG_TABLE);
            db.execSQL(CREATE_PWD_TABLE);
            db.execSQL(CREATE_TESTSTRING_TABLE);
        }
        catch (Exception e) {
            Log.e("OnCreate", "Error - Create table error");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // SQLiteOpenHelper runs this only for a file with no schema version, then records
        // DB_VERSION, so onUpgrade never runs on a fresh install.
        createTables(db);

        Log.i(
                getClass().getName(), "TripTable Created"
        );
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Adds nothing to the base behaviour.
        super.onOpen(db);
    }
}
