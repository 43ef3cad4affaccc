package au.com.obratro.passwordcrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    @Test
    public void firstStartAsksForANewPasswordOverTheLockedScreen() {
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.appPassword2).getVisibility());
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getColor(R.color.colorGreen), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(View.GONE, activity.findViewById(R.id.list_button).getVisibility());
    }
}
