// Stand-in for the Firebase Realtime Database ChildEventListener: told about the children of a path.
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey);

    void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey);

    void onChildRemoved(DataSnapshot dataSnapshot);

    void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey);

    void onCancelled(DatabaseError databaseError);
}
