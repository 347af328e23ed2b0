/*
 * Robolectric integration tests that run the app's start flow, preferences, credentials, commands
 * and caching against a local stub server. Each test starts a MediaServer over a library text
 * file, writes its host and real ports into the default preferences and clears the static Settings
 * fields holding controller, cache and credentials, so Main builds a new connection. Background
 * work posts back to the main looper, so tests wait with waitUntil, which polls and idles that
 * looper. Started activities and services are taken from the application's shadow and built by
 * hand to follow the flow.
 */
package de.cymetix.android.SqueezeBoxController.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.cymetix.Types.ResultPairGroup;
import de.cymetix.android.Helper.Utils;
import de.cymetix.android.SqueezeBoxController.Async.SlimServerCacheService;
import de.cymetix.android.SqueezeBoxController.R;
import de.cymetix.android.SqueezeBoxController.Settings;
import de.cymetix.android.lib.Interfaces.ResultListener;
import de.cymetix.android.lib.Utils.DatabaseHelper;
import de.cymetix.android.lib.Utils.Helper;
import de.cymetix.android.lib.Utils.Security;
import de.cymetix.libSqueezeController.InvalidCredentialsException;
import de.cymetix.libSqueezeController.SqueezeController;
import de.cymetix.libSqueezeController.Types.PlaylistItem;
import de.cymetix.libSqueezeController.Types.ServerItem;
import de.cymetix.libSqueezeController.Types.TrackItem;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Relative path, resolved against the directory the tests run in.
     */
    private static final Path LIBRARY = Paths.get("stubs/server/library.txt");
    private MediaServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        startServer(LIBRARY);
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    private void startServer(Path library) throws IOException {
        // Both ports are passed as 0 and read back with getCliPort and getHttpPort, so no test
        // depends on fixed port numbers.
        server = new MediaServer(library, 0, 0);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Ports go in as strings, the form LoadPreferences parses.
        prefs.edit().putString("squeezeserver_host", "127.0.0.1").putString("squeezeserver_cli_port", String.valueOf(server.getCliPort()))
                .putString("squeezeserver_http_port", String.valueOf(server.getHttpPort())).commit();
        // Without a controller and cache left from an earlier test, Main must open a new
        // connection to this server.
        Settings.sbcontroller = null;
        Settings.cache = null;
        Settings.serverUsername = null;
        Settings.serverPassword = null;
        Settings.cacheDatabaseValid = false;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 15 s deadline; the condition is checked before the first sleep, so one already true
        // costs no wait.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idling runs callbacks that background work posted, which is how most conditions here
            // become true.
            ShadowLooper.idleMainLooper();
        }
    }

    private static String text(Activity main) {
        return ((TextView) main.findViewById(R.id.txtStatus)).getText().toString();
    }

    private Main startMain() throws InterruptedException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Player is the last part of the status text, written once server and player are known.
        waitUntil(() -> text(main).contains("Player"));
        return main;
    }

    private Intent nextActivity() {
        // Each call removes the intent it returns, so the next call sees the following one or
        // null.
        return shadowOf(app).getNextStartedActivity();
    }

    private void runCacheService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SlimServerCacheService.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so its results exist when this
        // returns.
        Robolectric.buildIntentService(SlimServerCacheService.class, intent).create().handleIntent();
    }

    @Test
    public void startConnectsAndShowsServerAndPlayer() throws Exception {
        Main main = startMain();

        // The status combines server name, library totals and player; the first player's id is
        // saved as current.
        assertEquals("Living Room Server\n2 artists, 3 albums, 2 genres, 5 songs\nPlayer: Kitchen", text(main));
        assertTrue(Settings.serverCliPortTested);
        assertEquals("00:04:20:1a:2b:3c", prefs.getString("currentPlayerId", null));

        // Invalidating the cache makes the next start query the server again, and the saved id
        // then picks the second player.
        Settings.cache.invalidate();
        prefs.edit().putString("currentPlayerId", "00:04:20:4d:5e:6f").commit();
        assertTrue(text(startMain()).endsWith("Player: Bedroom"));
    }

    @Test
    public void startWithoutServerOpensPreferences() {
        prefs.edit().remove("squeezeserver_host").commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        Intent intent = nextActivity();
        assertEquals(GlobalPreferences.class.getName(), intent.getComponent().getClassName());
        // The extra marks a call from the start flow, and Main finishes instead of waiting.
        assertTrue(intent.getBooleanExtra("CalledDuringInit", false));
        assertTrue(main.isFinishing());

        GlobalPreferences preferences = Robolectric.buildActivity(GlobalPreferences.class, intent).setup().get();
        // Backing out of preferences opened during start closes them and starts nothing else.
        preferences.onBackPressed();
        assertTrue(preferences.isFinishing());
        assertNull(nextActivity());
    }

    private static Map<String, Object> settings() throws IllegalAccessException {
        Map<String, Object> values = new HashMap<>();
        // get(null) reads static values; the snapshot lets two loads be compared field by field.
        for (Field field : Settings.class.getFields()) {
            values.put(field.getName(), field.get(null));
        }
        values.remove("sendUsageStatisticsDefined");
        return values;
    }

    @Test
    public void preferencesScreenHasTheLoadedDefaultsAndLeavingAppliesThem() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.LoadPreferences(caller);
        Map<String, Object> loaded = settings();
        Utils.ShowGlobalPreferences(caller);
        GlobalPreferences preferences = Robolectric.buildActivity(GlobalPreferences.class, nextActivity()).setup().get();
        assertFalse(preferences.getIntent().getBooleanExtra("CalledDuringInit", true));

        // With readAgain true every default from the preferences XML is written, and loading them
        // must give the same Settings as loading with nothing stored.
        PreferenceManager.setDefaultValues(app, R.xml.preferences, true);
        Utils.LoadPreferences(caller);
        assertEquals(loaded, settings());

        prefs.edit().putString("volumeButtonStepSize", "5").commit();
        // Leaving preferences reloads them, so the new step size applies, and Main starts again.
        preferences.onBackPressed();
        assertEquals(5, Settings.volumeButtonStepSize);
        assertEquals(Main.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(preferences.isFinishing());
    }

    @Test
    public void refusedLoginAsksForCredentialsAndConnectLogsOn() throws Exception {
        server.close();
        Path library = Files.createTempFile("library", ".txt");
        // The appended credentials line makes the stub refuse any login but alice with secret.
        Files.write(library, (new String(Files.readAllBytes(LIBRARY), StandardCharsets.UTF_8) + "credentials|alice|secret\n").getBytes(StandardCharsets.UTF_8));
        startServer(library);
        try {
            // A wrong password ends in InvalidCredentialsException because the server closes the
            // connection after the login line.
            Utils.IsHostAccessible(app, "127.0.0.1", server.getCliPort(), SqueezeController.getLoginCommand("alice", "wrong"), "login");
            fail();
        } catch (InvalidCredentialsException expected) {
            // the server closed the connection
        }

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Main has no stored credentials, so its failed connection brings up the credentials
        // dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.txtUser)).setText("alice");
        ((EditText) dialog.findViewById(R.id.txtPassword)).setText("secret");
        ((CheckBox) dialog.findViewById(R.id.chkRememberPassword)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        String key = Helper.getUniqueId(app);
        // With remember checked both values are stored encrypted under the device's unique id, the
        // passphrase LoadPreferences decrypts with.
        assertEquals("alice", new String(Security.decryptBase64(prefs.getString("username", null), key, "AES/ECB/PKCS5Padding"), StandardCharsets.UTF_8));
        assertEquals("secret", new String(Security.decryptBase64(prefs.getString("password", null), key, "AES/ECB/PKCS5Padding"), StandardCharsets.UTF_8));
        // Main finishes and is rebuilt from the next intent, which now logs on.
        assertTrue(main.isFinishing());

        Main restarted = Robolectric.buildActivity(Main.class, nextActivity()).setup().get();
        waitUntil(() -> text(restarted).contains("Player"));
        assertTrue(text(restarted).startsWith("Living Room Server"));
    }

    @Test
    public void credentialsDialogCancelAndSelectLibrary() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The neutral button leads to library selection.
        Utils.askForCredentials(activity).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SelectLibrary.class.getName(), nextActivity().getComponent().getClassName());

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // The negative button finishes the calling activity and starts nothing.
        Utils.askForCredentials(other).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(other.isFinishing());
        assertNull(nextActivity());
    }

    @Test
    public void selectedLibraryIsSavedAndMainConnectsToIt() throws Exception {
        prefs.edit().remove("squeezeserver_host").commit();
        SelectLibrary select = Robolectric.buildActivity(SelectLibrary.class).setup().get();
        ((EditText) select.findViewById(R.id.txtServerAddress)).setText(" 127.0.0.1 ");
        select.findViewById(R.id.btnSelectLibrary).performClick();

        // The spaces typed around the address are trimmed before saving.
        assertEquals("127.0.0.1", prefs.getString("squeezeserver_host", null));
        assertTrue(select.isFinishing());
        Main main = Robolectric.buildActivity(Main.class, nextActivity()).setup().get();
        waitUntil(() -> text(main).contains("Player"));
    }

    @Test
    public void loadPreferencesInvalidatesCacheOnNewHostOrPort() throws Exception {
        Main main = startMain();
        Settings.clipboard = "copied";
        // Host and port unchanged: false, and the cache stays valid.
        assertFalse(Utils.LoadPreferences(main));
        assertTrue(Settings.cache.isValid());

        prefs.edit().putString("squeezeserver_host", "localhost").commit();
        assertTrue(Utils.LoadPreferences(main));
        assertFalse(Settings.cache.isValid());
        assertNull(Settings.clipboard);

        prefs.edit().putString("squeezeserver_host", "127.0.0.1").commit();
        // Reconnecting makes the cache valid again, so the port change is checked on its own.
        startMain();
        prefs.edit().putString("squeezeserver_cli_port", "9091").commit();
        assertTrue(Utils.LoadPreferences(main));
        assertFalse(Settings.cache.isValid());
    }

    @Test
    public void hostAccessibility() throws Exception {
        // The reply to the probe is checked against the expected word passed last: version
        // matches, login does not.
        assertTrue(Utils.IsHostAccessible(app, "127.0.0.1", server.getCliPort(), "version ?", "version"));
        assertFalse(Utils.IsHostAccessible(app, "127.0.0.1", server.getCliPort(), "version ?", "login"));

        int closedPort;
        // Binding port 0 and closing at once yields a local port nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            // A refused connection is thrown as ConnectException rather than reported as false.
            Utils.IsHostAccessible(app, "127.0.0.1", closedPort, "version ?", "version");
            fail();
        } catch (ConnectException expected) {
            // nothing listens there
        }
    }

    private static class Listener<T> implements ResultListener<T> {
        /**
         * Callbacks arrive on another thread; the AtomicReference holds the success value or the
         * exception, whichever comes, and delay stays -1 until measured.
         */
        final AtomicReference<Object> result = new AtomicReference<>();
        long delay = -1;

        @Override
        public void onSuccess(T value) {
            result.set(value);
        }

        @Override
        public void onError(Exception ex) {
            result.set(ex);
        }

        @Override
        public void onMeasureDelay(long delay) {
            this.delay = delay;
        }
    }

    @Test
    public void sendCommandHandsOnAnswerOrError() throws Exception {
        startMain();
        Listener<String> listener = new Listener<>();
        Utils.sendSqueezeCommand("players 1 1", listener);
        waitUntil(() -> listener.result.get() != null);
        // The listener gets the raw reply, still URL-encoded, with the echoed command in front.
        assertEquals("players 1 1 count%3A2 playerindex%3A1 playerid%3A00%3A04%3A20%3A4d%3A5e%3A6f name%3ABedroom", listener.result.get());
        assertTrue(listener.delay >= 0);

        server.close();
        // A fresh controller aimed at the closed port fails at connect, and the ConnectException
        // reaches onError.
        Settings.sbcontroller = new SqueezeController("127.0.0.1", server.getCliPort());
        Listener<String> failing = new Listener<>();
        Utils.sendSqueezeCommand("players 0 1", failing);
        waitUntil(() -> failing.result.get() != null);
        assertTrue(failing.result.get() instanceof ConnectException);
    }

    @Test
    public void resultGroupsSplitAnswerLineAtGroupAttribute() throws Exception {
        SqueezeController controller = new SqueezeController("127.0.0.1", server.getCliPort());
        // Three groups: the tags before the first id, then one album each; the echoed artist_id is
        // skipped and count, the end tag, stops parsing unstored.
        List<ResultPairGroup> albums = controller.getResultGroups("albums 0 10 artist_id:1", null, "id", "count");
        assertEquals(3, albums.size());
        assertNull(albums.get(0).getString("artist_id"));
        assertEquals(Integer.valueOf(13), albums.get(2).getInteger("id"));
        assertEquals("Live at Home", albums.get(2).getString("album"));
        assertNull(albums.get(2).getString("count"));

        // With only name kept, each playerid opens a group without being stored, and count before
        // the first player is dropped.
        List<ResultPairGroup> players = controller.getResultGroups("players 0 10", Collections.singletonList("name"), "playerid", null);
        assertEquals("Bedroom", players.get(2).getString("name"));
        assertNull(players.get(2).getString("playerid"));
        assertNull(players.get(0).getString("count"));
    }

    @Test
    public void playlistsComeWithIdsAndTitles() throws Exception {
        startMain();
        Listener<List<PlaylistItem>> listener = new Listener<>();
        // getPlaylistsAsync is an instance method, hence the new Utils.
        new Utils().getPlaylistsAsync(listener);
        waitUntil(() -> listener.result.get() != null);

        List<String> playlists = new ArrayList<>();
        for (Object item : (List<?>) listener.result.get()) {
            playlists.add(((PlaylistItem) item).id + " " + ((PlaylistItem) item).title);
        }
        assertEquals(Arrays.asList("101 Morning", "102 Workout", "103 Evening Jazz"), playlists);
    }

    @Test
    public void showAlbumOfOneOfTheArtistsElseAlert() throws Exception {
        Main main = startMain();
        TrackItem track = new TrackItem(1005);
        track.artistIds = Collections.singletonList(2);
        track.albumArtistIds = Collections.singletonList(1);
        track.albumId = 13;
        // Album 13 is found through the album artist list, so the status shows its title and no
        // dialog appears.
        Utils.showAlbum(main, main, track);
        assertEquals("Live at Home", text(main));
        assertNull(ShadowDialog.getLatestDialog());

        track.artistIds = null;
        track.albumArtistIds = null;
        track.artistId = 2;
        // With only artistId 2 the album is not found, and an alert says so.
        Utils.showAlbum(main, main, track);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(main.getString(R.string.msg_item_album_not_available), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void cacheDatabaseIsFilledByTheServiceAndRefreshedWhenOutOfDate() throws Exception {
        startMain();
        ServerItem server = Settings.cache.getServer();
        // The service run stores a _CACHED mark above zero for this server and fills the cache
        // database.
        runCacheService();
        assertTrue(prefs.getLong(server.id + "_CACHED", 0) > 0);

        SQLiteDatabase db = Utils.getCacheDatabase(app, false, server);
        assertNotNull(db);
        assertEquals(Long.valueOf(5), DatabaseHelper.getSingleLong(db, "SELECT total_tracks FROM server_status", null));
        // Totals matching the database start no further service.
        assertNull(shadowOf(app).getNextStartedService());

        // A song total that differs from the cached one makes the database out of date: it is
        // still returned, and a refresh service starts.
        server.status.totalSongs = 6;
        assertNotNull(Utils.getCacheDatabase(app, false, server));
        assertNotNull(shadowOf(app).getNextStartedService());

        // After four failed attempts a plain start is skipped; passing true forces it.
        prefs.edit().putInt(server.id + "_FAILED_ATTEMPTS", 4).commit();
        Utils.startDbCacheService(app, server);
        assertNull(shadowOf(app).getNextStartedService());
        Utils.startDbCacheService(app, server, true);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedCacheUpdateIsCounted() throws Exception {
        startMain();
        ServerItem server = Settings.cache.getServer();
        // The local ServerItem named server shadows the stub field, hence this.server.
        this.server.close();
        runCacheService();
        // A run that cannot reach the server counts one failed attempt.
        assertEquals(1, prefs.getInt(server.id + "_FAILED_ATTEMPTS", 0));
    }

    @Test
    public void downloadQueuesLocalTracksWithArtworkAndSkipsRemoteOnes() throws Exception {
        Main main = startMain();
        runCacheService();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.musicDownloadSettings = Settings.MusicDownloadSettings.Q4;
        Settings.mp3DownloadFileExtension = Settings.MusicDownloadFileExtensions.MP3;

        TrackItem local = new TrackItem(1001);
        local.title = "Night Train";
        local.albumName = "Night Train";
        local.artists = "The Blue Notes";
        local.artworkTrackId = "1001";
        local.type = "mp3";
        local.track = 1;
        TrackItem remote = new TrackItem(1003);
        remote.remote = true;

        // The remote track is skipped, so one row is queued and the toast counts 1.
        assertTrue(Utils.downloadTracksAsync(main, Arrays.asList(local, remote)));
        SQLiteDatabase db = Utils.getCacheDatabase(app, false, Settings.cache.getServer());
        waitUntil(() -> DatabaseHelper.getSingleLong(db, "SELECT count(*) FROM downloads", null) == 1);
        assertEquals(main.getString(R.string.msg_playlist_download_started, 1), ShadowToast.getTextOfLatestToast());

        // The row waits in state R with the MP3 type chosen by the mp3 file-type setting.
        long downloadId = DatabaseHelper.getSingleLong(db, "SELECT download_id FROM downloads WHERE track_id = 1001 AND status = 'R' AND download_type = 'MP3'", null);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Q4 becomes quality=4 and the MP3 type the .mp3 download path.
        assertEquals("http://127.0.0.1:" + server.getHttpPort() + "/music/1001/download.mp3?quality=4", shadowOf(shadowOf(downloads).getRequest(downloadId)).getUri().toString());
        // The track's metadata is kept as JSON named after the download id.
        File json = new File(new File(Helper.getCacheDir(app, Settings.useInternalCache), "SCDownloads"), downloadId + ".json");
        assertTrue(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8).contains("\"albumName\":\"Night Train\""));
        // Album art is saved under the artist and album path.
        assertTrue(new File(Utils.getLogicalPath(app, "The Blue Notes", "Night Train"), "albumart.jpg").length() > 0);
    }

    @Test
    public void rebuildCacheStartsMainWithoutController() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without a controller a rebuild is due: Main starts and the caller finishes.
        assertTrue(Utils.rebuildCacheIfRequired(activity));
        assertEquals(Main.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        startMain();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // Once startMain has connected, nothing is done and the caller stays.
        assertFalse(Utils.rebuildCacheIfRequired(other));
        assertFalse(other.isFinishing());
    }
}
