/*
 * Holds one DaoSession over the writable database named DATABASE_NAME, built through
 * DatabaseHelper. initialize creates it, and getInstance hands it out.
 */
package com.melvivia.flosdk;

import android.content.Context;

import com.melvivia.flosdk.data.DatabaseHelper;
import com.melvivia.flosdk.models.DaoMaster;
import com.melvivia.flosdk.models.DaoSession;

/**
 * The SDK's one database session. It is opened through DatabaseHelper, whose migrations keep the
 * stored rows when the schema version rises.
 */
public class SdkDatabase {

    public static final String DATABASE_NAME = "flosdk-db";

    private static SdkDatabase instance;

    private final DaoSession session;

    private SdkDatabase(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context, DATABASE_NAME);
        // getWritableDb opens the database here, during initialize, rather than on the first
        // query.
        session = new DaoMaster(helper.getWritableDb()).newSession();
    }

    /**
     * Called once per process from the Application; opens (and creates or upgrades) the database.
     */
    public static synchronized void initialize(Context context) {
        instance = new SdkDatabase(context.getApplicationContext());
    }

    /**
     * Returns null until initialize has run. Each later call to initialize replaces the instance
     * with a new session.
     */
    public static SdkDatabase getInstance() {
        return instance;
    }

    public DaoSession getSession() {
        return session;
    }
}
