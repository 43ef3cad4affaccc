/*
 * Runs the app's lock screen. It asks for the master password, or for a new one when no verifier
 * is stored, and checks the entry against the encrypted verifier kept by PasswordDbHelper. It then
 * switches the layout between the locked and unlocked states. The accepted password stays in the
 * password field as the live session, and isSessionExpired compares the stored forget time with
 * the clock so that onResume and onGotoList drop back to locked after a gap. While unlocked, the
 * buttons open OrgListActivity with the password, back up or restore the database, and change the
 * password by re-encrypting every stored row.
 */
package au.com.obratro.passwordcrypt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

public class PasswordActivity extends AppCompatActivity {
    /**
     * Only a scratch flag inside submitPassword. Every path that sets it true resets it to false
     * before returning, so the unlocked state is carried by a non-empty password instead.
     */
    boolean unlocked;
    /**
     * Set by onPasswordEnter from whether a verifier exists, and reset in onResume. submitPassword
     * works from its own parameter, not from this field.
     */
    boolean newPasswordMode = false;
    /**
     * The session's master password. An empty string after a manual lock and null after expiry
     * both mean locked, so every check tests for both.
     */
    String password = "";
    private boolean storagePermitted = false;
    /**
     * The root of activity_password, set in onCreate. It is the parent used to inflate the
     * dialogs, the window token used to hide the keyboard, and the view whose background colour
     * shows the state.
     */
    private ViewGroup rootView;

