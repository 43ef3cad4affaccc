/*
 * Checks the organisation detail screen, reached the way a user reaches it. detailIntent sets the
 * master password, stores one organisation called Bank with one password entry per given type,
 * opens the list and taps its only row to capture the intent that the tap sends. OrgDetailActivity
 * is then built from that intent. The tests read its text fields, its entry list (laid out through
 * rows) and the database, and drive edit mode with btn_edit.
 */
package au.com.obratro.passwordcrypt;

import static au.com.obratro.passwordcrypt.AppStart.answer;
import static au.com.obratro.passwordcrypt.AppStart.db;
import static au.com.obratro.passwordcrypt.AppStart.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PasswordDetailFragmentTest {

    /**
     * The screen under test, set by open or by a test itself; text, entries and click all read
     * from it.
     */
    private OrgDetailActivity detail;
    /**
     * Bank's database id as returned by addOrganization, used to read its stored fields and
     * entries back.
     */
    private String orgId;

    /** Stores Bank with an entry of each given type, then taps it in the list. */
    private Intent detailIntent(String... types) {
        Intent listIntent = AppStart.listIntent("secret");
        Organisation org = new Organisation(null);
        org.name = "Bank";
        org.website = "www.bank.example";
        org.login = "bob";
        org.notes = "branch 12";
        orgId = db().addOrganization(org);
        for (String type : types) {
            PasswordEntry entry = new PasswordEntry();
            entry.organisationId = orgId;
            entry.type = type;
            // Each entry's username is its type in lower case, so Login gives login.
            entry.uname = type.toLowerCase();
            db().addPassword(entry);
        }
        OrgListActivity list = Robolectric.buildActivity(OrgListActivity.class, listIntent).setup().get();
        ((RecyclerView) list.findViewById(R.id.organisation_list)).getChildAt(0).performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    private OrgDetailActivity open(String... types) {
        detail = Robolectric.buildActivity(OrgDetailActivity.class, detailIntent(types)).setup().get();
        return detail;
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private RecyclerView entries() {
        return detail.findViewById(R.id.pswd_list_view);
    }

    private List<String> types() {
        return rows(entries(), R.id.pswd_type);
    }

    private void click(int id) {
        detail.findViewById(id).performClick();
        // Runs the main-looper work the click posted, so that the screen shows its new mode before
        // anything is read.
        AppStart.idle();
    }

    @Test
    public void showsTheOrganisationAndItsMaskedEntries() {
        open("Login");

        assertEquals(Arrays.asList("Bank", "www.bank.example", "bob", "branch 12"),
                Arrays.asList(text(R.id.org_name), text(R.id.org_website), text(R.id.org_login), text(R.id.org_notes)));
        assertEquals(Collections.singletonList("Login"), types());
        // Entries start masked, so the password column shows six asterisks.
        assertEquals(Collections.singletonList("******"), rows(entries(), R.id.password));
        assertEquals(Collections.singletonList("login"), rows(entries(), R.id.pswd_uname));
    }

    @Test
    public void editStoresTheFieldsAndRetitles() {
        open();

        // The first press of btn_edit swaps in the edit fields, filled from the stored values; the
        // second press saves them and swaps back.
        click(R.id.btn_edit);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.org_name_edit).getVisibility());
        assertEquals("Bank", text(R.id.org_name_edit));
        ((TextView) detail.findViewById(R.id.org_name_edit)).setText("Credit Union");
        ((TextView) detail.findViewById(R.id.org_notes_edit)).setText("branch 7");
        click(R.id.btn_edit);

        assertEquals(View.VISIBLE, detail.findViewById(R.id.org_name).getVisibility());
        assertEquals("Credit Union", text(R.id.org_name));
        assertEquals("Credit Union", ((Toolbar) detail.findViewById(R.id.toolbar_layout)).getTitle().toString());
        Organisation stored = db().findOrganization("_id", orgId);
        assertEquals("Credit Union", stored.name);
        assertEquals("branch 7", stored.notes);
        // The website was not touched, so it keeps its stored value.
        assertEquals("www.bank.example", stored.website);
    }

    @Test
    public void addingAnEntryStoresItAndShowsItMasked() {
        open("Login");

        click(R.id.btn_edit);
        // Add is pressed in edit mode, and its dialog takes a type, a username and a password.
        click(R.id.btn_add_password);
        answer(ShadowDialog.getLatestDialog(), R.id.pswdTypeEditText, "Card", R.id.pswdUnameEditText, "alice", R.id.pswdEditText, "1234");

        // On screen the new entry comes after Login, while the database read below is expected to
        // give the Card entry first.
        assertEquals(Arrays.asList("Login", "Card"), types());
        assertEquals(Arrays.asList("******", "******"), rows(entries(), R.id.password));
        PasswordEntry stored = (PasswordEntry) db().getPasswords(orgId).get(0);
        assertEquals("Card", stored.type);
        assertEquals("alice", stored.uname);
    }

    @Test
    public void aMaskedEntryCannotBeEdited() {
        open("Login");
        // Lays the list out so its rows exist as children before they are pressed.
        types();

        entries().getChildAt(0).performLongClick();

        assertEquals(detail.getString(R.string.masked_no_edit),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deleteInEditModeRemovesTheEntry() {
        open("Card", "Login");
        types();
        // Outside edit mode the delete icon is invisible; the rows are Card then Login, the order
        // in which they were stored.
        assertEquals(View.INVISIBLE, entries().getChildAt(0).findViewById(R.id.pswd_delete).getVisibility());

        click(R.id.btn_edit);
        // Lays the list out again so that the rows are redrawn in edit mode.
        types();
        entries().getChildAt(0).findViewById(R.id.pswd_delete).performClick();

        assertEquals(Collections.singletonList("Login"), types());
        List<?> stored = db().getPasswords(orgId);
        assertEquals(1, stored.size());
        assertEquals("Login", ((PasswordEntry) stored.get(0)).type);
    }

    @Test
    public void theLightTurnsRedOnceTheStoredTimeIsOld() {
        Intent intent = detailIntent("Card", "Login");
        // 86400000 ms is one day, so Card's add time moves 183 days back while Login keeps the
        // time it was saved; the rows' lights are expected red and green.
        long old = System.currentTimeMillis() - 183 * 86400000L;
        // Written before the detail screen is built, so its rows are drawn from the changed time.
        db().getWritableDatabase().execSQL("UPDATE pwdTable SET pwdAddTime = ? WHERE pwdType = 'Card'", new Object[]{old});
        detail = Robolectric.buildActivity(OrgDetailActivity.class, intent).setup().get();
        types();

        assertEquals(R.drawable.ic_light_red, light(0));
        assertEquals(R.drawable.ic_light_green, light(1));
    }

    private int light(int row) {
        ImageView light = entries().getChildAt(row).findViewById(R.id.pswd_last_used);
        // Compares the resource id the drawable was created from, since the ImageView holds only
        // the drawable.
        return shadowOf(light.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void anExpiredSessionGoesBackToTheMainScreen() {
        Intent intent = detailIntent();
        // The forget time is pushed back after the list's tap but before the detail starts, so the
        // detail screen must finish when it is created.
        AppStart.expireSession();

        detail = Robolectric.buildActivity(OrgDetailActivity.class, intent).setup().get();

        assertTrue(detail.isFinishing());
    }
}
