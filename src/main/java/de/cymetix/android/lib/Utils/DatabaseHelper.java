/*
 * Reads the first column of a query's first row as a Long.
 */
package de.cymetix.android.lib.Utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseHelper {
    public static Long getSingleLong(SQLiteDatabase db, String sql, String[] args) {
        if (db == null) {
            return null;
        }

        try (Cursor cursor = db.rawQuery(sql, args)) {
            // Null for no rows or an SQL NULL; try-with-resources closes the cursor on every path.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        }
    }
}
