// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database), which is not
// available to this build. Reads the node at this path from the JSON file named by the system
// property FirebaseDatabase.JSON_FILE_PROPERTY and hands it to the listener on the main thread;
// see FirebaseDatabase for the setting and the behaviour.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {

    /** Path segments from the root; empty for the root. */
    final List<String> path;

    Query(String path) {
        this.path = new ArrayList<String>();
        if (path != null) {
            for (String segment : path.split("/")) {
                if (!segment.isEmpty()) {
                    this.path.add(segment);
                }
            }
        }
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        deliver(listener);
    }

    /** The file does not change while it is read, so this listener is called once, like the single one. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        deliver(listener);
        return listener;
    }

    private void deliver(final ValueEventListener listener) {
        final String file = System.getProperty(FirebaseDatabase.JSON_FILE_PROPERTY);
        if (file == null || file.isEmpty()) {
            Log.w("FirebaseDatabase", "no " + FirebaseDatabase.JSON_FILE_PROPERTY + " set: /" + join() + " is never answered");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object root;
                try {
                    root = readTree(new File(file));
                } catch (IOException | JsonParseException e) {
                    // File read and parse failures end here; the Firebase client calls onCancelled
                    // only when the server refuses the read, such as when its rules deny access.
                    listener.onCancelled(DatabaseError.fromException(e));
                    return;
                }
                Object node = DataSnapshot.walk(root, path);
                String key = path.isEmpty() ? null : path.get(path.size() - 1);
                listener.onDataChange(new DataSnapshot(key, node));
            }
        });
    }

    private String join() {
        StringBuilder sb = new StringBuilder();
        for (String segment : path) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(segment);
        }
        return sb.toString();
    }

    /** The whole tree of the file as plain values; null when the file does not exist. */
    static Object readTree(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            return toPlain(new JsonParser().parse(reader));
        } finally {
            reader.close();
        }
    }

    private static Object toPlain(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                Object value = toPlain(entry.getValue());
                if (value != null) {
                    map.put(entry.getKey(), value);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (JsonElement item : (JsonArray) element) {
                list.add(toPlain(item));
            }
            return list.isEmpty() ? null : list;
        }
        JsonPrimitive primitive = (JsonPrimitive) element;
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            String text = primitive.getAsString();
            if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
                try {
                    return Long.parseLong(text);
                } catch (NumberFormatException ignored) {
                    // too large for a long: falls through to Double
                }
            }
            return primitive.getAsDouble();
        }
        return primitive.getAsString();
    }
}
