// Stand-in for the Firebase Realtime Database's DataSnapshot (see FirebaseDatabase).
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * Numbers come back as they were written, where Firebase gives Long for whole numbers and
     * Double for others.
     */
    public Object getValue() {
        return value;
    }

    public boolean exists() {
        return value != null;
    }
}
