/*
 * Drives the password list on the detail screen, with one row per PasswordEntry in the list it
 * shares with PasswordDetailFragment. Unmasked rows are decrypted with a key derived from the
 * fragment's mainPassword. Row buttons toggle masking, copy the decrypted password or delete the
 * entry, and a long press opens an edit dialog that re-encrypts and saves. Each change goes to
 * PasswordDbHelper where needed, then to the in-memory list, and then the adapter is notified so
 * rows rebind.
 */
package au.com.obratro.passwordcrypt;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;

import javax.crypto.SecretKey;

class PasswordAdapter extends RecyclerView.Adapter {

    /**
     * This is the same list object as the fragment's organisation.entries, so additions made there
     * and removals made here are seen by both.
     */
    private final List entries;
    private final PasswordDetailFragment fragment;
    PasswordCipher cipher = new PasswordCipher("AES/CBC/PKCS5Padding",256);

    /**
     * Derives the key on every call. If decryption fails, decryptBytes yields null and decodeUtf8
     * turns that into the text "error".
     */
    private String decryptPassword(byte[] encryptedPassword) {
        PasswordCipher cipher = new PasswordCipher("AES/CBC/PKCS5Padding",256);
        SecretKey key = cipher.deriveKey(this.fragment.mainPassword);
        byte[] bytes = cipher.decryptBytes(key, encryptedPassword);
        return fragment.decodeUtf8(bytes);
    }

    /**
     * A masked row gets an alert instead of the edit dialog. Returning false reports the long
     * click as not consumed.
     */
    private boolean onRowLongClick(int position, View v) {

        PasswordEntry thisEntry = (PasswordEntry) entries.get(position);
        if (!thisEntry.masked) showEditDialog(thisEntry);
        else fragment.showAlert(fragment.getString(R.string.edit_password), fragment.getString(R.string.masked_no_edit));
        return false;
    }

    /**
     * Flips the flag and rebinds only this row, so bindRow either decrypts the password or shows
     * asterisks.
     */
    private void toggleMask(int position, View v) {
        ((PasswordEntry) entries.get(position)).masked = !((PasswordEntry) entries.get(position)).masked;
        fragment.adapter.notifyItemChanged(position);
    }

    /**
     * The row leaves the list only after the database delete reports success, which keeps memory
     * and storage in step.
     */
    private void onDeleteClick(int position, View v) {
        PasswordDbHelper db = new PasswordDbHelper(fragment.requireContext());
        boolean success = db.deletePassword(((PasswordEntry) entries.get(position)).id);
        if (success) {
            entries.remove(position);
            fragment.adapter.notifyItemRemoved(position);
            // Rows after the removed one captured their old index in their listeners at bind time,
            // so they are rebound to pick up the shifted positions.
            fragment.adapter.notifyItemRangeChanged(position,entries.size());
        }
    }

    /**
     * The password is decrypted even for a masked row. Nothing is copied when the fragment has no
     * activity, and the toast appears only after the clip is set.
     */
    private void onCopyClick(int position, View v) {
        ClipboardManager clipboard = null;
        ClipData clip = null;
        if (fragment.getActivity()!=null) clipboard = (ClipboardManager) this.fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clip = ClipData.newPlainText("CryptData",decryptPassword(((PasswordEntry) entries.get(position)).encryptedPassword));
        if (clipboard!=null && clip!=null) {
            clipboard.setPrimaryClip(clip);
            fragment.showToast(fragment.getString(R.string.copied_to_clipboard));
        }
    }

    /**
     * Builds a fresh entry with the original id and organisation, encrypts the typed password and
     * passes it to addPassword. It then patches the in-memory entry field by field instead of
     * replacing it, so masked and lastUsed survive the edit.
     */
    private void saveEdit(PasswordEntry thisEntry, EditText typeET, EditText unameET, PasswordCipher crypt, EditText passwordET, DialogInterface dialog, int id) {
        PasswordEntry saveEntry = new PasswordEntry();
        saveEntry.id = thisEntry.id;
        saveEntry.organisationId = thisEntry.organisationId;
        saveEntry.type = typeET.getText().toString();
        saveEntry.uname = unameET.getText().toString();
        SecretKey key = crypt.deriveKey(fragment.mainPassword);
        saveEntry.encryptedPassword = crypt.encryptBytes(key, passwordET.getText().toString().getBytes());
        PasswordDbHelper pswDbHelper = new PasswordDbHelper(fragment.requireContext());
        pswDbHelper.addPassword(saveEntry);
        pswDbHelper.close();
        for (int i=0; i<entries.size(); i++) {
            if (((PasswordEntry)entries.get(i)).id.equals(saveEntry.id)) {
                ((PasswordEntry)entries.get(i)).uname=saveEntry.uname;
                ((PasswordEntry)entries.get(i)).type=saveEntry.type;
                ((PasswordEntry)entries.get(i)).encryptedPassword=saveEntry.encryptedPassword;
            }
        }
        fragment.adapter.notifyDataSetChanged();
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }
    /**
     * Decrypts the stored password up front to prefill the form. The same crypt instance goes to
     * saveEdit, so the OK handler reuses it.
     */
    private void showEditDialog(PasswordEntry thisEntry) {
        PasswordCipher crypt = new PasswordCipher("AES/CBC/PKCS5Padding",256);
        LayoutInflater li = LayoutInflater.from(this.fragment.requireContext());
        TextView title ;
        EditText passwordET;
        EditText typeET;
        EditText unameET;
        View promptsView = li.inflate(R.layout.add_new_pswd, (ViewGroup)this.fragment.rootView,false);
        title = promptsView.findViewById(R.id.pswdDiagTitle);
        passwordET = promptsView.findViewById(R.id.pswdEditText);
        typeET = promptsView.findViewById(R.id.pswdTypeEditText);
        unameET = promptsView.findViewById(R.id.pswdUnameEditText);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.requireContext());

