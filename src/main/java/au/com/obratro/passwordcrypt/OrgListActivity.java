/*
 * Lists the stored organisations in a RecyclerView with a text search, adds them through a dialog
 * and deletes them with a long press. A chosen organisation opens in the side detail container
 * when the layout has one, or in OrgDetailActivity otherwise. OrgAdapter keeps allItems, loaded
 * once from OrganisationRepository, and displayedItems, which is the same list until a search
 * swaps in a filtered copy. Adds and deletes update both lists and the database through
 * PasswordDbHelper. The main password from the caller is passed to each detail view and returned
 * as "pswd" on leaving, and onPause/onResume apply the same five-minute forget-time check as the
 * detail screen.
 */
package au.com.obratro.passwordcrypt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An activity representing a list of organisations. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link OrgDetailActivity} representing item details.
 * On tablets, the activity presents the list of items and item details side-by-side within
 * the same layout
 */
public class OrgListActivity extends AppCompatActivity {

    /**
     * Set in onCreate when the layout contains organisation_detail_container. It decides whether
     * an organisation opens in a fragment beside the list or in a separate activity.
     */
    private boolean hasDetailPane;

    /**
     * Zero is the initial value. onItemClicked refreshes the previous row's name once a row has been
     * selected, the first row too.
     */
    private int selectedPosition = 0;
    /**
     * The organisation last opened in the side pane. onItemClicked re-reads its name from the
     * database before switching, since the pane may have renamed it.
     */
    private Organisation selectedOrg;

    /**
     * Replaced by the "pswd" result of OrgDetailActivity for request code 1000; null marks an
     * expired session, and onResume then leaves.
     */
    private String mainPassword = "";

    private RecyclerView recyclerView;
    private OrgAdapter adapter;

