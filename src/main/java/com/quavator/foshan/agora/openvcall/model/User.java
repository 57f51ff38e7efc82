/*
 * Immutable pair of a numeric uid and a display name.
 */
package com.quavator.foshan.agora.openvcall.model;

public class User {
    private final int uid;
    private final String name;

    public User(int uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    public int getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }
}
