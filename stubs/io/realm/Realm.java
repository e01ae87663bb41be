// Stand-in for Realm's database (io.realm:realm-android-library cannot run on a desktop JVM):
// an in-memory default realm with only the members this app calls.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Realm {
    private static List<RealmObject> defaultStore;

    final List<RealmObject> store;
    boolean closed;

    private Realm(List<RealmObject> store) {
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    // starts an empty default realm for this application
    public static void init(Context context) {
        defaultStore = new ArrayList<>();
    }

    public static Realm getDefaultInstance() {
        return new Realm(defaultStore);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * No rollback: a throwing transaction keeps its changes, unlike Realm.
     */
    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        object.realm = this;
        store.add(object);
        return object;
    }

    public void close() {
        closed = true;
    }
}
