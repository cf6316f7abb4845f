// Stand-in for the Firebase Realtime Database DataSnapshot: one node of the in-memory tree as it was
// at one moment. Also turns objects into plain data (maps, String, Boolean, Long, Double) and back.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object plain) {
        this.key = key;
        this.value = plain;
    }

    public String getKey() {
        return key;
    }

    /** The plain data: a Map for a node with children, else String, Boolean, Long or Double. */
    public Object getValue() {
        // Never gives a List, unlike Firebase, which can return a List for children keyed by
        // consecutive integers.
        return copy(value);
    }

    /** The data as an instance of type, filled through its public fields; throws if a value does not fit. */
    public <T> T getValue(Class<T> type) {
        return convert(value, type);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : asMap(value).entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.get(value, FirebaseDatabase.split(path)) != null;
    }

    // ---- plain data ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object plain) {
        return (Map<String, Object>) plain;
    }

    static Object copy(Object plain) {
        if (!(plain instanceof Map)) return plain;
        Map<String, Object> map = new TreeMap<String, Object>();
        for (Map.Entry<String, Object> e : asMap(plain).entrySet()) map.put(e.getKey(), copy(e.getValue()));
        return map;
    }

    /** A value as plain data: numbers become Long or Double, maps and objects (public fields) become maps. */
    static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> map = new TreeMap<String, Object>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    putPlain(map, String.valueOf(e.getKey()), e.getValue());
                }
            } else {
                for (Field f : value.getClass().getFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    putPlain(map, f.getName(), f.get(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return map.isEmpty() ? null : map;
    }

    private static void putPlain(Map<String, Object> map, String key, Object value) {
        Object plain = toPlain(value);
        if (plain != null) map.put(key, plain);
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object plain, Class<T> type) {
        if (plain == null) return null;
        if (type == Object.class || (type == Map.class && plain instanceof Map)) return (T) copy(plain);
        if (type == String.class && plain instanceof String) return (T) plain;
        if ((type == Boolean.class || type == boolean.class) && plain instanceof Boolean) return (T) plain;
        if (plain instanceof Number) {
            Number n = (Number) plain;
            if (type == Integer.class || type == int.class) return (T) Integer.valueOf(n.intValue());
            if (type == Long.class || type == long.class) return (T) Long.valueOf(n.longValue());
            if (type == Double.class || type == double.class) return (T) Double.valueOf(n.doubleValue());
        }
        if (!(plain instanceof Map) || type.isPrimitive() || type.getName().startsWith("java.")) {
            throw new RuntimeException("Failed to convert value of type " + plain.getClass().getName() + " to " + type.getName());
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            // Only public fields are filled, and a failure throws a plain RuntimeException,
            // whereas Firebase also maps through getters and setters and throws DatabaseException.
            for (Map.Entry<String, Object> e : asMap(plain).entrySet()) {
                Field f;
                try {
                    f = type.getField(e.getKey());
                } catch (NoSuchFieldException unknown) {
                    continue;
                }
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                f.set(object, convert(e.getValue(), f.getType()));
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot build " + type.getName(), e);
        }
    }
}