        SecretKey key = crypt.deriveKey(fragment.mainPassword);
        String storedPassword = fragment.decodeUtf8(crypt.decryptBytes(key,thisEntry.encryptedPassword));

        typeET.setText(thisEntry.type);
        unameET.setText(thisEntry.uname);
        passwordET.setText(storedPassword);
        title.setText(fragment.getString(R.string.update_password));
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setPositiveButton(fragment.getString(android.R.string.ok), (dialog, id) -> saveEdit(thisEntry,typeET, unameET,crypt,passwordET,dialog,id))
                .setNegativeButton(fragment.getString(android.R.string.cancel), (dialog, id) -> dismissDialog(dialog, id));
        alertDialogBuilder.create();
        alertDialogBuilder.show();

    }

    @Override
    public PasswordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_pswd, parent, false);
        return new PasswordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((PasswordViewHolder)holder,position);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /*
     * Bind the PasswordViewHolder to the entry using the PasswordEntry at adapterPosition
     */

    public void bindRow(final PasswordViewHolder holder, final int position) {

        // Use the holder's current position rather than the bound position parameter
        final int adapterPosition = holder.getAdapterPosition();

        String shownPassword;
        boolean isMasked = ((PasswordEntry) entries.get(adapterPosition)).masked;
        byte[] encryptedPassword = ((PasswordEntry) entries.get(adapterPosition)).encryptedPassword;
        long lastTime = ((PasswordEntry) entries.get(adapterPosition)).lastUsed;
        long curTime = Calendar.getInstance().getTimeInMillis();
        // 86400000 ms is one day, so an entry used 200 days ago gives 200. Integer division drops
        // the partial day.
        long timeSinceUse = ((curTime-lastTime)/86400000L);

        if (isMasked) shownPassword="******"; else {
            byte[] decrypted = this.cipher.decryptBytes(this.cipher.deriveKey(this.fragment.mainPassword),encryptedPassword);
            shownPassword = this.fragment.decodeUtf8(decrypted) ;
        }

        holder.entry = (PasswordEntry) entries.get(adapterPosition);
        holder.typeText.setText(((PasswordEntry) entries.get(adapterPosition)).type);
        holder.unameText.setText(((PasswordEntry) entries.get(adapterPosition)).uname);
        holder.passwordText.setText(shownPassword);
        // Green is set on every bind so that a recycled holder does not keep the red icon from an
        // earlier row.
        holder.lastUsedIcon.setImageResource(R.drawable.ic_light_green);

        // Compares the shown username with an empty string to hide its line. The else branch
        // restores visibility on recycled holders.
        if (holder.unameText.getText().equals("")) holder.unameText.setVisibility(View.GONE); else holder.unameText.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps each button's space, so switching modes does not shift
        // the row layout.
        if (fragment.editing) {
            holder.copyButton.setVisibility(View.INVISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.copyButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.INVISIBLE);
        }

        // A lastUsed of 0 means no recorded use and stays green. Otherwise more than 182 whole
        // days turns the icon red, so 183 days is red and 182 stays green.
        if ((lastTime!=0) && (timeSinceUse>182)) holder.lastUsedIcon.setImageResource(R.drawable.ic_light_red);
        // Listeners capture adapterPosition at bind time. Every list change in these files
        // notifies the adapter, so rows are rebound with current indexes.
        holder.itemView.setOnLongClickListener(v -> onRowLongClick(adapterPosition,v));
        holder.showButton.setOnClickListener(v -> toggleMask(adapterPosition,v));
        holder.deleteButton.setOnClickListener(v -> this.onDeleteClick(adapterPosition,v));
        holder.copyButton.setOnClickListener((v) -> this.onCopyClick(adapterPosition,v));
    }

    PasswordAdapter(PasswordDetailFragment parent,List entries) {
            this.fragment=parent;
            this.entries=entries;
        }

}
