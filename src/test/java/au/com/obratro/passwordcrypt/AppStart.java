package au.com.obratro.passwordcrypt;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app the way a user does, from PasswordActivity, the launcher.
 */
class AppStart {

    /** Starts the app for the first time and answers the new-password dialog. */
    static ActivityController<PasswordActivity> firstStart(String password, String repeat) {
        ActivityController<PasswordActivity> controller = Robolectric.buildActivity(PasswordActivity.class).setup();
        answer(ShadowDialog.getLatestDialog(), R.id.appPassword, password, R.id.appPassword2, repeat);
        return controller;
    }

    /** Sets the first master password and presses List: the intent the app sends to the list. */
    static Intent listIntent(String password) {
        PasswordActivity activity = firstStart(password, password).get();
        activity.findViewById(R.id.list_button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Types into a dialog's fields, given as id and text pairs, and presses its OK button. */
    static void answer(Dialog dialog, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        press(dialog, android.R.id.button1);
    }

    /** Lays a list out and reads the given TextView of each row shown. */
    static List<String> rows(RecyclerView list, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Lets the item animations end, so that rows on their way out are gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        idle();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static PasswordDbHelper db() {
        return new PasswordDbHelper(RuntimeEnvironment.getApplication());
    }

    /** Moves the last forget-time stamp more than five minutes into the past. */
    static void expireSession() {
        db().getWritableDatabase().execSQL("UPDATE encTestTable SET forgetTime = forgetTime - 300001");
    }
}
