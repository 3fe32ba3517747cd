// Stand-in for ActiveAndroid's ActiveAndroid.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Opens the models' database and runs transactions on it (they may nest). A model's table is made
 * when the database is opened for a configuration that lists it, or else on the model's first use.
 */
public final class ActiveAndroid {

    private static Context context;
    private static SQLiteOpenHelper helper;
    private static final Set<String> tables = new HashSet<>();

    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        initialize(new Configuration.Builder(context).create());
    }

    /** Opens the configured database; called again for the same application it adds the tables. */
    public static synchronized void initialize(Configuration configuration) {
        Context app = configuration.getContext();
        // Unlike ActiveAndroid, which skips a repeated initialize, this stub reopens the database
        // for another application context.
        if (helper == null || context != app) {
            if (helper != null) {
                helper.close();
            }
            context = app;
            tables.clear();
            // Fixed version 1 with no upgrade step; ActiveAndroid's helper runs migration scripts
            // instead.
            helper = new SQLiteOpenHelper(app, configuration.getDatabaseName(), null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        for (Class<? extends Model> type : configuration.getModelClasses()) {
            ModelTable.of(type).database();
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid is not initialized");
        }
        return helper.getWritableDatabase();
    }

    /** The database, with the table made if this database does not have it yet. */
    static SQLiteDatabase getDatabase(ModelTable table) {
        SQLiteDatabase db = getDatabase();
        if (!hasTable(table.getName())) {
            // outside the lock: another thread's open transaction may hold the database
            db.execSQL(table.createSql());
            if (!db.inTransaction()) {
                // made inside a transaction, the table goes if it is rolled back: made again then
                synchronized (ActiveAndroid.class) {
                    tables.add(table.getName());
                }
            }
        }
        return db;
    }

    static synchronized boolean hasTable(String name) {
        return tables.contains(name);
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
