// Stand-in for LitePal's org.litepal.LitePal: keeps the context whose database file the DataSupport stand-in uses.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

public class LitePal {
    private static Context context;
    private static SQLiteDatabase db;
    private static final Set<String> tables = new HashSet<>();

    public static void initialize(Context c) {
        context = c;
        if (db != null) db.close();
        db = null;
        tables.clear();
    }

    /** The app's own database file, with the table named by the given statement created on first use. */
    public static synchronized SQLiteDatabase getDatabase(String table, String createSql) {
        if (db == null) db = context.openOrCreateDatabase("education.db", Context.MODE_PRIVATE, null);
        if (tables.add(table)) db.execSQL(createSql);
        return db;
    }
}
