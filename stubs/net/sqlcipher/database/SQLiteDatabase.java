/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (net.zetetic:android-database-sqlcipher).
 * SQLCipher's native library is built for Android devices only and cannot load under Robolectric, so
 * this hands every call on to android.database.sqlite.SQLiteDatabase, which runs there.
 * THE DATABASE IS NOT ENCRYPTED: the password is accepted and not used.
 * Errors come out as net.sqlcipher.SQLException. As with SQLCipher, loadLibs(Context) must be called
 * once before the first open.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

import java.io.File;

public class SQLiteDatabase {
    private static volatile boolean libsLoaded;

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; android.database.sqlite needs none. */
    public static void loadLibs(Context context) {
        libsLoaded = true;
    }

    /** Opens the database file, creating it if missing. The password is not used (see the top). */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password) {
        if (!libsLoaded) {
            throw new IllegalStateException("SQLiteDatabase.loadLibs(Context) was not called");
        }
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /** Runs a query; each argument is bound with its own type (null, integer, real, blob, else text). */
    public Cursor rawQuery(String sql, final Object[] args) {
        try {
            return new BoundCursor(db.rawQueryWithFactory(new android.database.sqlite.SQLiteDatabase.CursorFactory() {
                @Override
                public android.database.Cursor newCursor(android.database.sqlite.SQLiteDatabase database,
                                                         SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                    bind(query, args);
                    return new SQLiteCursor(driver, editTable, query);
                }
            }, sql, null, null));
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql, Object[] args) {
        try {
            db.execSQL(sql, args == null ? new Object[0] : args);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    private static void bind(SQLiteQuery query, Object[] args) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            int index = i + 1;
            if (a == null) {
                query.bindNull(index);
            } else if (a instanceof Double || a instanceof Float) {
                query.bindDouble(index, ((Number) a).doubleValue());
            } else if (a instanceof Number) {
                query.bindLong(index, ((Number) a).longValue());
            } else if (a instanceof Boolean) {
                query.bindLong(index, (Boolean) a ? 1 : 0);
            } else if (a instanceof byte[]) {
                query.bindBlob(index, (byte[]) a);
            } else {
                query.bindString(index, a.toString());
            }
        }
    }

    private static class BoundCursor extends CursorWrapper implements Cursor {
        BoundCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
