/*
 * Holds one organisation's details and its password entries. The copy constructor copies every
 * field, but entries is copied by reference, so the copy and the source share one list. A null
 * source leaves the defaults in place.
 */
package au.com.obratro.passwordcrypt;

import java.util.ArrayList;

class Organisation {
    String name = "";
    String website = "www.";
    String notes = "";
    String login = "";
    String id;
    public String uuid;
    String key;
    ArrayList entries = new ArrayList();

    Organisation(Organisation copyFrom) {
        if (copyFrom != null) {
            this.name = copyFrom.name;
            this.website = copyFrom.website;
            this.entries = copyFrom.entries;
            this.id = copyFrom.id;
            this.uuid = copyFrom.uuid;
            this.key = copyFrom.key;
            notes = copyFrom.notes;
            login = copyFrom.login;
        }
    }

}
