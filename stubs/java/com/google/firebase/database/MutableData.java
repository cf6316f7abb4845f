// Stand-in for the Firebase Realtime Database MutableData: a transaction's working copy of one node.
package com.google.firebase.database;

public class MutableData {

    Object value;

    MutableData(Object plain) {
        value = plain;
    }

    public Object getValue() {
        return DataSnapshot.copy(value);
    }

    public void setValue(Object value) {
        this.value = DataSnapshot.toPlain(value);
    }
}
