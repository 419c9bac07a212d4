// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database), which is
// not available to this build. Holds one node of the JSON tree described in FirebaseDatabase, as
// plain values (HashMap, ArrayList, Long, Double, String, Boolean); null when the node is absent.
package com.google.firebase.database;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;

    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        List<String> segments = new ArrayList<String>();
        // Path segments are not checked here; the library's child rejects paths with characters
        // such as '.', '#', '$', '[' or ']'.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        String childKey = segments.isEmpty() ? key : segments.get(segments.size() - 1);
        return new DataSnapshot(childKey, walk(value, segments));
    }

    public Object getValue() {
        return value;
    }

    /** Converts the node to the given type (a boxed primitive, String, Map, List or a plain class with matching fields). */
    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        if (valueType.isInstance(value)) {
            return valueType.cast(value);
        }
        // Maps by field names through Gson; the library uses its own mapper with getters, setters
        // and @PropertyName.
        Gson gson = new Gson();
        return gson.fromJson(gson.toJsonTree(value), valueType);
    }

    static Object walk(Object node, List<String> path) {
        for (String segment : path) {
            if (node instanceof Map) {
                node = ((Map<?, ?>) node).get(segment);
            } else if (node instanceof List) {
                List<?> list = (List<?>) node;
                try {
                    int index = Integer.parseInt(segment);
                    node = index >= 0 && index < list.size() ? list.get(index) : null;
                } catch (NumberFormatException e) {
                    node = null;
                }
            } else {
                node = null;
            }
            if (node == null) {
                return null;
            }
        }
        return node;
    }
}
