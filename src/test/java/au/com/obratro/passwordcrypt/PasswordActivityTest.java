/*
 * Checks the launcher screen that holds the master password: first start, unlock and lock,
 * changing the password, the session time limit, database backup and restore, and wiping the
 * clipboard on resume. The tests tell locked from unlocked by the root background colour, green
 * when locked and red when unlocked, and by which buttons are shown. The stored verifier reads
 * "not-exist" when none is saved, so it shows whether a password was set or changed. Dialogs are
 * answered with AppStart.answer, and results and toasts are read through Robolectric shadows after
 * the main looper is idled.
 */
package au.com.obratro.passwordcrypt;

import static au.com.obratro.passwordcrypt.AppStart.answer;
import static au.com.obratro.passwordcrypt.AppStart.db;
import static au.com.obratro.passwordcrypt.AppStart.firstStart;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    /**
     * Reads the colour of the first view inside the content frame, which is the layout's root; the
     * cast requires that background to be a plain ColorDrawable.
     */
    private static int background(PasswordActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((ColorDrawable) root.getBackground()).getColor();
    }

    /**
     * The locked state as these tests see it: a green background with List and Backup hidden.
     */
    private static void assertLocked(PasswordActivity activity) {
        assertEquals(activity.getColor(R.color.colorGreen), background(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.list_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.backup_button).getVisibility());
    }

    @Test
    public void firstStartAsksForANewPasswordOverTheLockedScreen() {
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // A visible repeat field, appPassword2, is what marks the dialog as asking for a new
        // password rather than for the existing one.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.appPassword2).getVisibility());
        assertLocked(activity);

        // Dismissed, it comes back from the unlock button still asking for a new password.
        dialog.cancel();
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.appPassword2).getVisibility());
    }

    @Test
    public void matchingNewPasswordsUnlock() {
        PasswordActivity activity = firstStart("secret", "secret").get();

        assertEquals(activity.getColor(R.color.colorRed), background(activity));
        for (int id : new int[]{R.id.backup_button, R.id.password_change, R.id.list_button}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals("Lock", ((Button) activity.findViewById(R.id.login_button)).getText().toString());
        // A verifier other than "not-exist" shows that the new password was saved.
        assertNotEquals("not-exist", db().getStoredVerifier());
    }

    @Test
    public void differentNewPasswordsStayLocked() {
        PasswordActivity activity = firstStart("secret", "other").get();

        assertTrue(ShadowToast.showedToast("Passwords don't match"));
        assertLocked(activity);
        // With mismatched entries nothing is saved, so the verifier still reads "not-exist".
        assertEquals("not-exist", db().getStoredVerifier());
    }

    @Test
    public void lockForgetsThePasswordAndAWrongOneDoesNotUnlock() {
        PasswordActivity activity = firstStart("secret", "secret").get();

        // While the screen is unlocked the login button reads Lock, so this press locks it.
        activity.findViewById(R.id.login_button).performClick();
        assertLocked(activity);

        activity.findViewById(R.id.login_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Unlocking with an existing password hides the repeat field, so answer fills in only
        // appPassword.
        assertEquals(View.GONE, dialog.findViewById(R.id.appPassword2).getVisibility());
        answer(dialog, R.id.appPassword, "wrong");
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        assertLocked(activity);
    }

    @Test
    public void listOpensTheOrganisationsWithTheMasterPassword() {
        Intent intent = AppStart.listIntent("secret");

        assertEquals(OrgListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("secret", intent.getStringExtra("main_password"));
    }

    @Test
    public void anExpiredSessionLocksInsteadOfListing() {
        PasswordActivity activity = firstStart("secret", "secret").get();
        // expireSession moves the stored forget time back past five minutes, so List must refuse,
        // lock the screen and start nothing.
        AppStart.expireSession();

        activity.findViewById(R.id.list_button).performClick();

        assertEquals("Session expired", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertLocked(activity);
    }

    @Test
    public void changePasswordRejectsAWrongOldPasswordAndADifferentRepeat() {
        PasswordActivity activity = firstStart("secret", "secret").get();
        // Kept to prove that none of the three rejected attempts below replaces the stored
        // verifier.
        String verifier = db().getStoredVerifier();

        activity.findViewById(R.id.password_change).performClick();
        answer(ShadowDialog.getLatestDialog(), R.id.appPasswordExisting, "secret", R.id.appPassword, "new", R.id.appPassword2, "newer");
        assertEquals("Passwords don't match", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.password_change).performClick();
        answer(ShadowDialog.getLatestDialog(), R.id.appPasswordExisting, "wrong", R.id.appPassword, "new", R.id.appPassword2, "new");
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.password_change).performClick();
        // An empty old password is expected to be rejected just like a wrong one.
        answer(ShadowDialog.getLatestDialog(), R.id.appPasswordExisting, "", R.id.appPassword, "new", R.id.appPassword2, "new");
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        assertEquals(verifier, db().getStoredVerifier());
    }

    @Test
    public void backupCopiesTheDatabaseAndRestoreTakesOnlyADatabaseBack() throws Exception {
        PasswordActivity activity = firstStart("secret", "secret").get();
        File database = activity.getDatabasePath("passwords.db");

        activity.findViewById(R.id.backup_button).performClick();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The backup dialog's message puts the copy's path after its first line break, so
        // everything after the first newline is taken as the path.
        File copy = new File(message.substring(message.indexOf('\n') + 1));
        assertArrayEquals(Files.readAllBytes(database.toPath()), Files.readAllBytes(copy.toPath()));

        // Emptying encTestTable removes the verifier, so seeing it again after the pick proves the
        // restore put the copy back in place.
        db().getWritableDatabase().execSQL("DELETE FROM encTestTable");
        pick(activity, Activity.RESULT_OK, Uri.fromFile(copy));
        assertEquals("Restore complete", ShadowToast.getTextOfLatestToast());
        assertNotEquals("not-exist", db().getStoredVerifier());

        File text = new File(activity.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "not a database".getBytes());
        // Plain text fails the table check and must leave the restored verifier alone.
        pick(activity, Activity.RESULT_OK, Uri.fromFile(text));
        assertEquals("Restore error: not a usable database", ShadowToast.getTextOfLatestToast());
        assertNotEquals("not-exist", db().getStoredVerifier());

        // Clearing earlier toasts lets the null check show that a cancelled pick produces no toast
        // at all.
        ShadowToast.reset();
        pick(activity, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Presses Restore, expects a chooser started for a result, and hands back the given result
     * code with the URI as the intent's data, which is null for a cancel; idling then lets work
     * posted back to the main thread finish before toasts are read.
     */
    private static void pick(PasswordActivity activity, int result, Uri uri) {
        activity.findViewById(R.id.restore_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, result, new Intent().setData(uri));
        AppStart.idle();
    }

    @Test
    public void returningToTheMainScreenWipesTheClipboard() {
        // The screen is paused while unlocked, so the onResume call below runs the resume path
        // with the session still live.
        PasswordActivity activity = firstStart("secret", "secret").pause().get();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("CryptData", "hunter2"));

        activity.onResume();

        // The clip is replaced by empty text, and the screen stays red, so resuming does not lock.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getColor(R.color.colorRed), background(activity));
    }
}
