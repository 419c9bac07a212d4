// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database), which
// is not available to this build. A path into the JSON tree described in FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path);
    }

    public DatabaseReference child(String pathString) {
        StringBuilder sb = new StringBuilder();
        for (String segment : path) {
            sb.append(segment).append('/');
        }
        // Appended without the library's check for invalid characters, which throws there.
        sb.append(pathString);
        return new DatabaseReference(sb.toString());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }
}
