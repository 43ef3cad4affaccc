/*
 * Shows one organisation's detail in a PasswordDetailFragment when the list screen has no side
 * pane, handing on the item id and the main password it was started with. The password lives only
 * in the mainPassword field and goes back to the caller as the "pswd" result whenever the activity
 * ends. onPause stores a forget time through PasswordDbHelper while a password is held. onResume
 * reads that time back, and after more than 300000 ms (five minutes) away, or with no password, it
 * nulls the field and finishes, returning null.
 */
package au.com.obratro.passwordcrypt;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

public class OrgDetailActivity extends AppCompatActivity {

    /**
     * Empty until onCreate copies "main_password" from the intent; null means the session has
     * lapsed.
     */
    String mainPassword = "";

    private void clearClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Replaces whatever was on the clipboard with an empty clip, so nothing copied before
        // leaving can be pasted after coming back.
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
    }

    // Toolbar up navigation
    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    // Handle back navigation
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // Sent even when mainPassword is null, so the list screen learns that the session ended.
        returnIntent.putExtra("pswd", mainPassword);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window contents out of screenshots and the recent-apps thumbnail.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_organisation_detail);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("main_password")) {
            mainPassword = extras.getString("main_password");
        }

        Toolbar toolbar = findViewById(R.id.toolbar_layout);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);

        // On recreation the fragment manager restores the fragment that was already added, so
        // adding another here would stack a second copy.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("item_id", getIntent().getStringExtra("item_id"));
            arguments.putString("main_password", mainPassword);
            PasswordDetailFragment fragment = new PasswordDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.organisation_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // update forget time
        if (mainPassword != null) {
            PasswordDbHelper db = new PasswordDbHelper(this);
            db.updateForgetTime();
            db.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // get forget time and compare to current
        long now = Calendar.getInstance().getTimeInMillis();
        PasswordDbHelper db = new PasswordDbHelper(this);
        long forgetTime = db.getForgetTime();
        db.close();

        clearClipboard();

        // For example, leaving at 10:00:00 and resuming at 10:05:01 gives 301000 > 300000, so the
        // session ends; resuming at 10:04:00 keeps it. Nulling first also means the onPause that
        // runs while finishing skips renewing the forget time.
        if ( (now - forgetTime) > 300000 || mainPassword == null) {
            mainPassword = null;
            // back to login
            onBackPressed();
        }
    }
}
