/*
 * Shows one organisation's details and stored passwords, and lets the user edit the details and
 * add entries. onCreate reads the master password and organisation id from the arguments and loads
 * the organisation and its passwords. onCreateView then fills the text views and builds a
 * PasswordAdapter over organisation.entries. The edit button switches between text views and
 * editors and saves the organisation on leaving edit mode. The add button opens a dialog that
 * encrypts and stores a new entry. The adapter calls back here for mainPassword, the editing flag,
 * decoding, toasts and alerts.
 */
package au.com.obratro.passwordcrypt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

/**
 * A fragment representing a single Organisation detail screen.
 */

public class PasswordDetailFragment extends Fragment {

    /**
     * Flipped by toggleEditMode. PasswordAdapter reads it to decide whether each row shows copy or
     * delete.
     */
    boolean editing = false;
    View rootView;
    /**
     * Every key used on this screen to encrypt or decrypt a password is derived from this value.
     */
    String mainPassword = "";
    PasswordAdapter adapter;
    Organisation organisation;
    private Toolbar toolbar;

    private void openAddDialog(Organisation org) {
        showAddDialog(org);
    }

    /**
     * On OK, encrypts the typed password under a key from mainPassword, stores the entry and
     * appends it to org's list. The adapter is notified so the new row appears.
     */
    private void showAddDialog(Organisation org) {
        LayoutInflater li = LayoutInflater.from(requireContext());
        PasswordDbHelper pswDbHelper = new PasswordDbHelper(requireContext());
        View promptsView = li.inflate(R.layout.add_new_pswd, (ViewGroup)rootView,false);
        PasswordCipher crypt = new PasswordCipher("AES/CBC/PKCS5Padding",256);
        TextView title = promptsView.findViewById(R.id.pswdDiagTitle);
        EditText passwordET = promptsView.findViewById(R.id.pswdEditText);
        EditText typeET = promptsView.findViewById(R.id.pswdTypeEditText);
        EditText unameET = promptsView.findViewById(R.id.pswdUnameEditText);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.requireContext());
        title.setText(org.name + "-" + (getString(R.string.add_password)));
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), (dialog, id) -> {
            PasswordEntry entry = new PasswordEntry();
            entry.type = typeET.getText().toString();
            entry.uname = unameET.getText().toString();
            SecretKey key = crypt.deriveKey(mainPassword);
            entry.encryptedPassword = crypt.encryptBytes(key, passwordET.getText().toString().getBytes());
            entry.organisationId = org.id;
            // The id returned by the database is set before the entry joins the list, because
            // later edits and deletes look entries up by id.
            entry.id = String.valueOf(pswDbHelper.addPassword(entry));
            pswDbHelper.close();
            org.entries.add(entry);
            // The copy keeps the same entries list reference, so the adapter built on
            // organisation.entries still sees the new entry.
            organisation = new Organisation(org);
            adapter.notifyDataSetChanged();
        });
        alertDialogBuilder.setNegativeButton(getString(android.R.string.cancel), (dialog, id) -> cancelDialog(dialog, id));
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    private static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private static void dismissAlert(DialogInterface dialog, int id) {
    }

    /**
     * Needs rootView and a loaded organisation, so it runs from onCreateView only after the null
     * check.
     */
    private void setupList() {
        RecyclerView rv = rootView.findViewById(R.id.pswd_list_view);
        adapter = new PasswordAdapter(this,organisation.entries);
        rv.setAdapter(adapter);
    }

    private void onEditClick(View v) {
        toggleEditMode(organisation);
    }

    private void onAddPasswordClick(View v) {
        openAddDialog(organisation);
    }

    /**
     * Entering edit mode copies the displayed texts into org and into the editors. Leaving edit
     * mode copies the editors back into org and organisation, writes org to the database and
     * retitles the toolbar.
     */
    private void toggleEditMode(Organisation org) {

        ViewAnimator org_name_sw = rootView.findViewById(R.id.switch_org_name);
        TextView org_name_txt = rootView.findViewById(R.id.org_name);
        EditText org_name_edt = rootView.findViewById(R.id.org_name_edit);

        ViewAnimator org_web_sw = rootView.findViewById(R.id.switch_org_web);
        TextView org_web_txt = rootView.findViewById(R.id.org_website);
        EditText org_web_edt = rootView.findViewById(R.id.org_web_edit);

        ViewAnimator org_login_sw = rootView.findViewById(R.id.switch_org_login);
        TextView org_login_txt = rootView.findViewById(R.id.org_login);
        EditText org_login_edt = rootView.findViewById(R.id.org_login_edit);

        ViewAnimator notes_sw = rootView.findViewById(R.id.switch_notes);
        TextView notes_txt = rootView.findViewById(R.id.org_notes);
        EditText notes_edt = rootView.findViewById(R.id.org_notes_edit);

        ImageView editButton = rootView.findViewById(R.id.btn_edit);
        ImageButton addPasswordButton = rootView.findViewById(R.id.btn_add_password);
        Drawable dr;

        // The icon reflects the state before the toggle: a hidden name editor means edit mode is
        // starting, so the save icon appears.
        if (org_name_edt.getVisibility()!=(View.VISIBLE)) dr = ResourcesCompat.getDrawable(getResources(),R.drawable.ic_save,null);
        else dr = ResourcesCompat.getDrawable(getResources(),R.drawable.ic_edit_black,null);
        editButton.setImageDrawable(dr);

        // Flipped before the notify so that rows rebind with the new copy and delete visibility.
        editing = !editing;
        adapter.notifyDataSetChanged();

        if (editing) {
            org_name_edt.setText(org.name = org_name_txt.getText().toString());
            org_web_edt.setText(org.website = org_web_txt.getText().toString());
            org_login_edt.setText(org.login = org_login_txt.getText().toString());
            notes_edt.setText(org.notes=notes_txt.getText().toString());
            addPasswordButton.setVisibility(View.VISIBLE);
        } else {
            addPasswordButton.setVisibility(View.GONE);
            organisation.name = org.name = org_name_edt.getText().toString();
            org_name_txt.setText(org.name);
            organisation.website = org.website = org_web_edt.getText().toString();
            // An empty website, login or notes value is stored as empty, while the displayed text
            // stays as it was.
            if (!org.website.equals("")) org_web_txt.setText(org.website);
            organisation.login = org.login = org_login_edt.getText().toString();
            if (!org.login.equals("")) org_login_txt.setText(org.login);
            organisation.notes = org.notes = notes_edt.getText().toString();
            if (!org.notes.equals("")) notes_txt.setText(org.notes);
            if (this.getActivity() != null) hideKeyboard(this.getActivity());
            PasswordDbHelper db = new PasswordDbHelper(this.requireContext());
            db.updateOrganization(org);
            db.close();
            if (toolbar!=null) toolbar.setTitle(this.organisation.name);
        }
        // showNext moves each switcher to its next child and wraps past the last one, so repeated
        // calls alternate between a text view and its editor.
        org_name_sw.showNext();
        org_web_sw.showNext();
        org_login_sw.showNext();
        notes_sw.showNext();
    }


    /**
     * Returns "error" for null input, which is what decryptBytes yields on failure, so callers
     * display that text instead of throwing.
     */
    String decodeUtf8(byte[] utf8) {
        String decryptedPassword = "error";
        try {
            decryptedPassword = new String(utf8,StandardCharsets.UTF_8);
        }
        catch (NullPointerException e) {
        //  nada
        }
        return decryptedPassword;
    }

    void showToast (String word) {
        Toast.makeText(this.requireContext(), word,Toast.LENGTH_SHORT).show();
    }

    void showAlert(String title, String message) {
        new AlertDialog.Builder(this.getActivity())
                .setTitle(title)
                .setMessage(message)

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    dismissAlert(dialog,which);
                })

                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PasswordDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both arguments are optional. Without item_id, organisation stays null and onCreateView
        // sets up no list or buttons.
        if(getArguments()!=null && getArguments().containsKey("main_password")) {
            mainPassword = getArguments().getString("main_password");
        }

        if (getArguments() != null && getArguments().containsKey("item_id")) {
            PasswordDbHelper db = new PasswordDbHelper(requireContext());
            String id = this.getArguments().getString("item_id");
            // Loads the organisation first, then replaces its entries with the passwords stored
            // under the same id.
            organisation = db.findOrganization("_id",id);
            organisation.entries = db.getPasswords(id);
            Activity activity = this.getActivity();
            // The toolbar belongs to the hosting activity, not this layout. It is kept so
            // toggleEditMode can retitle it after a rename.
            if (activity !=null) toolbar = activity.findViewById(R.id.toolbar_layout);
            if (toolbar!=null) {
                toolbar.setTitle(organisation.name);
            }
            db.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.organisation_detail, container, false);

        // Show the Organisation name as TextView text in the rootView
        if (organisation != null) {
            TextView orgNameTxv = rootView.findViewById(R.id.org_name);
            orgNameTxv.setText(organisation.name);
            TextView orgWebTxv = rootView.findViewById(R.id.org_website);
            TextView orgLoginTxv = rootView.findViewById(R.id.org_login);
            orgLoginTxv.setText(organisation.login);
            TextView orgNotesTxv = rootView.findViewById(R.id.org_notes);
            orgNotesTxv.setText(organisation.notes);
            orgWebTxv.setText(organisation.website);
            orgWebTxv.setMovementMethod(LinkMovementMethod.getInstance());

            ImageButton editButton = rootView.findViewById(R.id.btn_edit);
            editButton.setOnClickListener(this::onEditClick);

            ImageButton addPasswordButton = rootView.findViewById(R.id.btn_add_password);
            addPasswordButton.setOnClickListener(this::onAddPasswordClick);

            setupList();
        }

        return rootView;
    }
}
