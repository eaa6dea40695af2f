/*
 * Opens an encrypted SQLCipher database in the app's database directory, caches it in a static
 * field, and creates the qclogin table on first open. getDatabase and close are both synchronized
 * on the class, so opening and closing never interleave. Every caller shares the one handle, and a
 * close affects all holders until the next getDatabase reopens it.
 */
package com.privirix.qcsdk.util;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;

/**
 * 加密的账号数据库（SQLCipher），只有一张表 qclogin。getDatabase 返回同一个打开的实例，close 之后再取时重新打开。
 */
public class AccountDatabase {
    private static final String DB_NAME = "qcsdk_account.db";

    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS qclogin ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "account TEXT, "
            + "password TEXT, "
            + "access_token TEXT, "
            + "token_expire INTEGER, "
            + "login_type INTEGER, "
            + "last_login_time INTEGER, "
            + "create_time INTEGER, "
            + "update_time INTEGER)";

    private static SQLiteDatabase database;

    public static synchronized SQLiteDatabase getDatabase(Context ctx) {
        if (database == null) {
            Context appContext = ctx.getApplicationContext();
            // SQLCipher's native libraries must be loaded before any other SQLCipher call.
            SQLiteDatabase.loadLibs(appContext);
            File file = appContext.getDatabasePath(DB_NAME);
            File dir = file.getParentFile();
            // On a fresh install the databases directory may not exist yet, and opening a file
            // inside it would fail.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // The second argument is the passphrase, and reopening an existing file only works
            // with the same value.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, appContext.getPackageName());
            // IF NOT EXISTS makes this statement harmless on every reopen of an existing file.
            db.execSQL(CREATE_TABLE);
            database = db;
        }
        return database;
    }

    public static synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
