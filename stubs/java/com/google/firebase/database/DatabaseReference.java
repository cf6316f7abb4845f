// Stand-in for the Firebase Realtime Database DatabaseReference: one path in the in-memory tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class DatabaseReference extends Query {

    private static long lastPush;

    DatabaseReference(String path) {
        super(path, 0);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(FirebaseDatabase.join(this.path, path));
    }

    /** A new child whose key sorts after every key pushed before it. */
    public DatabaseReference push() {
        long id;
        synchronized (DatabaseReference.class) {
            id = lastPush = Math.max(System.currentTimeMillis() * 1000, lastPush + 1);
        }
        // Keys are '-' and 19 digits, unlike Firebase's 20-character push IDs, though both sort in
        // push order.
        return child(String.format("-%019d", id));
    }

    /** Stores value as plain data (an object through its public fields); null deletes the node. */
    public void setValue(Object value) {
        FirebaseDatabase.write(path, DataSnapshot.toPlain(value));
    }

    public void removeValue() {
        FirebaseDatabase.write(path, null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(path);
    }

    /** First told the current value (a null value too), then every change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(path, listener, 0, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.listen(path, listener, 0, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(path, listener);
    }

    public Query orderByKey() {
        return new Query(path, 0);
    }

    /** Read-modify-write of this node under the tree's lock; onComplete follows on the main looper. */
    public void runTransaction(final Transaction.Handler handler) {
        final boolean committed;
        final DataSnapshot after;
        synchronized (FirebaseDatabase.class) {
            // doTransaction runs exactly once here, while Firebase may retry it.
            Transaction.Result result = handler.doTransaction(new MutableData(FirebaseDatabase.read(path)));
            committed = result != null;
            if (committed) FirebaseDatabase.write(path, result.data.value);
            after = new DataSnapshot(FirebaseDatabase.key(path), FirebaseDatabase.read(path));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                handler.onComplete(null, committed, after);
            }
        });
    }

    /** For the other stand-ins: a copy of the plain data here, now (null if none). */
    public Object readValue() {
        return DataSnapshot.copy(FirebaseDatabase.read(path));
    }
}
