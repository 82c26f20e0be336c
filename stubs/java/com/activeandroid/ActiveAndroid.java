/*
 * Small working stand-in for com.activeandroid.ActiveAndroid of the ActiveAndroid ORM, which can't
 * be had here. It opens one SQLite database in the app's databases folder, with foreign keys on,
 * and runs transactions on it. Tables are created lazily, from each Model class's annotations, the
 * first time the class is used (see TableInfo).
 *
 * The app logs out by deleting every file of Context.databaseList() (MainActivity.clearAndClose).
 * When the database file is found gone, the next use opens a new, empty database, as a fresh
 * process would.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public final class ActiveAndroid {

    static final String TAG = "ActiveAndroid";

    /**
     * File name in the app's databases folder (the name ActiveAndroid uses when none is configured).
     */
    static final String DATABASE_NAME = "Application.db";

    private static Context sContext;
    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    /**
     * Call once from Application.onCreate, before any Model is used. A second call (e.g. a new
     * Application in a test) closes the previous database and opens the one of the given context.
     */
    public static synchronized void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        sContext = appContext != null ? appContext : context;
        close();
        open();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    /**
     * Commits if setTransactionSuccessful was called since beginTransaction, otherwise rolls back.
     */
    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    /**
     * The open database; reopens it (empty) if its file was deleted.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        if (sContext == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        if (sDatabase == null || !sDatabase.isOpen() || !new File(sDatabase.getPath()).exists()) {
            close();
            open();
        }
        return sDatabase;
    }

    private static void open() {
        sDatabase = sContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        sDatabase.setForeignKeyConstraintsEnabled(true);
        TableInfo.forgetCreatedTables();
    }

    private static void close() {
        if (sDatabase != null) {
            try {
                sDatabase.close();
            } catch (RuntimeException ignored) {
                // Already closed or its file gone: nothing to keep.
            }
            sDatabase = null;
        }
        TableInfo.forgetCreatedTables();
    }
}
