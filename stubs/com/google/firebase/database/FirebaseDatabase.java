// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database), which
// is not available to this build. A small working replacement that answers reads from a JSON file
// instead of the Firebase server.
//
// Setting: the Java system property "firebase.database.json" (FirebaseDatabase.JSON_FILE_PROPERTY)
// names the JSON file that plays the whole database tree; it is read anew for every listener, so a
// run can set or change it at any time (e.g. System.setProperty before the screen reads, or
// -Dfirebase.database.json=/path/db.json). Example file: {"VersionInfo": {"min": 10, "latest": 14,
// "release_notes": "..."}, "Survey": {"type": 2, "randomhead": 1, "repeat_interval": 7}}.
//
// Behaviour, as the real client would behave:
// - property not set: like a client that never reaches its server; listeners are never called;
// - property set: each listener is called once, asynchronously on the main thread (posted through
//   Handler(Looper.getMainLooper())), with a DataSnapshot of the node at the reference's path; a
//   missing file or a missing node gives a snapshot with exists() false and a null value;
// - file that cannot be read or is not JSON: onCancelled(DatabaseError).
// Values come out as the real client gives them: objects as HashMap<String, Object>, arrays as
// ArrayList<Object>, whole numbers as Long, other numbers as Double, then String and Boolean.
package com.google.firebase.database;

public class FirebaseDatabase {

    public static final String JSON_FILE_PROPERTY = "firebase.database.json";

    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    /**
     * Creates the instance with no check, unlike the Firebase client, whose getInstance() throws
     * IllegalStateException when the default FirebaseApp has not been initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
