/*
 * Keeps one SQLiteOpenHelper per server cache database file, created on the first request and
 * reused afterwards. The file name comes from the server id. onCreate builds a status table and a
 * downloads table the first time a file is opened.
 */
package de.cymetix.android.Helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The cache database of one server: its status when it was cached and the downloads started from it.
 */
public class SlimServerCacheDb extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade when it opens an existing file.
     */
    private static final int VERSION = 1;
    /**
     * Keyed by the database file's path, so every call for the same server id gets the same
     * helper; the synchronized getInstance guards the map.
     */
    private static final Map<String, SlimServerCacheDb> instances = new HashMap<>();

    private SlimServerCacheDb(Context context, String name) {
        super(context, name, null, VERSION);
    }

    /**
     * One helper a database file.
     */
    public static synchronized SlimServerCacheDb getInstance(Context context, String serverId) {
        // For server id abc the file is cache_abc.db in the app's database directory.
        String name = "cache_" + serverId + ".db";
        String path = context.getDatabasePath(name).getPath();
        SlimServerCacheDb instance = instances.get(path);
        if (instance == null) {
            // The helper is cached in a static map, so it is given the application context rather
            // than the caller's context.
            instance = new SlimServerCacheDb(context.getApplicationContext(), name);
            instances.put(path, instance);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE server_status (update_timestamp INTEGER, total_artists INTEGER, total_albums INTEGER, total_genres INTEGER, total_tracks INTEGER, process_date INTEGER, process_duration INTEGER)");
        db.execSQL("CREATE TABLE downloads (id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER, orig_type TEXT, download_type TEXT, download_id INTEGER, status TEXT, result TEXT, created_on INTEGER, updated_on INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
