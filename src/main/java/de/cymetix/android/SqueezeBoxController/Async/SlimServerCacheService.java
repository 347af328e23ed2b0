/*
 * Handles each intent on the IntentService worker thread. It connects with the address, CLI port
 * and credentials from the extras and reads the server status. It then replaces the server_status
 * contents of that server's cache database in one transaction. Success stores a timestamp under
 * <id>_CACHED and removes <id>_FAILED_ATTEMPTS; any exception raises the failure count instead.
 * The controller is disconnected in every case.
 */
package de.cymetix.android.SqueezeBoxController.Async;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import de.cymetix.android.Helper.SlimServerCacheDb;
import de.cymetix.android.lib.Utils.Helper;
import de.cymetix.android.lib.Utils.Logger;
import de.cymetix.libSqueezeController.SqueezeController;
import de.cymetix.libSqueezeController.Types.ServerItem;

/**
 * Fills the cache database of the server named in the intent's extras with the server's status.
 */
public class SlimServerCacheService extends IntentService {
    private static final String TAG = "SlimServerCacheService";

    public SlimServerCacheService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String serverId = intent.getStringExtra("server_id");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // process_duration runs from here to just after the status is fetched, so it includes
        // setting up the controller but not the database write.
        long started = System.currentTimeMillis();

        // Port 9090 is used when the intent carries no server_cli_port.
        SqueezeController controller = new SqueezeController(intent.getStringExtra("server_address"), intent.getIntExtra("server_cli_port", 9090));
        controller.setCredentials(intent.getStringExtra("server_username"), intent.getStringExtra("server_password"));
        try {
            ServerItem.Status status = controller.getServerStatus().status;

            ContentValues values = new ContentValues();
            values.put("update_timestamp", status.updateTimestamp);
            values.put("total_artists", status.totalArtists);
            values.put("total_albums", status.totalAlbums);
            values.put("total_genres", status.totalGenres);
            values.put("total_tracks", status.totalSongs);
            values.put("process_date", started);
            values.put("process_duration", System.currentTimeMillis() - started);

            SQLiteDatabase db = SlimServerCacheDb.getInstance(this, serverId).getWritableDatabase();
            db.beginTransaction();
            try {
                // Delete and insert share the transaction; if an exception ends it before
                // setTransactionSuccessful, the delete is rolled back too.
                db.delete("server_status", null, null);
                db.insert("server_status", null, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // E.g. server id s1 sets s1_CACHED to now and removes s1_FAILED_ATTEMPTS.
            prefs.edit().putLong(serverId + "_CACHED", System.currentTimeMillis()).remove(serverId + "_FAILED_ATTEMPTS").apply();
            Logger.info(TAG, "onHandleIntent() - Cache database updated for server " + serverId);
        } catch (Exception ex) {
            Helper.trackWarning(this, TAG, "onHandleIntent() - Cache database cannot be updated", ex);
            // The count starts from 0, so the first failure stores 1 and the next stores 2.
            prefs.edit().putInt(serverId + "_FAILED_ATTEMPTS", prefs.getInt(serverId + "_FAILED_ATTEMPTS", 0) + 1).apply();
        } finally {
            // Runs after either branch, so the controller is disconnected even when the status or
            // database step fails.
            controller.disconnect();
        }
    }
}
