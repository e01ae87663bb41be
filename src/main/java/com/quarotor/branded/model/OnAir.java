package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * Class Description:  The show that is on air now, stored in Realm
 */
public class OnAir extends RealmObject {
    /**
     * Realm builds these through the implicit no-argument constructor. The name may be null.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
