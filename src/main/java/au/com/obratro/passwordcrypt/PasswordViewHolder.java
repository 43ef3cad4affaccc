/*
 * Caches the views of one password row once at construction, so binding avoids repeated
 * findViewById lookups. PasswordAdapter.bindRow fills these views, attaches the listeners and sets
 * entry each time the holder is bound to a row.
 */
package au.com.obratro.passwordcrypt;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class PasswordViewHolder extends RecyclerView.ViewHolder {

    final View itemView;
    final TextView typeText;
    final TextView unameText;
    final TextView passwordText;
    final ImageView lastUsedIcon;
    final ImageView showButton;
    final ImageView deleteButton;
    final ImageView copyButton;
    /**
     * Reassigned on every bind to the entry this row currently shows.
     */
    PasswordEntry entry;

    PasswordViewHolder(View rowView) {
        super(rowView);
        itemView = rowView;
        typeText = itemView.findViewById(R.id.pswd_type);
        unameText = itemView.findViewById(R.id.pswd_uname);
        passwordText = itemView.findViewById(R.id.password);
        lastUsedIcon = itemView.findViewById(R.id.pswd_last_used);
        showButton = itemView.findViewById(R.id.pswd_show);
        deleteButton = itemView.findViewById(R.id.pswd_delete);
        copyButton = itemView.findViewById(R.id.pswd_copy);
    }
}
