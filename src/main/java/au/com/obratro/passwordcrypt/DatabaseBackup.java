package au.com.obratro.passwordcrypt;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the app's database (passwords.db) to external storage, and replaces it with a picked
 * file when that file is a database of this app.
 */
class DatabaseBackup {

    private final File database;

    DatabaseBackup(Context context) {
        database = context.getDatabasePath(PasswordDbHelper.DB_NAME);
    }

    /**
     * Returns the path of the copy, or "" when nothing could be copied.
     */
    String backup(Context context) {
        File folder = context.getExternalFilesDir(null);
        if (folder == null || !database.exists()) {
            return "";
        }
        File copy = new File(folder, PasswordDbHelper.DB_NAME);
        try (InputStream in = new FileInputStream(database)) {
            copyStream(in, copy);
        } catch (IOException e) {
            Log.e("DatabaseBackup", "backup failed", e);
            return "";
        }
        return copy.getAbsolutePath();
    }

    /**
     * The picked content replaces passwords.db only when it opens as a database holding this
     * app's organisation, password and verifier tables.
     */
    boolean restore(Context context, Uri uri) {
        File picked = new File(context.getCacheDir(), "restore.db");
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return false;
            }
            copyStream(in, picked);
            if (!hasAppTables(picked)) {
                return false;
            }
            try (InputStream copy = new FileInputStream(picked)) {
                copyStream(copy, database);
            }
            return true;
        } catch (Exception e) {
            Log.e("DatabaseBackup", "restore failed", e);
            return false;
        } finally {
            picked.delete();
        }
    }

    private static boolean hasAppTables(File file) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN (?, ?, ?)",
                     new String[]{PasswordDbHelper.TABLE_ORG, PasswordDbHelper.TABLE_PWD, PasswordDbHelper.TABLE_TEST})) {
            return cursor.getCount() == 3;
        }
    }

    private static void copyStream(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }
}
