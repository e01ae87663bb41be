// Stand-in for Realm's query (see Realm.java in this folder): finds stored objects by class.
package io.realm;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    // the first stored object of this class, or null
    public E findFirst() {
        // A closed realm does not throw here, unlike Realm.
        for (RealmObject object : realm.store) {
            if (clazz.isInstance(object)) {
                object.realm = realm;
                return clazz.cast(object);
            }
        }
        return null;
    }
}
