/*
 * The starting screen. It loads the preferences and opens the global preferences when no server
 * address is set. It reconnects in the background when the shared controller or cache is missing
 * or the cache reports invalid. Otherwise it shows the server summary at once. A connect replaces
 * Settings.sbcontroller, tests the CLI port once, builds a ServerCache, picks a player and saves
 * the preferences. It also answers playlist requests by querying one album and showing its title.
 */
package de.cymetix.android.SqueezeBoxController.Activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import de.cymetix.BaseTypes;
import de.cymetix.Types.ResultPairGroup;
import de.cymetix.android.Helper.Utils;
import de.cymetix.android.SqueezeBoxController.Fragments.Player;
import de.cymetix.android.SqueezeBoxController.R;
import de.cymetix.android.SqueezeBoxController.ServerCache;
import de.cymetix.android.SqueezeBoxController.Settings;
import de.cymetix.android.lib.Async.WeakAsyncTask;
import de.cymetix.android.lib.Utils.Logger;
import de.cymetix.libSqueezeController.InvalidCredentialsException;
import de.cymetix.libSqueezeController.SqueezeController;
import de.cymetix.libSqueezeController.Types.ServerItem;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;

public class Main extends Activity implements Player.PlaylistListener {
    private static final String TAG = "Main";
    /**
     * Shows the server address while connecting, then the server summary and current player, or an
     * album title.
     */
    private TextView txtStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        txtStatus = findViewById(R.id.txtStatus);

        Utils.LoadPreferences(this);
        if (TextUtils.isEmpty(Settings.serverAddress)) {
            Utils.ShowGlobalPreferences(this);
        } else if (Settings.sbcontroller == null || Settings.cache == null || !Settings.cache.isValid()) {
            connect();
        } else {
            showServer();
        }
    }

    /**
     * Connects on a background thread. Success saves the preferences and shows the server; failure
     * asks for credentials or shows a warning.
     */
    private void connect() {
        txtStatus.setText(Settings.serverAddress);
        // The task holds this activity weakly and also gets it as its context, so results are
        // dropped when the activity is gone or finishing.
        new WeakAsyncTask<Void, Void, Main>(this) {
            @Override
            protected Void getResult(Main main, Void... params) throws Exception {
                // The previous controller is disconnected before the shared static field is
                // replaced.
                if (Settings.sbcontroller != null) {
                    Settings.sbcontroller.disconnect();
                }
                Settings.sbcontroller = new SqueezeController(Settings.serverAddress, Settings.serverCliPort);
                Settings.sbcontroller.setCredentials(Settings.serverUsername, Settings.serverPassword);
                // a refused login asks for credentials, which go to this controller
                if (!Settings.serverCliPortTested) {
                    // The test runs on each connect while the flag is false, and its result is
                    // stored, so it stops once it succeeds.
                    Settings.serverCliPortTested = Utils.IsHostAccessible(main, Settings.serverAddress, Settings.serverCliPort, SqueezeController.getLoginCommand(Settings.serverUsername, Settings.serverPassword), "login");
                }
                // Constructing the cache fetches the server status, so a credential or network
                // failure here reaches onError.
                Settings.cache = new ServerCache(Settings.sbcontroller);

                // the player chosen before, else the server's first
                for (ResultPairGroup group : Settings.sbcontroller.getResultGroups("players 0 100", Arrays.asList("playerid", "name"), "playerid", null)) {
                    String playerId = group.getString("playerid");
                    // While getCurrentPlayer() is null, any id is accepted; after that, only the
                    // id equal to Settings.currentPlayerId. For players A then B with B saved, A
                    // is set first and B replaces it.
                    if (playerId != null && (Settings.sbcontroller.getCurrentPlayer() == null || playerId.equals(Settings.currentPlayerId))) {
                        BaseTypes.BaseItem<String> player = new BaseTypes.BaseItem<>(playerId);
                        player.title = group.getString("name");
                        Settings.sbcontroller.setCurrentPlayer(player);
                    }
                }
                return null;
            }

            @Override
            protected void onSuccess(Main main, Void result) {
                // Preferences are saved only after a successful connect, before the status is
                // shown.
                Utils.SavePreferences(main);
                main.showServer();
            }

            @Override
            protected void onError(Main main, Exception ex) {
                // Refused credentials lead to a prompt instead of the unreachable-server warning.
                if (ex instanceof InvalidCredentialsException) {
                    Utils.askForCredentials(main);
                } else {
                    Utils.Warning(main, "Server " + Settings.serverAddress + " cannot be reached: " + ex.getMessage(), TAG);
                }
            }
        }.setContext(this).execute();
    }

    private void showServer() {
        // Needs both Settings.cache and Settings.sbcontroller set, which onCreate checks and a
        // successful connect provides.
        ServerItem server = Settings.cache.getServer();
        BaseTypes.BaseItem<String> player = Settings.sbcontroller.getCurrentPlayer();
        // Locale.ENGLISH keeps the %d digits ASCII whatever the device locale; with no current
        // player the last line reads "Player: -".
        txtStatus.setText(String.format(Locale.ENGLISH, "%s\n%d artists, %d albums, %d genres, %d songs\nPlayer: %s",
                server.title, server.status.totalArtists, server.status.totalAlbums, server.status.totalGenres, server.status.totalSongs,
                player != null ? player.title : "-"));

        Utils.getCacheDatabase(this, false, server);
    }

    @Override
    public boolean onShowLibraryItem(Integer artistId, Integer albumId) {
        // The query needs both ids, so a missing one returns false at once.
        if (artistId == null || albumId == null) {
            return false;
        }

        // E.g. artist 5 and album 12 give "albums 0 1 artist_id:5 album_id:12", which asks for at
        // most one album.
        final String request = String.format(Locale.ENGLISH, "albums 0 1 artist_id:%d album_id:%d", artistId, albumId);
        FutureTask<List<ResultPairGroup>> query = new FutureTask<>(() -> Settings.sbcontroller.getResultGroups(request, Arrays.asList("id", "album"), "id", "count"));
        // The request runs on the shared pool, but query.get() below blocks the calling thread
        // until it finishes.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(query);

        try {
            for (ResultPairGroup album : query.get()) {
                // Only the first group with a numeric id counts; its album title replaces the
                // status text.
                if (album.getInteger("id") != null) {
                    txtStatus.setText(album.getString("album"));
                    return true;
                }
            }
        } catch (Exception ex) {
            // Any failure, including an interrupted or failed wait, is logged and ends in false.
            Logger.warn(TAG, "onShowLibraryItem() - Album cannot be read: " + ex);
        }
        return false;
    }
}
