// Stand-in for the Firebase Realtime Database client and its server (not served here): one tree kept
// in memory for the process's life. Writes apply at once; each listener gets the current value when
// it is added and again after each write that changes it, posted to the main thread in the order the
// listeners were added. A single-value listener gets the current value only; a removed listener is
// told of no later write.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    /** A copy of the node at the path: a leaf, a map of its children, or null where there is none. */
    Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    void write(List<String> path, Object value) {
        root = put(root, path, 0, toData(value));
    }

    void listen(Query query, ValueEventListener listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        deliver(registration, query.read());
    }

    void listenOnce(Query query, ValueEventListener listener) {
        deliver(new Registration(query, listener), query.read());
    }

    void stopListening(ValueEventListener listener) {
        // This drops the listener from every query it was added to, where Firebase removes it only
        // from the query that removeEventListener is called on.
        registrations.removeIf(registration -> registration.listener == listener);
    }

    /** After a write: tells each listener whose value it changed. */
    void changed() {
        for (Registration registration : new ArrayList<>(registrations)) {
            Object value = registration.query.read();
            if (!Objects.equals(value, registration.last)) {
                deliver(registration, value);
            }
        }
    }

    private void deliver(Registration registration, Object value) {
        registration.last = value;
        DataSnapshot snapshot = new DataSnapshot(value);
        new Handler(Looper.getMainLooper()).post(() -> registration.listener.onDataChange(snapshot));
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object data) {
        if (index == path.size()) {
            return data;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new LinkedHashMap<>();
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, data);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            map.put(entry.getKey().toString(), copy(entry.getValue()));
        }
        return map;
    }

    /** A value as the tree holds it: a leaf, or a map of children built from a Map or an object's getters. */
    private static Object toData(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Firebase rejects a map whose keys are not strings, but this stub turns each key
                // into a string.
                putData(map, entry.getKey().toString(), entry.getValue());
            }
        } else {
            // Firebase's mapper also reads public fields and is-prefixed boolean getters and
            // honours @Exclude, but this stub reads only get-prefixed getters.
            for (Method method : value.getClass().getMethods()) {
                String name = method.getName();
                if (name.startsWith("get") && name.length() > 3 && !name.equals("getClass")
                        && method.getParameterCount() == 0 && !Modifier.isStatic(method.getModifiers())) {
                    try {
                        putData(map, Character.toLowerCase(name.charAt(3)) + name.substring(4), method.invoke(value));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException("Cannot read " + name + " of " + value, e);
                    }
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putData(Map<String, Object> map, String key, Object value) {
        Object data = toData(value);
        if (data != null) {
            map.put(key, data);
        }
    }

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
