/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (net.zetetic:android-database-sqlcipher), whose
 * native library is built for Android devices only and cannot load under Robolectric. It is an
 * android.database.Cursor; net.sqlcipher.database.SQLiteDatabase.rawQuery returns one.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
