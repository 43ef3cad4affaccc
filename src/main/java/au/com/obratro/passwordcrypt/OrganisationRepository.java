/*
 * Loads the organisation list through a new PasswordDbHelper built from the given context on each
 * call.
 */
package au.com.obratro.passwordcrypt;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class OrganisationRepository {

    static final Map cache =new HashMap();

    List loadOrganisations(Context context) {
        PasswordDbHelper db = new PasswordDbHelper(context);
        return db.getOrganizations();
    }

}
