/*
 * Checks the organisation list screen through the same steps a user takes. AppStart sets a master
 * password and captures the intent that List sends. Organisations are then written straight to the
 * database, and only after that is OrgListActivity built from the intent, so the list reads them
 * when it is created. The tests read rows back from the laid-out RecyclerView, type into the
 * search box, answer the add and delete dialogs, and inspect the intents the list starts. They
 * check both what the screen shows and what the database holds afterwards.
 */
package au.com.obratro.passwordcrypt;

import static au.com.obratro.passwordcrypt.AppStart.answer;
import static au.com.obratro.passwordcrypt.AppStart.db;
import static au.com.obratro.passwordcrypt.AppStart.press;
import static au.com.obratro.passwordcrypt.AppStart.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrgListActivityTest {

    /**
     * The activity under test, set by open or by a test itself; recycler, names and search all
     * read from it, so it must be set before any of them is called.
     */
    private OrgListActivity list;

    /**
     * Each name is stored as a fresh Organisation with only its name set, one addOrganization call
     * per name in the order given, so any order seen on screen comes from the list itself.
     */
    private static void store(String... names) {
        for (String name : names) {
            Organisation org = new Organisation(null);
            org.name = name;
            db().addOrganization(org);
        }
    }

    /** Unlocks the app, stores the organisations and opens the list the way List does. */
    private OrgListActivity open(String... names) {
        // The master password must be set first, because the intent carries it and the list checks
        // the session that setting it started.
        Intent intent = AppStart.listIntent("secret");
        store(names);
        list = Robolectric.buildActivity(OrgListActivity.class, intent).setup().get();
        return list;
    }

    private RecyclerView recycler() {
        return list.findViewById(R.id.organisation_list);
    }

    private List<String> names() {
        return rows(recycler(), R.id.id);
    }

    /**
     * Waits for the filtered rows: up to 200 rounds of a 10 ms sleep plus a main-looper idle,
     * about two seconds in all, stopping as soon as the rows match; the final assert then reports
     * the rows actually shown if time ran out.
     */
    private void search(String text, String... expected) throws InterruptedException {
        ((EditText) list.findViewById(R.id.search_org_layout)).setText(text);
        // The filter works on a thread of its own and publishes back on the main thread.
        for (int i = 0; i < 200 && !names().equals(Arrays.asList(expected)); i++) {
            Thread.sleep(10);
            AppStart.idle();
        }
        assertEquals(Arrays.asList(expected), names());
    }

    @Test
    public void showsTheLiveOrganisationsSortedIgnoringCase() {
        Intent intent = AppStart.listIntent("secret");
        store("beta", "Gone", "Alpha", "gamma");
        // A non-zero orgDeleteTime marks Gone as deleted, and the expected rows Alpha, beta, gamma
        // show both that deleted rows are hidden and that upper and lower case sort together.
        db().getWritableDatabase().execSQL("UPDATE orgTable SET orgDeleteTime = 1 WHERE orgName = 'Gone'");
        list = Robolectric.buildActivity(OrgListActivity.class, intent).setup().get();

        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), names());
    }

    @Test
    public void searchFiltersIgnoringCaseAndWidensAgain() throws InterruptedException {
        open("Alpha", "Beta", "Delta");

        // "L" matches Alpha and Delta but not Beta, and "LT" leaves only Delta; going back to "L"
        // and then "" checks that each search starts again from the full list rather than from
        // what the last search left.
        search("L", "Alpha", "Delta");
        search("LT", "Delta");
        search("L", "Alpha", "Delta");
        search("", "Alpha", "Beta", "Delta");
    }

    @Test
    public void addStoresANamedOrganisationInItsPlaceAndOpensIt() {
        open("Alpha", "Gamma");

        list.findViewById(R.id.fabAdd).performClick();
        // An empty name is expected to store nothing and to open no detail screen.
        answer(ShadowDialog.getLatestDialog(), R.id.new_org_name_edit, "");
        assertEquals(Arrays.asList("Alpha", "Gamma"), names());
        assertNull(shadowOf(list).getNextStartedActivity());

        list.findViewById(R.id.fabAdd).performClick();
        // Lower-case beta must land between Alpha and Gamma, and the detail screen opens on the
        // new row's database id with the master password passed along.
        answer(ShadowDialog.getLatestDialog(), R.id.new_org_name_edit, "beta");
        assertEquals(Arrays.asList("Alpha", "beta", "Gamma"), names());
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(OrgDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("beta", db().findOrganization("_id", detail.getStringExtra("item_id")).name);
        assertEquals("secret", detail.getStringExtra("main_password"));
    }

    @Test
    public void deleteAsksAndRemovesOnlyOnOk() {
        open("Alpha", "Beta", "Gamma");
        // A one-element array lets the anonymous observer add to it; the observer totals itemCount
        // over every removal the adapter reports.
        int[] removed = {0};
        recycler().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed[0] += itemCount;
            }
        });

        // Child 1 is Beta in the sorted rows; button2 is the dialog's negative button, so this
        // round must leave all three rows in place.
        recycler().getChildAt(1).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Delete Beta", ((TextView) dialog.findViewById(R.id.delete_org_name_text)).getText().toString());
        press(dialog, android.R.id.button2);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names());

        recycler().getChildAt(1).performLongClick();
        // button1 is the positive button; a count of exactly 1 shows a single row was reported
        // removed, whereas a whole-list refresh would not call onItemRangeRemoved and would leave
        // the count at 0.
        press(ShadowDialog.getLatestDialog(), android.R.id.button1);
        assertEquals(Arrays.asList("Alpha", "Gamma"), names());
        assertEquals(1, removed[0]);
        assertEquals(2, db().getOrganizations().size());

        // The rows after the removed one answer for their new places.
        recycler().getChildAt(1).performClick();
        // The item_id extra is the database id, looked up below to see which organisation the tap
        // chose.
        String id = shadowOf(list).getNextStartedActivity().getStringExtra("item_id");
        assertEquals("Gamma", db().findOrganization("_id", id).name);
    }

    @Test
    public void deleteRemovesThePressedRowAfterAddsAndWhileSearching() throws InterruptedException {
        open("Alpha", "gamma");
        for (String name : new String[] {"delta", "Echo"}) {
            list.findViewById(R.id.fabAdd).performClick();
            answer(ShadowDialog.getLatestDialog(), R.id.new_org_name_edit, name);
        }
        // The added names sort in among the stored ones regardless of case, so gamma, stored
        // before them, is now the fourth row.
        assertEquals(Arrays.asList("Alpha", "delta", "Echo", "gamma"), names());

        // The dialog text checks that, after the adds shifted the rows, the long-pressed row is
        // the one offered for deletion.
        recycler().getChildAt(3).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Delete gamma", ((TextView) dialog.findViewById(R.id.delete_org_name_text)).getText().toString());
        press(dialog, android.R.id.button1);
        assertEquals(Arrays.asList("Alpha", "delta", "Echo"), names());

        // While the list is filtered to Echo, child 0 is Echo; after clearing the search Echo must
        // be gone from the full list, leaving two of the four organisations in the database.
        search("Ec", "Echo");
        recycler().getChildAt(0).performLongClick();
        press(ShadowDialog.getLatestDialog(), android.R.id.button1);
        search("", "Alpha", "delta");
        assertEquals(2, db().getOrganizations().size());
    }

    @Test
    public void tapOpensTheDetailScreen() {
        open("Alpha");

        recycler().getChildAt(0).performClick();

        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(OrgDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Alpha", db().findOrganization("_id", detail.getStringExtra("item_id")).name);
        assertEquals("secret", detail.getStringExtra("main_password"));
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp")
    public void onATabletTheDetailOpensBesideTheList() {
        open("Alpha");

        recycler().getChildAt(0).performClick();
        // Runs the work queued on the main looper so that the detail view is in place before it is
        // read.
        AppStart.idle();

        assertNull(shadowOf(list).getNextStartedActivity());
        TextView name = list.findViewById(R.id.organisation_detail_container).findViewById(R.id.org_name);
        assertEquals("Alpha", name.getText().toString());
    }

    @Test
    public void anExpiredSessionGoesBackToTheMainScreen() {
        Intent intent = AppStart.listIntent("secret");
        // The session is pushed past its limit after List was pressed but before the list starts,
        // so the list itself must notice, finish and show the toast.
        AppStart.expireSession();

        list = Robolectric.buildActivity(OrgListActivity.class, intent).setup().get();

        assertTrue(list.isFinishing());
        assertEquals("Session expired", ShadowToast.getTextOfLatestToast());
    }
}
