// Stand-in for the Firebase Realtime Database client: one in-memory tree for this process. Writes may
// come from any thread; listeners hear about changes later, on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    // Maps are never changed once stored: a write copies the maps along its path, so a snapshot
    // can keep a node as it was. These three are guarded by the class lock.
    private static Object root;
    private static final List<Listening> listenings = new ArrayList<Listening>();
    private static final Set<String> removeOnDisconnect = new LinkedHashSet<String>();

    static {
        reset();
    }

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        // No characters in the path are checked here, whereas Firebase throws for a path holding
        // '#', '$', '[' or ']'.
        return new DatabaseReference(join("", path));
    }

    /** For tests: empties the tree (".info/connected" back to false) and drops every listener. */
    public static synchronized void reset() {
        for (Listening l : listenings) l.active = false;
        listenings.clear();
        removeOnDisconnect.clear();
        root = put(null, split(".info/connected"), 0, false);
    }

    // ---- paths and the tree ----

    static String join(String path, String child) {
        StringBuilder b = new StringBuilder(path);
        for (String key : split(child)) b.append(b.length() == 0 ? "" : "/").append(key);
        return b.toString();
    }

    static String[] split(String path) {
        List<String> keys = new ArrayList<String>();
        for (String key : path.split("/")) if (!key.isEmpty()) keys.add(key);
        return keys.toArray(new String[0]);
    }

    static String key(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    static Object get(Object node, String[] keys) {
        for (String key : keys) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) return value;
        Map<String, Object> copy = new TreeMap<String, Object>();
        if (node instanceof Map) copy.putAll(DataSnapshot.asMap(node));
        Object child = put(copy.get(keys[i]), keys, i + 1, value);
        if (child == null) copy.remove(keys[i]); else copy.put(keys[i], child);
        return copy.isEmpty() ? null : copy;
    }

    static synchronized Object read(String path) {
        return get(root, split(path));
    }

    /** Stores plain data (null deletes) and queues events for every listener the change touches. */
    static synchronized void write(String path, Object plain) {
        root = put(root, split(path), 0, plain);
        for (Listening l : new ArrayList<Listening>(listenings)) {
            if (l.path.isEmpty() || path.isEmpty() || l.path.equals(path)
                    || l.path.startsWith(path + "/") || path.startsWith(l.path + "/")) {
                l.refresh();
            }
        }
        if (path.equals(".info/connected") && !Boolean.TRUE.equals(plain)) {
            List<String> paths = new ArrayList<String>(removeOnDisconnect);
            removeOnDisconnect.clear();
            for (String p : paths) write(p, null);
        }
    }

    static synchronized void removeOnDisconnect(String path) {
        removeOnDisconnect.add(path);
    }

    static synchronized void listen(String path, Object listener, int limit, boolean once) {
        Listening l = new Listening(path, listener, limit);
        if (!once) listenings.add(l);
        l.refresh();
    }

    static synchronized void unlisten(String path, Object listener) {
        for (Listening l : new ArrayList<Listening>(listenings)) {
            if (l.listener == listener && l.path.equals(path)) {
                l.active = false;
                listenings.remove(l);
            }
        }
    }

    /** One listener on one path (a child listener sees only the last `limit` children when limit > 0). */
    private static class Listening {
        final String path;
        final Object listener;
        final int limit;
        volatile boolean active = true;
        Object last;        // what the listener was last told about; null before the first event
        boolean told;

        Listening(String path, Object listener, int limit) {
            this.path = path;
            this.listener = listener;
            this.limit = limit;
        }

        void refresh() {
            Object now = read(path);
            if (listener instanceof ValueEventListener) {
                if (told && (now == null ? last == null : now.equals(last))) return;
                post(0, new DataSnapshot(key(path), now), null);
            } else {
                Map<String, Object> was = last == null ? new TreeMap<String, Object>() : DataSnapshot.asMap(last);
                TreeMap<String, Object> is = new TreeMap<String, Object>();
                if (now instanceof Map) is.putAll(DataSnapshot.asMap(now));
                while (limit > 0 && is.size() > limit) is.remove(is.firstKey());
                for (Map.Entry<String, Object> e : was.entrySet()) {
                    if (!is.containsKey(e.getKey())) post(3, new DataSnapshot(e.getKey(), e.getValue()), null);
                }
                String previous = null;
                for (Map.Entry<String, Object> e : is.entrySet()) {
                    DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                    if (!was.containsKey(e.getKey())) post(1, s, previous);
                    else if (!was.get(e.getKey()).equals(e.getValue())) post(2, s, previous);
                    previous = e.getKey();
                }
                now = is;
            }
            last = now;
            told = true;
        }

        // kind: 0 value, 1 child added, 2 child changed, 3 child removed
        private void post(final int kind, final DataSnapshot s, final String previous) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (!active) return;
                    if (kind == 0) {
                        ((ValueEventListener) listener).onDataChange(s);
                        return;
                    }
                    // onChildMoved and onCancelled are never called here, while Firebase calls
                    // them when a child is reordered or a read is denied.
                    ChildEventListener c = (ChildEventListener) listener;
                    if (kind == 1) c.onChildAdded(s, previous);
                    else if (kind == 2) c.onChildChanged(s, previous);
                    else c.onChildRemoved(s);
                }
            });
        }
    }
}
