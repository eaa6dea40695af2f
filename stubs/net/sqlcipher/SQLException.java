/*
 * Stand-in for SQLCipher's net.sqlcipher.SQLException (unchecked), thrown by the stand-in
 * net.sqlcipher.database.SQLiteDatabase in place of android.database.SQLException.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
