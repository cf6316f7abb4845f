// Stand-in for the Firebase Realtime Database OnDisconnect: the node is removed when ".info/connected"
// next turns false (sign-out or a lost connection).
package com.google.firebase.database;

public class OnDisconnect {

    private final String path;

    OnDisconnect(String path) {
        this.path = path;
    }

    public void removeValue() {
        FirebaseDatabase.removeOnDisconnect(path);
    }
}