    /**
     * Registered in a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. The picker's answer is routed to onFilePicked.
     */
    ActivityResultLauncher<Intent> pickFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onFilePicked);

    /**
     * A FilePicker result callback.
     */
    private void onFilePicked(ActivityResult result) {
        // A cancelled picker returns another result code, and nothing is restored.
        if (result.getResultCode() == Activity.RESULT_OK) {
            // If Intent contains data, it indicates that the user selected a file.
            Intent resultData = result.getData();
            Uri uri = resultData.getData();
            if (uri != null) {
                // call this to restore file
                restoreDatabase(uri);
            }
        }
    }

    private void changePassword(String currentPswd, String newPswd) {
        // The current password must decrypt the verifier before anything is rewritten. Afterwards
        // the session switches to the new password so that later list opens derive the new key.
        if (verifyPassword(currentPswd)) {
            PasswordDbHelper db = new PasswordDbHelper(this);

            db.reencryptAll(currentPswd, newPswd);
            db.close();

            showToast(getString(R.string.password_updated));
            password = newPswd;
        }
        else {
            showToast(getString(R.string.error_incorrect_password));
        }
    }

    /**
     * The forget time is stamped at unlock and on each list open. For example, a stamp of
     * 1,000,000 ms and a current time of 1,250,000 gives a gap of 250,000, which is not over
     * 300,000 ms (five minutes), so the session is still valid. At 1,400,000 the gap is 400,000,
     * so the session has expired and the toast is shown as a side effect.
     */
    private boolean isSessionExpired() {
        long lastLoginTime;
        Calendar cal;
        long currentTime;

        cal = Calendar.getInstance();
        currentTime = cal.getTimeInMillis();

        PasswordDbHelper db = new PasswordDbHelper(this);
        lastLoginTime = db.getForgetTime();
        db.close();

        if (((currentTime - lastLoginTime) > 300000) || (password == null)) {
            showToast(getString(R.string.session_expired));
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The verifier is the password encrypted under a key derived from itself. Decrypting it with
     * the key derived from the candidate gives the candidate back only when they match. The cipher
     * spec must stay the same as in PasswordDbHelper's saveVerifier and reencryptAll.
     */
    private boolean verifyPassword(String password) {
        PasswordCipher encryption = new PasswordCipher("AES/CBC/PKCS5Padding", 256);

        String entry = getStoredVerifier();

        String verifier = encryption.decryptString(encryption.deriveKey(password), entry);

        return (password.equals(verifier));
    }

    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the sentinel "not-exist" when the verifier table has no rows.
     */
    private String getStoredVerifier() {
        PasswordDbHelper pdb = new PasswordDbHelper(getBaseContext());

        String entry = pdb.getStoredVerifier();
        pdb.close();
        return entry;
    }

    /**
     * Request code 100 is the one onRequestPermissionsResult checks. The answer arrives
     * asynchronously, after this method returns.
     */
    private void requestStoragePermission() {
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
    }

    private void applyNewPassword(EditText oldPassword, EditText newPassword, EditText verifyPassword, DialogInterface dialog, int which) {
        String currentPswd = oldPassword.getText().toString();
        String newPswd = newPassword.getText().toString();
        String verifyPswd = verifyPassword.getText().toString();

        // Only the two new entries are compared here. The old password is checked later by
        // changePassword.
        if (newPswd.equals(verifyPswd)) {
            changePassword(currentPswd, newPswd);
        }
        else {
            showToast(getString(R.string.passwords_dont_match));
        }
    }

    /**
     * In new-password mode, the two entries must match before the verifier is saved. In unlock
     * mode, an empty entry skips verification and leaves unlocked false, so it ends in the
     * wrong-password branch.
     */
    private void submitPassword(EditText passwordField, boolean newPasswordMode, EditText verifyPasswordField, View view, DialogInterface dialog, int which) {
        String newPassword = passwordField.getText().toString();
        hideKeyboard();

        if (newPasswordMode) {
            String newPassword2 = verifyPasswordField.getText().toString();

            if (newPassword.equals(newPassword2)) {
                showToast(getString(R.string.set_new_password));
                savePassword(newPassword);
                unlocked = true;
            }
            else {
                // password not set properly
                showToast(getString(R.string.passwords_dont_match));
                unlocked = false;
            }
        }
        else {
            if (!newPassword.equals("")) {
                unlocked = verifyPassword(newPassword);
            }
        }

        if (unlocked) {
            // password correct
            Button activateButton = view.findViewById(R.id.login_button);
            if (activateButton != null) {
                activateButton.setVisibility(View.GONE);
            }

            // unlocked is cleared because from here on a non-empty password marks the session as
            // open.
            unlocked = false;
            password = newPassword;

            dialog.cancel();

            // display the unlocked screen
            showUnlockedState();

            // reset the counter in the db
            PasswordDbHelper db = new PasswordDbHelper(getApplicationContext());
            // Stamping the forget time starts the session window at this moment.
            db.updateForgetTime();
            db.close();
        }
        else {
            // password wrong
            showToast(getString(R.string.error_incorrect_password));

            Log.i("PasswordActivity", "Incorrect password");
        }
    }

    /**
     * Gives the message dialog a button whose click adds nothing to AlertDialog's own closing of
     * the dialog.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int id) {
        // dismiss dialog
    }

    private void restoreDatabase(Uri uri) {
        DatabaseBackup restore;

        restore = new DatabaseBackup(this);
        // restore reports success as a boolean, which picks the toast text.
        boolean restored = restore.restore(this, uri);

        showToast(getString(restored ? R.string.restore_complete : R.string.restore_error));
    }

    // We use an Intent to start a Storage Access Framework activity that allows the user
    // to walk through their file system and select a file
    private void launchFilePicker() {
        // Choose a file using the Storage Access Framework
        Intent intentChoose;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intentChoose = Intent.createChooser(intent, "Choose a file");
        pickFileLauncher.launch(intentChoose);
    }

    private void savePassword(String newPassword) {
        PasswordDbHelper db = new PasswordDbHelper(getBaseContext());
        // Only the encrypted verifier is stored, never the plain password.
        db.saveVerifier(newPassword);
        db.close();
    }

    /**
     * The reverse of showLockedState. Both methods move the login and restore buttons by swapping
     * RelativeLayout rules, so a rule one adds must be removed by the other or the rules pile up.
     */
    private void showUnlockedState() {
        Button btnUnlock = findViewById(R.id.login_button);
        Button btnBackup = findViewById(R.id.backup_button);
        Button btnRestore = findViewById(R.id.restore_button);
        Button btnChngPwd = findViewById(R.id.password_change);
        Button btnList = findViewById(R.id.list_button);
        RelativeLayout.LayoutParams loginParams = (RelativeLayout.LayoutParams) btnUnlock.getLayoutParams();
        RelativeLayout.LayoutParams restoreParams = (RelativeLayout.LayoutParams) btnRestore.getLayoutParams();

        btnUnlock.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.ic_lock_big), null, null);
        btnUnlock.setText(R.string.lock);
        btnBackup.setVisibility(View.VISIBLE);
        btnChngPwd.setVisibility(View.VISIBLE);
        btnList.setVisibility(View.VISIBLE);

        restoreParams.removeRule(RelativeLayout.BELOW);
        restoreParams.addRule(RelativeLayout.RIGHT_OF, R.id.holder);
        restoreParams.addRule(RelativeLayout.BELOW, R.id.holder);
        btnRestore.setLayoutParams(restoreParams);

        loginParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
        loginParams.addRule(RelativeLayout.RIGHT_OF, R.id.holder);
        btnUnlock.setLayoutParams(loginParams);

        // Red marks the unlocked state; showLockedState sets green.
        rootView.setBackgroundColor(getResources().getColor(R.color.colorRed, null));
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs in onCreate and at the start of every onResume, and again when the session is locked or
     * found expired.
     */
    private void showLockedState() {
        Button btnUnlock = findViewById(R.id.login_button);
        Button btnBackup = findViewById(R.id.backup_button);
        Button btnRestore = findViewById(R.id.restore_button);
        Button btnChngPwd = findViewById(R.id.password_change);
        Button btnList = findViewById(R.id.list_button);
        TextView tvVer = findViewById(R.id.version_view);
        RelativeLayout.LayoutParams loginParams = (RelativeLayout.LayoutParams) btnUnlock.getLayoutParams();
        RelativeLayout.LayoutParams restoreParams = (RelativeLayout.LayoutParams) btnRestore.getLayoutParams();
        Drawable unlockedImage = ContextCompat.getDrawable(this, R.drawable.ic_unlock_big);

        tvVer.setText("1.611");
        btnUnlock.setCompoundDrawablesWithIntrinsicBounds(null, unlockedImage, null, null);
        btnUnlock.setText(R.string.unlock);
        btnBackup.setVisibility(View.GONE);
        btnChngPwd.setVisibility(View.GONE);
        btnList.setVisibility(View.GONE);

        // Drops the RIGHT_OF rule that showUnlockedState added, so the button is only centred.
        loginParams.removeRule(RelativeLayout.RIGHT_OF);
        loginParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        btnUnlock.setLayoutParams(loginParams);

        restoreParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        restoreParams.removeRule(RelativeLayout.RIGHT_OF);
        // Puts the restore button centred below the login button, in place of its unlocked spot
        // beside the holder.
        restoreParams.addRule(RelativeLayout.BELOW, R.id.login_button);
        btnRestore.setLayoutParams(restoreParams);

        rootView.setBackgroundColor(getResources().getColor(R.color.colorGreen, null));
    }

    private void openOrgList(String password) {
        // Refreshing the forget time here means each list open extends the session by a full
        // window.
        PasswordDbHelper db = new PasswordDbHelper(this);

        db.updateForgetTime();

        db.close();

        Intent i = new Intent(this, OrgListActivity.class);
        // The list screen receives the plain master password under "main_password" so it can
        // derive the key to decrypt entries.
        i.putExtra("main_password", password);

        // start the OrgListActivity activity
        startActivity(i);
    }

    /**
     * Called on every onResume, so anything copied to the clipboard while another screen was shown
     * is replaced by an empty clip when this screen returns.
     */
    public void clearClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", "");

        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    public void showChangePasswordDialog() {
        final View view = LayoutInflater.from(this).inflate(R.layout.change_password_diag, rootView, false);
        TextView textView = view.findViewById(R.id.pswdDiagTitle);
        EditText oldPassword = view.findViewById(R.id.appPasswordExisting);
        EditText newPassword = view.findViewById(R.id.appPassword);
        EditText verifyPassword = view.findViewById(R.id.appPassword2);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

        oldPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        newPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        verifyPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        textView.setText(getString(R.string.change_password));

        builder.setView(view);
        // The three fields are captured by the lambda and read only when OK is pressed.
        builder.setPositiveButton(getString(android.R.string.ok), (dialog, id) -> applyNewPassword(oldPassword, newPassword, verifyPassword, dialog, id));
        builder.create();
        builder.show();
    }

    /**
     * The mode decides whether the confirmation field appears. The same flag is captured by the OK
     * handler and passed to submitPassword.
     */
    public void showEnterPasswordDialog(boolean newPasswordMode) {
        final View view = LayoutInflater.from(this).inflate(R.layout.enter_app_pswd, rootView, false);
        TextView textView = view.findViewById(R.id.pswdDiagTitle);
        EditText passwordField = view.findViewById(R.id.appPassword);
        EditText verifyPasswordField = view.findViewById(R.id.appPassword2);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

        if (newPasswordMode) {
            verifyPasswordField.setVisibility(View.VISIBLE);
            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            textView.setText(getString(R.string.new_password));
        }
        else {
            verifyPasswordField.setVisibility(View.GONE);
        }

        builder.setView(view);
        builder.setPositiveButton(getString(android.R.string.ok), (dialog, id) -> submitPassword(passwordField, newPasswordMode, verifyPasswordField, view, dialog, id));
        builder.create();
        builder.show();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses rootView's window token, so rootView must already be set by onCreate.
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }

    void showMessageDialog(String title, String message) {
        // Uses the framework AlertDialog, unlike the other dialogs, which use the AppCompat
        // builder.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, PasswordActivity::ignoreDialogClick)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void onBackup(View view) {
        storagePermitted = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!storagePermitted) {
            requestStoragePermission();
        }

        DatabaseBackup backup = new DatabaseBackup(this);
        // An empty returned path means the backup failed. Any other value is the written location,
        // which is shown to the user.
        String path = backup.backup(this);
        if (!path.equals("")) {
            showMessageDialog(
                    getString(R.string.backup),
                    getString(R.string.backup_location) + "\n" + path
            );
            String pswd = getStoredVerifier();
            verifyPassword(pswd);
        }
        else {
            showToast(getString(R.string.backup_error));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootView must be assigned before showEnterPasswordDialog inflates into it and before
        // showLockedState colours it. The order of the steps below keeps that.
        setContentView(R.layout.activity_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // get view hierarchy
        ViewGroup contentViewGroup = findViewById(android.R.id.content);
        // The first child of the content frame is the root of the activity_password layout.
        rootView = (ViewGroup) contentViewGroup.getChildAt(0);

        String entry = getStoredVerifier();
        // On first launch there is no verifier row, so the user is asked to create a password.
        if (entry.equals("not-exist")) {
            // show enter password dialog in new password mode
            showEnterPasswordDialog(true);
        }

        showLockedState();
    }

    /**
     * If the session has expired, the screen locks. Otherwise the list opens only when a password
     * is held, so pressing the button while locked but not expired does nothing.
     */
    public void onGotoList(View view) {
        if (isSessionExpired()) {
            showLockedState();
            password = null;
            unlocked = false;
        }
        else if ((password != null) && (!password.equals(""))) {
            openOrgList(password);
        }
    }

    public void onPasswordChange(View view) {
        showChangePasswordDialog();
    }

    /**
     * The same button unlocks or locks, depending on whether a session password is held.
     */
    public void onPasswordEnter(View view) {
        if ((password == null) || (password.equals(""))) {
            // password not entered; with none stored yet, a new one is asked for
            newPasswordMode = getStoredVerifier().equals("not-exist");
            showEnterPasswordDialog(newPasswordMode);
        }
        else {
            // lock passwords
            password = "";
            unlocked = false;
            showLockedState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, because one permission is requested.
        if (requestCode == 100 && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            storagePermitted = true;
        }
    }

    public void onRestore(View view) {
        storagePermitted = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(!storagePermitted) {
            requestStoragePermission();
        }
        // The picker opens straight away without waiting for the permission answer.
        launchFilePicker();
    }

    @Override
    public void onResume() {
        super.onResume();

        newPasswordMode = false;
        // The screen is always drawn locked first. The early return below restores the unlocked
        // look only while the session is still within its window.
        showLockedState();
        clearClipboard();

        if ((password != null) && (!password.equals(""))) {
            if (isSessionExpired()) {
                password = null;
            }
            else {
                showUnlockedState();
                return;
            }
        }
        // Reached when there is no password or the session has just expired.
        unlocked = false;
    }
}