    // Show the dialog box to add a new Organisation
    public void showAddDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.add_new_org, null, false);

        final EditText newName = promptView.findViewById(R.id.new_org_name_edit);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);

        // Only a positive button is set, so dismissing the dialog any other way adds nothing.
        alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), (d,w) -> { onAddConfirmed(newName, d, w); });

        alertDialogBuilder.create();
        alertDialogBuilder.show();

    }

    private void onAddConfirmed(EditText newName, DialogInterface dialogInterface, int i){
        String name = newName.getText().toString();

        // An empty name is dropped silently, leaving the list and the database unchanged.
        if (!name.equals("")) {
            addOrganisation(name);
        }
    }

    private void setupRecyclerView() {
        OrganisationRepository orgRepo = new OrganisationRepository();
        recyclerView = findViewById(R.id.organisation_list);
        // Both adapter lists start as this loaded list. insertSorted places new names by scanning
        // for the first name that sorts after them, so it assumes this list is already in name
        // order.
        adapter = new OrgAdapter(orgRepo.loadOrganisations(this));
        recyclerView.setAdapter(adapter);
    }

    // Add new Organisation
    private void addOrganisation(String name) {
        PasswordDbHelper db = new PasswordDbHelper(this);
        Organisation org = new Organisation(null);
        org.name = name;
        // The database supplies the id, so the row exists before the organisation is shown or
        // opened.
        org.id = db.addOrganization(org);
        db.close();

        adapter.insertSorted(org);

        // The new organisation is opened at once. In the pane layout it replaces the fragment;
        // otherwise OrgDetailActivity is started with request code 1000, so its "pswd" result
        // comes back through onActivityResult.
        if (hasDetailPane) {
            Bundle arguments = new Bundle();
            arguments.putString("item_id", org.id);
            arguments.putString("main_password", mainPassword);
            PasswordDetailFragment fragment = new PasswordDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.organisation_detail_container, fragment).commit();
        } else {
            Context context = OrgListActivity.this;
            Intent intent = new Intent(context, OrgDetailActivity.class);
            intent.putExtra("item_id", org.id);
            intent.putExtra("main_password", mainPassword);
            startActivityForResult(intent, 1000);
        }
    }

    /**
     * Empty because the dialog closes by itself when a button is pressed, so Cancel needs no
     * action.
     */
    private static void onCancelClicked(DialogInterface d, int w) {
    }

    private void onToolbarNavigate(View view) {
        onBackPressed();
    }

    private void onAddClicked(View view) {
        showAddDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent resultIntent) {
        super.onActivityResult(requestCode, responseCode, resultIntent);

        if (requestCode == 1000) {
            // A null extra from an expired detail screen nulls mainPassword here. The onResume
            // that follows then ends this screen as well.
            mainPassword = resultIntent.getStringExtra("pswd");
        }
    }

    // Handle back navigation
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("pswd", mainPassword);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Every position it receives or hands out indexes displayedItems, the list the RecyclerView
     * draws.
     */
    class OrgAdapter extends RecyclerView.Adapter implements Filterable {

        private final List allItems;
        private final OrgFilter filter = new OrgFilter();
        private List displayedItems;

        /**
         * Looks the organisation up again by "_id". If the stored name differs from the one shown,
         * it writes the new name into the displayed entry at position and redraws only that row.
         */
        private void refreshName(Organisation org, int position) {
            PasswordDbHelper pDbHelper = new PasswordDbHelper(getApplicationContext());
            Organisation o = pDbHelper.findOrganization("_id", org.id);
            if (!org.name.equals(o.name)) {
                Organisation orgToUpdate = (Organisation) displayedItems.get(position);
                orgToUpdate.name = o.name;
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyItemChanged(position);
                }
            }
            pDbHelper.close();
        }

        private void promptDelete(Organisation o, int i) {
            showDeleteDialog(o, i);
        }

        /**
         * In the pane layout the previously opened row is refreshed first, then the pane's
         * fragment is replaced. Otherwise OrgDetailActivity is started with plain startActivity,
         * so this path returns no "pswd" result.
         */
        private void onItemClicked(int i, OrgViewHolder holder, View v) {
            if (hasDetailPane) {
                if (selectedOrg != null) {
                    refreshName(selectedOrg, selectedPosition);
                }

                selectedPosition = i;
                selectedOrg = (Organisation) displayedItems.get(i);

                Bundle arguments = new Bundle();
                arguments.putString("item_id", holder.org.id);
                arguments.putString("main_password", mainPassword);
                PasswordDetailFragment fragment = new PasswordDetailFragment();
                fragment.setArguments(arguments);

                getSupportFragmentManager().beginTransaction().replace(R.id.organisation_detail_container, fragment).commit();
            } else {
                Context context = v.getContext();
                Intent intent = new Intent(context, OrgDetailActivity.class);
                intent.putExtra("item_id", holder.org.id);
                intent.putExtra("main_password", mainPassword);

                context.startActivity(intent);
            }
        }

        private boolean onItemLongClicked(int i, View v) {
            promptDelete((Organisation) displayedItems.get(i), i);
            // True consumes the long press, so no click opens the organisation behind the dialog.
            return true;
        }

        /**
         * allItems and displayedItems are one list object until a filter publishes a new one;
         * resetFilter makes them the same list again.
         */
        OrgAdapter(List orgs) {
            allItems = orgs;
            displayedItems = allItems;
        }

        @Override
        public OrgAdapter.OrgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.organisation_list_content, parent, false);
            return new OrgAdapter.OrgViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindItem((OrgAdapter.OrgViewHolder) holder, position);
        }

        public void bindItem(final OrgAdapter.OrgViewHolder holder, final int position) {
            // The listeners read the holder's position when pressed: inserts move rows without
            // binding them again.
            int correctedPosition = holder.getAdapterPosition();

            holder.org = (Organisation) displayedItems.get(correctedPosition);
            holder.nameText.setText(((Organisation) displayedItems.get(correctedPosition)).name);
            // The second line of each row shows the organisation's uuid rather than a description.
            holder.detailText.setText(((Organisation) displayedItems.get(correctedPosition)).uuid);

            holder.itemView.setOnClickListener(v -> onItemClicked(holder.getAdapterPosition(), holder, v));
            holder.itemView.setOnLongClickListener(v -> onItemLongClicked(holder.getAdapterPosition(), v));
        }

        @Override
        public int getItemCount() {
            return displayedItems.size();
        }

        class OrgViewHolder extends RecyclerView.ViewHolder {
            final TextView nameText;
            final TextView detailText;
            final View itemView;
            Organisation org;

            OrgViewHolder(View view) {
                super(view);
                itemView = view;
                // In organisation_list_content, R.id.id holds the name and R.id.content holds the
                // uuid.
                nameText = view.findViewById(R.id.id);
                detailText = view.findViewById(R.id.content);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + detailText.getText() + "'";
            }
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        void resetFilter() {
            displayedItems = allItems;
        }

        /**
         * Matches names case-insensitively as substrings; Filter runs performFiltering on a worker
         * thread and publishResults on the UI thread.
         */
        private class OrgFilter extends Filter {

            @Override
            public String convertResultToString(Object resultValue) {
                return ((Organisation) resultValue).name;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                String filterString = constraint.toString().toLowerCase();

                FilterResults results = new FilterResults();

                // It filters whatever is currently shown, so each extra typed character narrows
                // the previous result. The search watcher resets to allItems first when characters
                // are removed: with "ab" showing only "Abbey", backspacing to "a" resets the list
                // and rescans all names.
                final List list = displayedItems;

                int count = list.size();
                final ArrayList<Organisation> nlist = new ArrayList<>(count);

                String filterableString;

                // For example, the constraint "BA" becomes "ba" and matches "Bank" and "Alibaba"
                // but not "Apple"; an empty constraint matches every name.
                for (int i = 0; i < count; i++) {
                    filterableString = ((Organisation) list.get(i)).name;
                    if (filterableString.toLowerCase().contains(filterString)) {
                        nlist.add((Organisation) list.get(i));
                    }
                }

                results.values = nlist;
                results.count = nlist.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // From here displayedItems is a separate ArrayList, so the two lists differ in
                // size while the filter hides anything.
                displayedItems = (ArrayList<Organisation>) results.values;
                notifyDataSetChanged();
            }
        }

        // Adds item at its sorted position
        private void insertSorted(Organisation org) {
            int newpos = 0;

            if (allItems.size() > 0) {
                int pos = 0;
                // The test "< 1" lets equal names pass, so a new entry goes after any existing
                // ones that compare equal. For example, inserting "banana" into ["apple",
                // "Cherry"] passes "apple" (negative), stops at "Cherry" (positive) and lands at
                // index 1.
                while (pos < allItems.size() &&
                        ((Organisation)allItems.get(pos)).name.compareToIgnoreCase(org.name) < 1) {
                    pos++;
                }
                allItems.add(pos, org);
                newpos = pos;

                if (allItems.size() != displayedItems.size()) {
                    // a filter is active, so insert into the displayed list too
                    pos = 0;
                    while (pos < displayedItems.size() &&
                            ((Organisation) displayedItems.get(pos)).name.compareToIgnoreCase(org.name) < 1) {
                        pos++;
                    }
                    displayedItems.add(pos, org);

                    newpos = pos;
                    // The position notified is the one in displayedItems, because that is the list
                    // the RecyclerView draws from.
                    adapter.notifyItemInserted(newpos);
                } else {
                    adapter.notifyItemInserted(newpos);
                }
            } else {
                // With nothing loaded, the organisation simply becomes the first item.
                allItems.add(org);
                adapter.notifyItemInserted(0);
            }
        }

    }

    // Display delete confirmation dialog
    public void showDeleteDialog(Organisation org, int position) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.delete_org, null, false);

        final TextView orgName = promptView.findViewById(R.id.delete_org_name_text);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        orgName.setText(getString(R.string.confirm_delete) + " " + org.name);
        alertDialogBuilder.setView(promptView);

        // The org and position captured at the long press are used only if OK is pressed.
        alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), (d, w) -> { removeOrganisation(position, org, d, w); });
        alertDialogBuilder.setNegativeButton(getString(android.R.string.cancel), (d, w) -> { onCancelClicked(d, w); });

        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    // Remove Organisation
    private void removeOrganisation(int position, Organisation org, DialogInterface dialog, int whichButton) {
        // position indexes displayedItems, the list the long press came from.
        Log.i("adapter remove", "Item: " + position + " - " + ((Organisation)adapter.displayedItems.get(position)).name);
        adapter.notifyItemRemoved(position);
        // The rows after it, which move up one place.
        adapter.notifyItemRangeChanged(position, adapter.displayedItems.size() - position - 1);
        // allItems loses it too. When no filter is active both are the same list, so it is
        // already gone.
        adapter.displayedItems.remove(position);
        adapter.allItems.remove(org);

        // The database row is deleted by id only after both in-memory lists have dropped it.
        PasswordDbHelper db = new PasswordDbHelper(this.getApplicationContext());
        db.deleteOrganization(org.id);
        db.close();
    }

    private void setupSearch() {
        EditText search = findViewById(R.id.search_org_layout);
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // before > count means characters were removed. For example, one backspace gives
                // before 1 and count 0, so displayedItems goes back to allItems and the filter can
                // widen the result again.
                if (before > count) {
                    // search back done, no filter needed
                    adapter.resetFilter();
                }
                adapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the box restores the full list, the same result that filtering with an
                // empty string gives.
                if (s.length() == 0) {
                    adapter.resetFilter();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organisation_list);

        // Lets vector drawables from resources load through AppCompat on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("main_password")){
            mainPassword = extras.getString("main_password");
        }

        Toolbar toolbar = findViewById(R.id.toolbar_list);
        toolbar.setTitle(getTitle());
        toolbar.setNavigationOnClickListener(this::onToolbarNavigate);

        setupRecyclerView();
        setupSearch();

        FloatingActionButton fab = findViewById(R.id.fabAdd);
        fab.setOnClickListener(this::onAddClicked);

        // Only the layout variant with a side pane contains this container.
        if (findViewById(R.id.organisation_detail_container) != null) {
            hasDetailPane = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // update forget time
        if (mainPassword != null) {
            // The forget time is stamped only while a password is held. Once onResume has nulled
            // it, leaving does not renew the stamp.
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

        // The same test as the detail screen: more than 300000 ms (five minutes) since the last
        // pause, or no password, shows the session-expired toast and returns a null "pswd" to the
        // caller.
        if ( (now - forgetTime) > 300000 || mainPassword == null) {
            mainPassword = null;
            showToast(getString(R.string.session_expired));
            // back to login
            onBackPressed();
        }
    }

    private void showToast(CharSequence charSequence) {
        Toast toast = Toast.makeText(getApplicationContext(), charSequence, Toast.LENGTH_LONG);
        toast.show();
    }

}
