// Stand-in for the Firebase Realtime Database's Query (see FirebaseDatabase): a node, or the children
// of a node whose given child equals a value.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final Object equalTo;

    Query(FirebaseDatabase database, List<String> path, String orderBy, Object equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listenOnce(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.stopListening(listener);
    }

    Object read() {
        Object node = database.read(path);
        // With no orderByChild, Firebase applies equalTo to priorities, but this stub ignores
        // equalTo then and returns the whole node.
        if (orderBy == null || equalTo == null || !(node instanceof Map)) {
            return node;
        }
        Map<String, Object> matches = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            Object child = entry.getValue();
            if (child instanceof Map && equalTo.equals(((Map<?, ?>) child).get(orderBy))) {
                matches.put(entry.getKey().toString(), child);
            }
        }
        return matches.isEmpty() ? null : matches;
    }
}
