// Stand-in for the Firebase Realtime Database Query: children of one path in key order, optionally
// only the last few.
package com.google.firebase.database;

public class Query {

    final String path;
    final int limit;    // 0: no limit

    Query(String path, int limit) {
        this.path = path;
        this.limit = limit;
    }

    public Query limitToLast(int limit) {
        // A limit below one means no limit here, while Firebase throws.
        return new Query(path, limit);
    }

    /** First told about every existing child (in key order), then about each change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.listen(path, listener, limit, false);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unlisten(path, listener);
    }
}
