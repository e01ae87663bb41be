// Stand-in for Realm's model base class (see Realm.java in this folder).
package io.realm;

public abstract class RealmObject {
    Realm realm;

    // an unmanaged object is valid; a managed one while its realm is open and holds it
    public final boolean isValid() {
        return realm == null || (!realm.closed && realm.store.contains(this));
    }
}
