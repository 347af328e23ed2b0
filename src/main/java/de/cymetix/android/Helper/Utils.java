/*
 * Static helpers that the app's activities and background tasks share, all reading and writing the
 * static fields of Settings. LoadPreferences copies the default SharedPreferences into Settings
 * and reports whether the server cache was invalidated; SavePreferences writes a smaller subset
 * back. Downloads run as checkDownloadPermissions, then downloadTracksAsync, then downloadTracks
 * on a worker thread, then downloadTrack per track: DownloadManager queues the file, and a row in
 * the per-server cache database records it. The same table drives duplicate detection and
 * timeouts. getCacheDatabase opens that SQLite cache and calls startDbCacheService whenever the
 * stored library counts differ from the live server status. Other helpers cover thread assertions,
 * the logon dialog, promotion checks against Firebase Remote Config, raw socket probing and
 * teardown, and string and file reading.
 */
package de.cymetix.android.Helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import de.cymetix.BaseTypes;
import de.cymetix.ILogger;
import de.cymetix.Presets;
import de.cymetix.Types.Parser;
import de.cymetix.Types.ResultPairGroup;
import de.cymetix.android.SqueezeBoxController.Activities.GlobalPreferences;
import de.cymetix.android.SqueezeBoxController.Activities.Main;
import de.cymetix.android.SqueezeBoxController.Activities.SelectLibrary;
import de.cymetix.android.SqueezeBoxController.Async.ImageDownloader;
import de.cymetix.android.SqueezeBoxController.Async.SlimServerCacheService;
import de.cymetix.android.SqueezeBoxController.Fragments.Player;
import de.cymetix.android.SqueezeBoxController.R;
import de.cymetix.android.SqueezeBoxController.Settings;
import de.cymetix.android.SqueezeBoxController.SqueezeApplication;
import de.cymetix.android.lib.Async.WeakAsyncTask;
import de.cymetix.android.lib.Interfaces.ResultListener;
import de.cymetix.android.lib.Utils.DatabaseHelper;
import de.cymetix.android.lib.Utils.FileCache;
import de.cymetix.android.lib.Utils.Helper;
import de.cymetix.android.lib.Utils.Logger;
import de.cymetix.android.lib.Utils.Security;
import de.cymetix.android.lib.Utils.SingleMediaScanner;
import de.cymetix.libSqueezeController.InvalidCredentialsException;
import de.cymetix.libSqueezeController.Types.PlaylistItem;
import de.cymetix.libSqueezeController.Types.ServerItem;
import de.cymetix.libSqueezeController.Types.TrackItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

public class Utils {
    private static final String TAG = "Utils";
    /**
     * Request code passed to ActivityCompat.requestPermissions by checkDownloadPermissions; the
     * activity's permission callback receives this value with the grant result.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Asserts the caller runs on the UI thread. With Settings.debugMode on, a violation throws
     * IllegalStateException; otherwise it is only logged as an error and execution continues.
     */
    public static void checkOnMainThread() {
        Logger.verbose(TAG, "checkOnMainThread()");
        if (!isOnMainThread()) {
            if (Settings.debugMode) {
                throw new IllegalStateException("This method cannot be called outside Main Thread");
            }
            Logger.error(TAG, "checkOnMainThread() - Check failed");
        } else {
            Logger.debug(TAG, "checkOnMainThread() - Check succeeded");
        }
    }

    /**
     * Inverse of checkOnMainThread, with the same rule: it throws only in debug mode and just logs
     * otherwise. downloadTracks calls it because it does database and file work.
     */
    public static void checkNotOnMainThread() {
        Logger.verbose(TAG, "checkNotOnMainThread()");
        if (isOnMainThread()) {
            if (Settings.debugMode) {
                throw new IllegalStateException("This method must not be called on the main thread");
            }
            Logger.error(TAG, "checkNotOnMainThread() - Check failed");
        } else {
            Logger.debug(TAG, "checkNotOnMainThread() - Check succeeded");
        }
    }

    public static boolean isOnMainThread() {
        // The main thread is identified as the thread owned by the main Looper, so the result does
        // not depend on which Looper the current thread may have.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }



    /**
     * Both remote-config values are comma lists with optional spaces around each comma. The
     * controller is disabled only when the device name and the SDK level are both listed. For
     * example, with "alpha, beta" and "28,29", device beta on SDK 29 gets false, and the same
     * device on SDK 30 gets true.
     */
    public static boolean notificationControllerAvailable(FirebaseRemoteConfig firebaseRemoteConfig) {
        List<String> blockedDevices = Arrays.asList(firebaseRemoteConfig.getString("disable_notification_controller").split("\\s*,\\s*"));
        List<String> blockedVersions = Arrays.asList(firebaseRemoteConfig.getString("disable_notification_controller_android").split("\\s*,\\s*"));

        // The SDK level is turned into a string so it can be compared with the split list entries,
        // which are strings.
        if (blockedDevices.contains(Build.DEVICE) && blockedVersions.contains("" + Build.VERSION.SDK_INT)) {
            Logger.info(TAG, "notificationControllerAvailable() - Notification controller disabled for " + Build.DEVICE + " (SDK " + Build.VERSION.SDK_INT + ")");
            return false;
        }

        return true;

    }

    /**
     * The hash is a SHA-1 in Base64 over a fixed prefix plus the value. Only the first 12
     * characters are kept, with every "O" turned into "$". checkPromotion looks for this result
     * inside the "user_keys" remote string. Null comes back only when Helper.getHashBase64 yields
     * null.
     */
    public static String getSimpleHash(String value) {
        String result = Helper.getHashBase64("YOUR_LICENSE_PUBLIC_KEY" + value, "SHA-1");

        if (result != null) {
            return result.substring(0, 12).replace("O", "$");
        }

        return null;
    }

    /**
     * Same 12-character hash as getSimpleHash, but computed over Helper.getUniqueId for this
     * device. A null context gives null. checkPromotion searches for the result in the "app_keys"
     * remote string.
     */
    public static String getApplicationHash(Context context) {
        if (context != null) {
            String result = Helper.getHashBase64("YOUR_LICENSE_PUBLIC_KEY" + Helper.getUniqueId(context), "SHA-1");

            if (result != null) {
                return result.substring(0, 12).replace("O", "$");
            }
        }

        return null;
    }

    /**
     * Depth-first walk that attaches the listener only to Button and ImageButton leaves. Nested
     * ViewGroups are recursed into and never get the listener themselves, and any other view type
     * is left untouched. Children are visited from last to first.
     */
    public static void setOnClickListenerRecursive(final ViewGroup viewGroup, final View.OnClickListener listener) {
        Logger.verbose(TAG, "setOnClickListenerRecursive()");
        for (int i = viewGroup.getChildCount() - 1; i >= 0; --i) {
            final View child = viewGroup.getChildAt(i);

            if (child instanceof ViewGroup) {
                setOnClickListenerRecursive((ViewGroup) child, listener);
            } else if (child instanceof Button || child instanceof ImageButton) {
                if (Settings.debugMode) {
                    Logger.verbose(TAG, "setOnClickListenerRecursive() - View: " + child.getContentDescription() + " (" + child.getId() + "), listener: " + listener.getClass().getSimpleName());
                }
                child.setOnClickListener(listener);
            }
        }
    }

    /**
     * Converts a dp value to pixels with the density stored in Settings, which must already be
     * set. For example, 48 at density 2.0 gives 96.
     */
    public static float getDP(float dim) {
        return dim * Settings.screenDensity;
    }

    /**
     * Low-RAM devices get a quarter of the preset block size, using integer division; a preset of
     * 100 yields 25.
     */
    public static int getAsyncBlockSize() {
        if (Settings.lowRamDevice) {
            return Presets.asyncBlockSize / 4;
        }

        return Presets.asyncBlockSize;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static int getColor(Context context, int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(colorId, null);
        } else {
            return context.getResources().getColor(colorId);
        }
    }

    /**
     * Fills Settings from the default SharedPreferences and returns true when an existing cache
     * had to be invalidated. That happens when the server host or the CLI port differs from the
     * values held in memory.
     */
    public static boolean LoadPreferences(Activity caller) {
        Logger.verbose(TAG, "LoadPreferences()");
        boolean cacheInvalidated = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(caller);

        // The app id is created once and persisted, so later calls and restarts reuse the same
        // UUID.
        if (prefs.contains("app_id")) {
            Settings.appId = UUID.fromString(prefs.getString("app_id", null));
        } else {
            Settings.appId = UUID.randomUUID();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("app_id", Settings.appId.toString());
            edit.apply();
        }

        Settings.debugMode = prefs.getBoolean("debug_mode", false);

        // Get Squeezebox-Information
        String newHost = prefs.getString("squeezeserver_host", null);
        // Host values containing ":" are replaced by a fixed default address, since ports are kept
        // in their own preferences.
        if (newHost != null && newHost.contains(":")) {
            Logger.warn(TAG, "LoadPreferences() - Resetting invalid server address: " + newHost);
            newHost = "192.168.0.1";
        }

        // get some options that would require a reset of the current cache
        if (Settings.cache != null) {
            // This comparison must happen before Settings.serverAddress is overwritten below;
            // otherwise the old and new host would always match and a host change would never
            // invalidate the cache.
            if (!TextUtils.equals(newHost, Settings.serverAddress)) {
                Settings.cache.invalidate();
                cacheInvalidated = true;
            }
        }

        // save host name after cache invalidation is done!
        Settings.serverAddress = newHost;

        // Parser.parseInteger falls back to the second argument when the stored string is not a
        // number, so a broken preference yields 9000 or 9090.
        Settings.serverHttpPort = Parser.parseInteger(prefs.getString("squeezeserver_http_port", "9000"), 9000);
        int newPort = Parser.parseInteger(prefs.getString("squeezeserver_cli_port", "9090"), 9090);

        // A CLI port change also invalidates an existing cache, exactly like a host change.
        if (Settings.cache != null && newPort != Settings.serverCliPort) {
            Settings.cache.invalidate();
            cacheInvalidated = true;
        }
        Settings.serverCliPort = newPort;
        Settings.serverCliPortTested = prefs.getBoolean("squeezeserver_cli_port_tested", false);

        // Get Squeezebox Logon-Information
        if (TextUtils.isEmpty(Settings.serverUsername)) {
            String encodedUsername = prefs.getString("username", "");
            if (!TextUtils.isEmpty(encodedUsername)) {
                try {
                    byte[] userNameBytes = Security.decryptBase64(encodedUsername, Helper.getUniqueId(caller), "AES/ECB/PKCS5Padding");
                    if (userNameBytes != null) {
                        Settings.serverUsername = new String(userNameBytes, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    Logger.error(TAG, "LoadPreferences() - UnsupportedEncodingException: " + e.toString());
                }
            }
        }

        if (TextUtils.isEmpty(Settings.serverPassword)) {
            String encodedPassword = prefs.getString("password", "");
            if (!TextUtils.isEmpty(encodedPassword)) {
                try {
                    byte[] passwordBytes = Security.decryptBase64(encodedPassword, Helper.getUniqueId(caller), "AES/ECB/PKCS5Padding");
                    if (passwordBytes != null) {
                        Settings.serverPassword = new String(passwordBytes, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    Logger.error(TAG, "LoadPreferences() - UnsupportedEncodingException: " + e.toString());
                }
            }
        }


        // Application settings
        Settings.quickAccess = prefs.getBoolean("enableQuickAccess", true);
        Settings.hideStatusBar = prefs.getBoolean("hideStatusBar", false);
        Settings.hideNavigationBar = prefs.getBoolean("hideNavigationBar", true);
        Settings.ignoreWireless = prefs.getBoolean("ignore_wireless_state", false);

        Settings.currentPlayerId = prefs.getString("currentPlayerId", "");
        if (Settings.debugMode) {
            Logger.verbose(TAG, "LoadPreferences() - Current player ID: " + Settings.currentPlayerId);
        }
        Settings.useInternalCache = prefs.getBoolean("useInternalCache", true);
        Settings.useDatabaseCache = prefs.getBoolean("useLocalDatabaseCache", true);
        Settings.disconnectPlayers = prefs.getBoolean("disconnectPlayers", false);

        Settings.captureVolumeButtons = prefs.getBoolean("captureVolumeButtons", true);


        String volumeControlSelection = prefs.getString("volumeControlSelection", "");
        // With no stored selection, the default follows captureVolumeButtons: HARDWARE when
        // buttons are captured and SOFTWARE otherwise.
        if (TextUtils.isEmpty(volumeControlSelection)) {
            final Settings.VolumeControlSelection selection = Settings.captureVolumeButtons ? Settings.VolumeControlSelection.HARDWARE : Settings.VolumeControlSelection.SOFTWARE;
            volumeControlSelection = selection.toString();

            Logger.info(TAG, "LoadPreferences() - Presetting volume control to: " + volumeControlSelection);
        }

        // An unknown stored name falls back to HARDWARE and is reported through
        // Helper.trackWarning, so a bad value never aborts loading.
        try {
            Settings.volumeControlSelection = Settings.VolumeControlSelection.valueOf(volumeControlSelection);
        } catch (IllegalArgumentException ex) {
            Helper.trackWarning(caller, TAG, "LoadPreferences() - Cannot translate volumeControl value " + volumeControlSelection, ex);
            Settings.volumeControlSelection = Settings.VolumeControlSelection.HARDWARE;
        }

        Settings.volumeButtonStepSize = Parser.parseInteger(prefs.getString("volumeButtonStepSize", "10"), 10);


        Settings.showRemainingPlaytime = prefs.getBoolean("showRemainingPlaytime", true);

        Settings.showTrackLength = prefs.getBoolean("showTrackLength", true);

        Settings.showShortMediaDirNames = prefs.getBoolean("showShortMediaDirNames", true);

        Settings.reverseAlbumOverviewSorting = prefs.getBoolean("sortAlbumsDescending", true);

        Settings.showArtistTitle = prefs.getBoolean("showArtistTitle", true);

        // The sort direction is mirrored into Presets as well, so code reading
        // Presets.albumYearSortDesc follows this preference.
        Presets.albumYearSortDesc = Settings.reverseAlbumOverviewSorting;

        Settings.selectSingleAlbum = prefs.getBoolean("selectSingleAlbum", false);

        // Library settings
        Settings.showAllAlbums = prefs.getBoolean("showAllAlbums", true);

        Settings.showAllArtists = prefs.getBoolean("showAllArtistsNew", false);

        Settings.showAllTracksForCompilations = prefs.getBoolean("showAllTracksForCompilations", true);

        // Turning compilation tracks off forces filtering by artist on. Turning it on leaves
        // filterCompilationsByArtist at whatever value it already had.
        if (!Settings.showAllTracksForCompilations) {
            Settings.filterCompilationsByArtist = true;
        }

        Settings.showTitleForArtworkAlbums = prefs.getBoolean("showTitleForArtworkAlbums", false);


        // The genre filter is stored comma-separated and URL-encoded by SavePreferences;
        // splitString decodes it and drops empty entries.
        Settings.genreFilter = splitString(prefs.getString("genreFilterNames", ""), ",");
        Settings.showCoverArtWithPlayer = prefs.getBoolean("showCoverArtWithPlayer", true);

        // choose alternative player control layout
        Settings.showAlternativePlayerControls = prefs.getBoolean("showAlternativePlayerControls", false);

        Settings.showConfirmQuitDialog = prefs.getBoolean("showConfirmQuitDialog", false);

        Settings.hideRedundantMenuItems = prefs.getBoolean("hideRedundantMenuItems", false);

        Settings.watchPlayerPower = prefs.getBoolean("watchPlayerPower", true);

        Settings.showHiddenPlugins = prefs.getBoolean("supportHiddenPlugins", true);

        // apply volume changes to group
        Settings.playerGroupVolume = prefs.getBoolean("applyVolumeToGroup", false);

        Settings.hideSearchMenuItem = prefs.getBoolean("hideSearchMenuItem", false);
        Settings.hideFilterMenuItem = prefs.getBoolean("hideFilterMenuItem", false);
        Settings.hidePlayerMenuItem = prefs.getBoolean("hidePlayerMenuItem", false);
        // These four enum reads, and the artist display read below, call valueOf without a
        // fallback, so the stored strings must exactly match constant names.
        Settings.trackShortClickAction = Settings.TrackClickAction.valueOf(prefs.getString("trackShortClickAction", "MENU"));
        Settings.trackLongClickAction = Settings.TrackClickAction.valueOf(prefs.getString("trackLongClickAction", "APPEND"));
        Settings.playlistShortClickAction = Settings.PlaylistClickAction.valueOf(prefs.getString("playlistShortClickAction", "SET_MARKER"));
        Settings.playlistLongClickAction = Settings.PlaylistClickAction.valueOf(prefs.getString("playlistLongClickAction", "MENU"));

        Settings.artistDisplaySelection = Settings.ArtistDisplaySelection.valueOf(prefs.getString("artistDisplaySelection", "ALBUM_ARTIST"));
        Settings.clearFilterOnBack = prefs.getBoolean("clearFilterOnBack", false);

        Settings.scrollBarPosition = prefs.getString("scrollBarPosition", "RIGHT");

        Settings.googleAccount = prefs.getString("googleAccount", null);

        // The control notification is only allowed from Lollipop on; older devices always get
        // false, whatever the preference says.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Settings.enableControlNotification = prefs.getBoolean("enableControlNotification", true);
        } else {
            Settings.enableControlNotification = false;
        }

        // checkPromotion can set both fullVersion and promoCodeApplication. When a promotion
        // applies, the purchase receipt below is not consulted at all.
        checkPromotion(caller.getApplicationContext());

        if (!Settings.promoCodeApplication) {
            // check if full version is active using receipt
            String receiptName = "full_version";
            // The receipt lives under the key "PURCHASED full_version". It unlocks the full
            // version only when it equals the value Helper.getCipher derives from the receipt
            // name.
            String receipt = prefs.getString("PURCHASED " + receiptName, "");

            if (TextUtils.isEmpty(receipt)) {
                Settings.fullVersion = false;
            } else {
                Settings.fullVersion = receipt.equals(Helper.getCipher(receiptName, "YOUR_LICENSE_PUBLIC_KEY"));

                if (Settings.fullVersion) {
                    Logger.info(TAG, "LoadPreferences() - Full version active");
                }
            }
        } else {
            Logger.info(TAG, "LoadPreferences() - Promotion code active");
        }


        Settings.sendUsageStatistics = prefs.getBoolean("sendUsageStatistics", false);
        // Records whether the user has ever made a choice, as distinct from the false default of
        // the getBoolean call above.
        Settings.sendUsageStatisticsDefined = prefs.contains("sendUsageStatistics");

        Settings.inventoryValidatedTimestamp = prefs.getLong("inventoryValidatedTimestamp", 0);


        // Download path, the public music folder is used if none is set
        Settings.musicDownloadPath = prefs.getString("music_download_path", null);
        // Each source format maps to a target extension, and every format defaults to MP3;
        // getDownloadType chooses among these by the server's file type.
        Settings.mp3DownloadFileExtension = Settings.MusicDownloadFileExtensions.valueOf(prefs.getString("mp3_download_type", "MP3"));
        Settings.aacDownloadFileExtension = Settings.MusicDownloadFileExtensions.valueOf(prefs.getString("aac_download_type", "MP3"));
        Settings.mp4DownloadFileExtension = Settings.MusicDownloadFileExtensions.valueOf(prefs.getString("mp4_download_type", "MP3"));
        Settings.oggDownloadFileExtension = Settings.MusicDownloadFileExtensions.valueOf(prefs.getString("ogg_download_type", "MP3"));
        Settings.flacDownloadFileExtension = Settings.MusicDownloadFileExtensions.valueOf(prefs.getString("flac_download_type", "MP3"));
        Settings.otherDownloadFileExtension = Settings.MusicDownloadFileExtensions.valueOf(prefs.getString("others_download_type", "MP3"));

        String musicDownloadSettings = prefs.getString("music_download_settings", "DEFAULT");

        try {
            // An unreadable value falls back to DEFAULT, which getDownloadSetting turns into no
            // quality or bitrate parameter.
            Settings.musicDownloadSettings = Settings.MusicDownloadSettings.valueOf(musicDownloadSettings);
        } catch (IllegalArgumentException ex) {
            Helper.trackWarning(caller.getApplicationContext(), TAG, "Music download format cannot be read: " + musicDownloadSettings, ex);
            Settings.musicDownloadSettings = Settings.MusicDownloadSettings.DEFAULT;
        }


        String defaultTabName = prefs.getString("default_tab_selection", "LIBRARY");
        try {
            Settings.defaultTab = Settings.DefaultTab.valueOf(defaultTabName);
        } catch (IllegalArgumentException ex) {
            Helper.trackWarning(caller.getApplicationContext(), TAG, "Default tab cannot be read: " + defaultTabName, ex);
            Settings.defaultTab = Settings.DefaultTab.LIBRARY;
        }

        Settings.showTabRadio = prefs.getBoolean("showTabRadio", true);
        Settings.showTabPlugins = prefs.getBoolean("showTabPlugins", true);
        Settings.showTabPodcasts = prefs.getBoolean("showTabPodcasts", true);
        Settings.showTabFavorites = prefs.getBoolean("showTabFavorites", true);
        Settings.showTabFiles = prefs.getBoolean("showTabFiles", true);

        // SavePreferences stores the density in effect at save time. When it differs from the
        // current Settings.screenDensity, the file cache is cleared so images of the old size are
        // not reused.
        float newScreenDensity = prefs.getFloat("screenDensity", 1);
        boolean clearCache = Settings.screenDensity != newScreenDensity;

        Logger.setLogLevel(ILogger.LEVEL.DEBUG);

        if (clearCache) {
            Logger.info(TAG, String.format(Locale.ENGLISH, "LoadPreferences() - Screen density changed from %2.3f to %2.3f, clearing caches", newScreenDensity, Settings.screenDensity));
            //noinspection ResultOfMethodCallIgnored
            FileCache.getInstance(caller).clear();
        }

        // After an invalidation the clipboard and filter preset are dropped, since they belong to
        // the previous server. Otherwise an already invalid cache is only logged here and rebuilt
        // elsewhere.
        if (cacheInvalidated) {
            Settings.clipboard = null;
            Settings.filterPreset = null;
        } else if (Settings.cache != null && !Settings.cache.isValid()) {
            Logger.info(TAG, "LoadPreferences() - Settings were modified, cache must be rebuilt");
        }

        return cacheInvalidated;
    }

    /**
     * Writes back only the values the app changes at runtime: screen density, volume control
     * choice, server host, the CLI-port-tested flag, current player and genre filter. All other
     * settings are owned by the preferences screen.
     */
    public static void SavePreferences(Activity caller) {
        Logger.verbose(TAG, "SavePreferences()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(caller);
        SharedPreferences.Editor edit = prefs.edit();

        if (Settings.debugMode) {
            Logger.verbose(TAG, String.format(Locale.ENGLISH, "SavePreferences() - Current screen density: %2.3f", Settings.screenDensity));
        }

        edit.putFloat("screenDensity", Settings.screenDensity);

        final Settings.VolumeControlSelection volumeControlSelection = Settings.volumeControlSelection;
        // A null selection is stored as an empty string, which LoadPreferences treats as unset and
        // re-derives from captureVolumeButtons.
        edit.putString("volumeControlSelection", volumeControlSelection != null ? volumeControlSelection.toString() : "");

        if (Settings.debugMode) {
            Logger.verbose(TAG, "SavePreferences() - Current library: " + Settings.serverAddress);
        }

        // A null address is passed through to putString, which SharedPreferences treats like
        // removing the key.
        edit.putString("squeezeserver_host", Settings.serverAddress);
        edit.putBoolean("squeezeserver_cli_port_tested", Settings.serverCliPortTested);

        // The player id is only written when a controller exists and has a current player;
        // otherwise the previously stored id is kept.
        BaseTypes.BaseItem<String> item = (Settings.sbcontroller != null) ? Settings.sbcontroller.getCurrentPlayer() : null;

        if (item != null) {
            if (Settings.debugMode) {
                Logger.verbose(TAG, "SavePreferences() - Current player ID: " + item.id);
            }
            edit.putString("currentPlayerId", item.id);
        }


        // The filter is saved only while a controller exists. joinStrings URL-encodes each genre
        // and appends "," after each one, so {"Rock"} becomes "Rock,", and the HashSet decides the
        // order.
        if (Settings.genreFilter != null) {
            if (Settings.sbcontroller != null) {
                edit.putString("genreFilterNames", joinStrings(Settings.genreFilter, ","));
            }
        }

        edit.apply();
    }

    public static void ShowGlobalPreferences(Activity caller) {
        Logger.verbose(TAG, "ShowGlobalPreferences()");

        // Saving first makes the preferences screen and the next LoadPreferences see the current
        // runtime values.
        SavePreferences(caller);

        Intent i = new Intent(caller, GlobalPreferences.class);
        // Tells the preferences activity whether it was opened from Main. fadeIn then finishes the
        // calling activity.
        i.putExtra("CalledDuringInit", caller instanceof Main);

        caller.startActivity(i);
        Utils.fadeIn(caller);
    }

    /**
     * Always logs under the given tag; the short toast appears only when a context is supplied.
     */
    public static void Warning(Context context, String message, String tag) {
        Logger.warn(tag, message);

        if (context != null) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @SuppressLint("InflateParams")
    public static AlertDialog askForCredentials(final Activity activity) {
        Logger.verbose(TAG, "askForCredentials()");
        AlertDialog.Builder alert = Helper.getAlertDialogBuilder(new ContextThemeWrapper(activity, R.style.AppTheme), activity.getResources().getString(R.string.server_logon), null, 0);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View subView = inflater.inflate(R.layout.dialog_logon, null);

        final EditText txtUser = subView.findViewById(R.id.txtUser);
        final EditText txtPassword = subView.findViewById(R.id.txtPassword);

        // With a username already known, it is prefilled and focus moves to the password field.
        if (!TextUtils.isEmpty(Settings.serverUsername)) {
            txtUser.setText(Settings.serverUsername);
            txtPassword.requestFocus();
        }

        final CheckBox chkRememberPassword = subView.findViewById(R.id.chkRememberPassword);

        alert.setPositiveButton(R.string.action_connect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                Settings.serverUsername = txtUser.getText().toString().trim();
                Settings.serverPassword = txtPassword.getText().toString().trim();
                // Builds the HTTP Basic authorization value as Base64 of "user:password" without
                // line breaks. An empty username clears the authorization to null instead.
                Settings.serverAuthorization = TextUtils.isEmpty(Settings.serverUsername) ? null : new String(Base64.encode(String.format(Locale.ENGLISH, "%s:%s", Settings.serverUsername, Settings.serverPassword).getBytes(), Base64.NO_WRAP));

                if (Settings.debugMode) {
                    Logger.verbose(TAG, String.format(Locale.ENGLISH, "askForCredentials() - Result: User=%s, password=***", Settings.serverUsername));
                }
                // Settings.sbcontroller must be non-null here; the new credentials go to it before
                // Main is started again.
                Settings.sbcontroller.setCredentials(Settings.serverUsername, Settings.serverPassword);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor edit = prefs.edit();
                // The username is always persisted, encrypted with the device unique id. The
                // password is only persisted when "remember" is checked; otherwise its key is
                // removed by writing null.
                edit.putString("username", Security.encryptBase64(Settings.serverUsername.getBytes(), Helper.getUniqueId(activity), "AES/ECB/PKCS5Padding"));
                if (chkRememberPassword.isChecked()) {
                    edit.putString("password", Security.encryptBase64(Settings.serverPassword.getBytes(), Helper.getUniqueId(activity), "AES/ECB/PKCS5Padding"));
                } else {
                    edit.putString("password", null);
                }
                edit.apply();

                // Main is started fresh to reconnect with the new credentials, and fadeIn finishes
                // the current activity.
                Intent i = new Intent(activity, Main.class);
                activity.startActivity(i);
                Utils.fadeIn(activity);

            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Logger.info(TAG, "onInvalidCredentials() - Dialog cancelled, closing application");
                // Cancel finishes the hosting activity rather than just closing the dialog.
                activity.finish();
            }
        });
        alert.setNeutralButton(R.string.action_select_library, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.info(TAG, "onInvalidCredentials() - Select library");
                Intent i = new Intent(activity, SelectLibrary.class);
                activity.startActivity(i);
                Utils.fadeOut(activity);
            }
        });

        alert.setCancelable(false);

        AlertDialog dialog = alert.create();
        // The view is attached after create() with zero spacing on every side, so the layout fills
        // the dialog body.
        dialog.setView(subView, 0, 0, 0, 0);
        dialog.show();

        return dialog;
    }

    /**
     * Returns early when a purchased full version is active outside debug mode. Otherwise it
     * clears the promo flag and checks two remote keys: the device hash in "app_keys", then the
     * hash of the lower-cased account name in "user_keys". The first match sets fullVersion and
     * promoCodeApplication.
     */
    public static void checkPromotion(Context context) {
        if (Settings.fullVersion && !Settings.promoCodeApplication && !Settings.debugMode) {
            return;
        }

        Logger.debug(TAG, "checkPromotion() - Checking promotion status");
        Settings.promoCodeApplication = false;

        try {
            // contains is a substring test over the whole remote string, so the 12-character hash
            // may sit anywhere in a list of keys.
            if (FirebaseRemoteConfig.getInstance().getString("app_keys").contains(getApplicationHash(context))) {
                Logger.info(TAG, "checkPromotion() - Promo code found for application");
                Settings.fullVersion = true;
                Settings.promoCodeApplication = true;
                return;
            }

            if (!TextUtils.isEmpty(Settings.googleAccount)) {
                String userKeys = FirebaseRemoteConfig.getInstance().getString("user_keys");
                if (Settings.debugMode) {
                    Logger.debug(TAG, "checkPromotion() - Valid user promotion keys: " + userKeys);
                }

                // The account name is lower-cased with the default locale before hashing, so its
                // case does not change the hash.
                if (userKeys.contains(getSimpleHash(Settings.googleAccount.toLowerCase(Locale.getDefault())))) {
                    Logger.info(TAG, "checkPromotion() - Promotion code found for user " + Settings.googleAccount);
                    Settings.fullVersion = true;
                    Settings.promoCodeApplication = true;
                    return;
                }
            }
        } catch (IllegalStateException ex) {
            Helper.trackWarning(context, TAG, "checkPromotion() - Google Tag Manager not available", ex);
        }

        Logger.debug(TAG, "checkPromotion() - No applicable promo code found");
    }


    /**
     * Tears a socket down in fixed steps and blocks the caller throughout. It waits 100 ms; on
     * KitKat and later it sets a one-second linger and waits 1001 ms; then it drops keep-alive,
     * shuts output and input, closes, and waits 100 ms. Each step's failure is only logged so the
     * later steps still run.
     */
    public static void closeSocket(Socket connection) {
        Logger.verbose(TAG, "closeSocket()");
        // Already-closed sockets return at once, without any of the waits below.
        if (connection.isClosed()) {
            return;
        }

        Logger.info(TAG, "closeSocket() - Closing " + connection);

        // give time for socket preparation
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                connection.setSoLinger(true, 1);

                // give time for socket closing
                Thread.sleep(1001);
            } catch (SocketException ex) {
                Logger.verbose(TAG, "closeSocket() - socket.setSoLinger() failed: " + ex.getMessage());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            if (connection.getKeepAlive()) {
                connection.setKeepAlive(false);
            }
        } catch (SocketException ex) {
            Logger.verbose(TAG, "closeSocket() - socket.setKeepAlive() failed: " + ex.getMessage());
        }

        try {
            connection.shutdownOutput();
        } catch (IOException ex) {
            Logger.verbose(TAG, "closeSocket() - socket.shutdownOutput() failed: " + ex.getMessage());
        }
        try {
            connection.shutdownInput();
        } catch (IOException ex) {
            Logger.verbose(TAG, "closeSocket() - socket.shutdownInput() failed: " + ex.getMessage());
        }

        try {
            connection.close();
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The final check logs a socket that still reports open after close.
        if (!connection.isClosed()) {
            Logger.error(TAG, "closeSocket() - Socket could not be closed");
        }
    }

    /**
     * Opens a raw TCP connection, sends one request line and checks the first reply chunk. An
     * empty host or port 0 returns false without connecting. UnknownHostException and other
     * IOExceptions also return false, while ConnectException and SocketTimeoutException are logged
     * and rethrown. The socket is always passed to closeSocket, which adds its delays.
     */
    public static boolean IsHostAccessible(Context context, String host, int port, String request, String expectedResponse) throws InvalidCredentialsException, ConnectException, SocketTimeoutException {
        boolean result = false;

        if (!TextUtils.isEmpty(host) && port != 0) {
            Socket connection = null;
            byte[] inputBuffer;

            try {
                Logger.info(TAG, String.format(Locale.ENGLISH, "IsHostAccessible() - Trying %s:%d...", host, port));
                connection = new Socket();
                // Both the connect timeout and the read timeout are 2000 ms, so an unresponsive
                // server fails with SocketTimeoutException after about two seconds.
                connection.setSoTimeout(2000);
                connection.connect(new InetSocketAddress(host, port), 2000);

                Logger.verbose(TAG, "IsHostAccessible() - Sending default request");
                PrintWriter out = new PrintWriter(connection.getOutputStream(), true);
                out.println(request);

                Logger.verbose(TAG, "IsHostAccessible() - Reading response");
                inputBuffer = new byte[1024];
                InputStream in = connection.getInputStream();
                // A single read of up to 1024 bytes is taken. The match only looks at the start of
                // that buffer, so the expected response must arrive in the first chunk.
                int length = in.read(inputBuffer, 0, inputBuffer.length);
                result = length > 0 && (new String(inputBuffer)).startsWith(expectedResponse);

                // A read of -1 means the peer closed the stream without answering; this is
                // reported as InvalidCredentialsException instead of a plain false.
                if (length < 0) {
                    throw new InvalidCredentialsException("Server denied login");
                }

                Logger.info(TAG, "IsHostAccessible() - Response validation successful: " + result);
            } catch (UnknownHostException ex) {
                Helper.trackWarning(context, TAG, "IsHostAccessible() - UnknownHostException", ex);
                result = false;
            } catch (ConnectException ex) {
                final String searchText = "isConnected failed";
                String message = ex.toString();
                int pos = message.lastIndexOf(searchText);
                // When the message contains "isConnected failed" after its first character, only
                // the text from that point on is logged; otherwise the full exception is tracked.
                if (pos > 0) {
                    Helper.trackWarning(context, TAG, "IsHostAccessible() - ConnectException: " + message.substring(pos));
                } else {
                    Helper.trackWarning(context, TAG, "IsHostAccessible() - ConnectException", ex);
                }
                throw ex;
            } catch (SocketTimeoutException ex) {
                Helper.trackWarning(context, TAG, "IsHostAccessible() - SocketTimeoutException", ex);
                throw ex;
            } catch (IOException ex) {
                Helper.trackWarning(context, TAG, "IsHostAccessible() - IOException", ex);
                result = false;
            } finally {
                if (connection != null) {
                    closeSocket(connection);
                }
            }
        }

        return result;
    }

    /**
     * Shorthand that finishes the activity.
     */
    public static void fadeIn(Activity activity) {
        fadeIn(activity, true);
    }

    public static void fadeOut(Activity activity) {
        fadeOut(activity, true);
    }

    /**
     * Only finishes the activity when finishActivity is true; no transition is applied here.
     * fadeOut below behaves the same way.
     */
    public static void fadeIn(Activity activity, boolean finishActivity) {
        if (Logger.isDebug()) {
            Logger.verbose(TAG, "fadeIn() - Finish activity: " + finishActivity);
        }
        if (finishActivity) {
            activity.finish();
        }
    }

    public static void fadeOut(Activity activity, boolean finishActivity) {
        if (Logger.isDebug()) {
            Logger.verbose(TAG, "fadeOut() - Finish activity: " + finishActivity);
        }
        if (finishActivity) {
            activity.finish();
        }
    }

    /**
     * Returns the first active notification whose id equals searchId, or null when none matches or
     * the NotificationManager is unavailable.
     */
    public static Notification getActiveNotification(Context context, int searchId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null)
            return null;

        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

        for (StatusBarNotification sbn : activeNotifications)
            if (sbn.getId() == searchId)
                return sbn.getNotification();

        return null;
    }

    /**
     * Measures up to the first ten adapter rows with an unspecified size, reusing one view as the
     * convert view, and returns the largest measured width. An empty adapter starts the loop at -1
     * and yields 0. With three items, positions 2, 1 and 0 are measured.
     */
    public static int getWidestWidth(Context context, Adapter adapter) {
        int width = 0;
        FrameLayout fakeView = new FrameLayout(context);
        View tmpView = null;

        // measure at most the first ten items, starting with the last of them
        for (int position = Math.min(adapter.getCount() - 1, 9); position >= 0; position--) {
            tmpView = adapter.getView(position, tmpView, fakeView);
            tmpView.measure(0, 0);
            width = Math.max(width, tmpView.getMeasuredWidth());
        }

        if (Settings.debugMode) {
            Logger.debug(TAG, "getWidestWidth() - Calculated width: " + width);
        }

        return width;
    }

    /**
     * Scrolls a ListView so that pos becomes visible. Negative positions are ignored, as are
     * positions at or beyond the item count when the posted runnable runs.
     */
    @Deprecated
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void ensureListViewItemVisible(final ListView listView, final int pos) {
        if (pos < 0) {
            return;
        }

        if (Settings.debugMode) {
            Logger.verbose(TAG, String.format(Locale.ENGLISH, "ensureListViewItemVisible() - Show item %d", pos));
        }

        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = listView.getLastVisiblePosition();
        final int listViewHeight = listView.getHeight();
        // Row height is estimated as list height divided by the visible span. For example, a 960
        // px list showing positions 10 to 18 gives 960 / 8 = 120 px. With no span, 48 dp is used.
        final int visibleItemCount = lastListItemPosition - firstListItemPosition;

        final int listItemHeight;
        if (visibleItemCount > 0) {
            listItemHeight = listViewHeight / visibleItemCount;
        } else {
            listItemHeight = (int) (48.0F * Settings.screenDensity);
        }

        // pos counts as out of view when it is above the first visible row or at or below the last
        // one; the last, possibly partial row is included.
        if (pos < firstListItemPosition || pos >= lastListItemPosition) {
            final int difference;
            if (pos < firstListItemPosition) {
                difference = firstListItemPosition - pos;
            } else {
                difference = pos - lastListItemPosition;
            }

            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (pos >= listView.getCount()) {
                        return;
                    }

                    // Up to ten rows away the list scrolls smoothly. Further away it jumps and
                    // centres the row: with the numbers above, the top offset is (960 - 120) / 2 =
                    // 420 px.
                    if (difference <= 10) {
                        listView.smoothScrollToPosition(pos);
                    } else {
                        listView.setSelectionFromTop(pos, (listViewHeight - listItemHeight) / 2);
                    }
                }
            });
        }
    }

    /**
     * Reads an asset as text with the default charset. Lines are joined with no separator, unlike
     * readTextStream, which keeps a '\n' after each line. Null is returned on IOException, and the
     * stream is closed in every case.
     */
    public static String readAssetFile(Context context, String filename) {
        StringBuilder input = new StringBuilder();
        String output;
        BufferedReader reader;
        InputStream is = null;

        try {
            is = context.getAssets().open(filename);
            reader = new BufferedReader(new InputStreamReader(is));

            String str;
            while ((str = reader.readLine()) != null) {
                input.append(str);
            }

            output = input.toString();
        } catch (IOException e) {
            Logger.warn(TAG, "readAssetFile() - IOException: " + e.toString());
            output = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore exception during close
                }
            }
        }

        return output;
    }

    /**
     * Sends only the first element of command through the controller's pooled command channel,
     * with 8000 as the timeout argument. Success, error and delay measurements are forwarded to
     * the given listener.
     */
    public static void sendSqueezeCommand(String command, ResultListener<String> resultListener) {
        WeakAsyncTask<String, String, ResultListener<String>> task = new WeakAsyncTask<String, String, ResultListener<String>>(resultListener) {
            private static final String TAG = "Utils.sendSqueezeCommand";

            @Override
            protected String getResult(ResultListener<String> caller, String... command) throws Exception {
                return Settings.sbcontroller.sendPoolCommand(command[0], 8000);
            }

            @Override
            protected void onSuccess(ResultListener<String> caller, String response) {
                caller.onSuccess(response);
            }

            @Override
            protected void onError(ResultListener<String> caller, Exception ex) {
                caller.onError(ex);
            }

            @Override
            protected void onMeasureDelay(ResultListener<String> caller, long elapsed) {
                if (Settings.debugMode) {
                    Logger.verbose(TAG, "onMeasureDelay() - Delay: " + elapsed);
                }
                caller.onMeasureDelay(elapsed);
            }
        };
        task.execute(command);
    }

    /**
     * Returns false after a toast when storage permission is missing; checkDownloadPermissions has
     * then already asked the user, so the caller must try again later. true only means the
     * background task was started. A success toast appears only when at least one track was handed
     * to the downloader.
     */
    public static boolean downloadTracksAsync(final Activity activity, final List<TrackItem> tracks) {
        Logger.verbose(TAG, "downloadTracksAsync()");

        if (!checkDownloadPermissions(activity)) {
            Helper.trackWarning(activity, TAG, "downloadTracksAsync() - Missing storage permissions");

            Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.msg_storage_permissions_required, Toast.LENGTH_LONG);
            toast.show();

            return false;
        }


        WeakAsyncTask<List<TrackItem>, Integer, Activity> task = new WeakAsyncTask<List<TrackItem>, Integer, Activity>(activity) {
            @Override
            protected Integer getResult(Activity activity, List<TrackItem>... params) {
                // Guards the varargs form of execute: a call without a list fails the task with
                // InvalidParameterException, which reaches onError.
                if (params == null || params.length == 0) {
                    throw new InvalidParameterException("No track list provided");
                }

                List<TrackItem> trackList = params[0];

                return downloadTracks(activity, trackList);
            }

            @Override
            protected void onSuccess(Activity activity, Integer tracks) {
                if (tracks > 0) {
                    Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.msg_playlist_download_started, tracks), Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            @Override
            protected void onError(Activity activity, Exception ex) {
                Toast toast = Toast.makeText(activity, "Download cannot be started: " + ex.getMessage(), Toast.LENGTH_LONG);
                toast.show();
            }
        };

        task.setContext(activity).execute(tracks);

        return true;
    }

    /**
     * Runs on a worker thread and requires Settings.cache to be non-null. It first times out stale
     * rows, then skips remote tracks and tracks with a running download created in the last hour.
     * The count returned covers tracks handed to a download path, including those still waiting
     * for artwork.
     */
    public static int downloadTracks(Activity activity, List<TrackItem> tracks) {
        Logger.verbose(TAG, "downloadTracks()");

        if (tracks == null) {
            throw new InvalidParameterException("Track list must be provided");
        }

        if (Settings.debugMode) {
            Logger.debug(TAG, "downloadTracks() - Download requested for " + tracks.size() + " tracks");
        }

        Utils.checkNotOnMainThread();
        Context context = activity.getApplicationContext();
        // Stale running rows are marked as timed out first, so the duplicate check below sees only
        // recent 'R' rows.
        Utils.timeoutOldDownloads(context);

        File destination = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (Settings.debugMode) {
            Logger.debug(TAG, "downloadTracks() - Downloading files to " + destination);
        }

        SQLiteDatabase localDb = Utils.getCacheDatabase(context, true, Settings.cache.getServer());
        int started = 0;

        for (TrackItem track : tracks) {
            if (track.remote) {
                Logger.info(TAG, "downloadTracks() - Skipping remote track download");
                continue;
            }

            try {
                // 3600000 ms is one hour. A track with a row in status 'R' created within that
                // hour is treated as already downloading and skipped.
                Long existingDownloadId = DatabaseHelper.getSingleLong(localDb,
                        "SELECT id FROM downloads WHERE track_id = ? AND status = 'R' AND created_on > ?",
                        new String[]{track.id.toString(), String.valueOf(System.currentTimeMillis() - 3600000L)});

                if (existingDownloadId != null) {
                    Logger.info(TAG, "downloadTracks() - Skipping track, download is already running: " + track.title);
                    continue;
                }
            } catch (IllegalArgumentException ex) {
                Logger.info(TAG, "downloadTracks() - Skipping track, download info cannot be found: " + ex.getCause());
                continue;
            }

            started++;
            // Tracks without artworkTrackId are downloaded directly. The others first get an album
            // folder and, if needed, a cover image.
            if (TextUtils.isEmpty(track.artworkTrackId)) {
                Utils.downloadTrack(context, track, localDb);
            } else {
                // download artwork
                String artists = (track.albumArtists != null) ? track.albumArtists : track.artists;
                final File artwork;

                File logical = Utils.getLogicalPath(context, artists, track.albumName);
                if (!logical.exists()) {
                    logical.mkdirs();
                }

                if (logical.isDirectory()) {
                    artwork = new File(logical, "albumart.jpg");
                    SqueezeApplication squeezeApplication = (SqueezeApplication) context;
                    // The application keeps a set of cover files already fetched in this process.
                    // A hit skips the image request, so several tracks of one album trigger only
                    // one artwork download.
                    if (squeezeApplication.getDownloadedCoverArt().contains(artwork)) {
                        Utils.downloadTrack(context, track, localDb);
                    } else if (!artwork.exists() || artwork.lastModified() <= System.currentTimeMillis() - 3600000L) {
                        squeezeApplication.addDownloadedCoverArt(artwork);

                        // The image is requested at the smaller screen side, capped at 180 dp, so
                        // a 1080 x 1920 screen at density 3.0 asks for min(1080, 540) = 540 px.
                        ImageDownloader.downloadImage(track.getImageUrl(Settings.serverAddress, Settings.serverHttpPort), Math.min(Math.min(Settings.screenHeight, Settings.screenWidth), (int) (180 * Settings.screenDensity)), new ImageDownloader.OnCompleteListener() {
                            @Override
                            public void onComplete(Bitmap image) {
                                try {
                                    Logger.verbose(TAG, "ImageDownloader.onComplete() - Saving artwork to: " + artwork.getAbsolutePath());
                                    // The bitmap is saved as JPEG at quality 75 and handed to the
                                    // media scanner so gallery and music apps can find it.
                                    try (FileOutputStream out = new FileOutputStream(artwork)) {
                                        image.compress(Bitmap.CompressFormat.JPEG, 75, out);
                                        out.flush();
                                    }

                                    SingleMediaScanner.scanFile(context, artwork);
                                } catch (Exception e) {
                                    Logger.warn(TAG, "ImageDownloader.onComplete() - Cannot retrieve artwork: " + e.toString());
                                    e.printStackTrace();
                                }

                                // The track download starts after the artwork attempt whether the
                                // image was saved or not.
                                Utils.downloadTrack(context, track, localDb);
                            }
                        }, null);
                    } else {
                        Utils.downloadTrack(context, track, localDb);
                    }
                }

            }
        }

        return started;
    }

    /**
     * Queues one track with DownloadManager and records it. Returns false for a null or remote
     * track, when no destination can be set, or when enqueueing fails. Otherwise it writes the
     * track as JSON under the download id and inserts a running row into the downloads table.
     */
    public static boolean downloadTrack(Context context, TrackItem track, SQLiteDatabase localDb) {
        if (track == null || track.remote) {
            if (track != null) {
                Logger.warn(TAG, "downloadTrack() - Cannot download remote track: " + track.title);
            }
            return false;
        }

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Settings.MusicDownloadFileExtensions fileExtension = Utils.getDownloadType(track.type);
        String webUrl = String.format(Locale.ENGLISH, "http://%s:%s/music/%d/download%s?%s", Settings.serverAddress, Settings.serverHttpPort, track.id, Settings.MusicDownloadFileExtensions.NATIVE.equals(fileExtension) ? "" : "." + fileExtension.toString().toLowerCase(Locale.ENGLISH), Utils.getDownloadSetting());
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(webUrl));

        String trackTitle = !TextUtils.isEmpty(track.title) ? Helper.makeValidFilename(track.title, 32) : track.id.toString();
        String disc = track.disc != null ? track.disc.toString() + "-" : "";
        // The file name is an optional "disc-" prefix, a two-digit track number (0 when unknown)
        // and the sanitized title, or the id when there is no title. Disc 1, track 3, "Intro"
        // yields "1-03Intro.download" when the title needs no changes.
        String locator = String.format(Locale.ENGLISH, "%s%02d%s.download", disc, track.track != null ? track.track : 0, trackTitle);

        if (Settings.debugMode) {
            Logger.verbose(TAG, "downloadTrack() - Destination: " + locator);
        }

        File destination = null;
        // The app's own external Downloads folder is tried first. Only if that throws does the
        // public Downloads folder take over.
        try {
            destination = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            destination.mkdirs();
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, locator);
        } catch (Exception ex) {
            Helper.trackWarning(context, TAG, "downloadTrack() - App's external download directory is not available", ex);

            try {
                destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                destination.mkdirs();
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, locator);
            } catch (IllegalStateException ex2) {
                Helper.trackWarning(context, TAG, "downloadTrack() - Download destination cannot be set: " + ex2.getMessage());
            }
        }

        // destination stays null only when both folder lookups failed; the request is then dropped
        // before it is enqueued.
        if (destination == null) {
            Helper.trackWarning(context, TAG, "downloadTrack() - Download destination cannot be specified");
            return false;
        }


        request.setMimeType("application/octet-stream");
        File rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        rootDir.mkdirs();

        File localDest = new File(destination, locator);

        // Unless the user chose to ignore the wireless state, DownloadManager may only run this
        // download over Wi-Fi.
        if (!Settings.ignoreWireless) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }

        long downloadId = -1;
        try {
            downloadId = downloadManager.enqueue(request);
            if (Settings.debugMode) {
                Logger.verbose(TAG, "downloadTrack() - DownloadId=" + downloadId);
            }
        } catch (Exception ex) {
            Helper.trackWarning(context, TAG, "downloadTrack() - Cannot init download", ex);
            return false;
        }

        File cacheDir = Helper.getCacheDir(context, Settings.useInternalCache);
        // Track metadata is stored as "<downloadId>.json" in an SCDownloads folder of the chosen
        // cache dir, so the finished download can be matched to its track by id. An existing file
        // is not overwritten.
        File dlInf = new File(new File(cacheDir, "SCDownloads"), downloadId + ".json");
        if (Settings.debugMode) {
            Logger.verbose(TAG, "downloadTrack() - Storing file information in: " + dlInf);
        }
        File downloadsDir = dlInf.getParentFile();
        if (downloadsDir == null) {
            return false;
        }

        downloadsDir.mkdirs();

        if (!dlInf.exists()) {
            String trackJson = ObjectGenerator.Gson.get().toJson(track);
            try {
                Helper.writeStringToFile(trackJson, dlInf);
            } catch (IOException ex) {
                Helper.trackWarning(context, TAG, "downloadTrack() - Cannot store track information json", ex);
                ex.printStackTrace();
            }
        }

        // The 'R' row with its creation time is what the duplicate check in downloadTracks and
        // timeoutOldDownloads look up. A null database, for example with the cache database
        // disabled, skips recording.
        if (localDb != null) {
            ContentValues values = new ContentValues();
            values.put("TRACK_ID", track.id);
            values.put("ORIG_TYPE", track.type);
            values.put("DOWNLOAD_TYPE", fileExtension.toString());
            values.put("DOWNLOAD_ID", downloadId);
            values.put("STATUS", "R");
            values.put("CREATED_ON", System.currentTimeMillis());

            localDb.insert("downloads", null, values);
        }

        if (Settings.debugMode) {
            Logger.debug(TAG, String.format(Locale.ENGLISH, "downloadTrack() - Downloading %s to %s [%d]", webUrl, localDest, downloadId));
        }

        return true;
    }

    /**
     * Maps the chosen quality or bitrate to the query part of the download URL, for example B128
     * to "bitrate=128". DEFAULT and any other value give null.
     */
    public static String getDownloadSetting() {
        switch (Settings.musicDownloadSettings) {
            case Q3:
                return "quality=3";
            case Q4:
                return "quality=4";
            case Q5:
                return "quality=5";
            case B96:
                return "bitrate=96";
            case B128:
                return "bitrate=128";
            case B192:
                return "bitrate=192";
            case B256:
                return "bitrate=256";
            default:
                return null;
        }
    }

    /**
     * Picks the target extension configured for the server's file type, where FLAC is reported as
     * "flc". Null or unlisted types use the "others" setting.
     */
    public static Settings.MusicDownloadFileExtensions getDownloadType(String nativeType) {
        if (Settings.debugMode) {
            Logger.verbose(TAG, "getDownloadType() - Server file type: " + nativeType);
        }

        if (nativeType == null) {
            return Settings.otherDownloadFileExtension;
        }

        switch (nativeType) {
            case "mp3":
                return Settings.mp3DownloadFileExtension;
            case "aac":
                return Settings.aacDownloadFileExtension;
            case "mp4":
                return Settings.mp4DownloadFileExtension;
            case "ogg":
                return Settings.oggDownloadFileExtension;
            case "flc":
                return Settings.flacDownloadFileExtension;
        }


        return Settings.otherDownloadFileExtension;
    }

    /**
     * Returns true only when write access to external storage is already granted. Otherwise it
     * starts the system request with MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE and returns
     * false at once, before the user answers.
     */
    public static boolean checkDownloadPermissions(Activity activity) {
        Logger.verbose(TAG, "checkDownloadPermissions()");
        // check permissions
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.warn(TAG, "checkDownloadPermissions() - Required storage permissions not available, request from user");
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

            return false;
        }

        return true;
    }

    /**
     * Marks every download still 'R' and created before getPurgeTime as 'E' with result "Timeout"
     * and an update time. Outside debug mode, a row created 20 minutes ago is timed out, while one
     * created 10 minutes ago stays running.
     */
    public static void timeoutOldDownloads(Context context) {
        Logger.verbose(TAG, "timeoutOldDownloads()");

        // Requires Settings.cache to be set, since its server selects the database. A null
        // database, for example when caching is disabled, only logs.
        SQLiteDatabase localDb = getCacheDatabase(context, true, Settings.cache.getServer());

        if (localDb != null) {
            ContentValues values = new ContentValues();
            values.put("UPDATED_ON", System.currentTimeMillis());
            values.put("STATUS", "E");
            values.put("RESULT", "Timeout");

            int rows = localDb.update("downloads", values, "status = 'R' and created_on < ?", new String[]{Long.toString(Utils.getPurgeTime())});
            if (rows > 0) {
                Logger.warn(TAG, "timeoutOldDownloads() - Marked downloads as timed out: " + rows);
            }
        } else {
            Logger.info(TAG, "timeoutOldDownloads() - No database available, skipping");
        }
    }

    // region Purge time and playlist helpers

    public static long getPurgeTime() {
        // 15 * 60 * 1000 = 900000 ms, so normal runs purge rows older than 15 minutes. Debug mode
        // uses the current time and times out every running row.
        return Settings.debugMode ? System.currentTimeMillis() : System.currentTimeMillis() - (15 * 60 * 1000);
    }


    /**
     * Instance method that loads playlists on the thread-pool executor, so it can run in parallel
     * with other AsyncTasks. Only onSuccess is overridden here.
     */
    public void getPlaylistsAsync(ResultListener<List<PlaylistItem>> callback) {
        // use async task here
        WeakAsyncTask<Void, List<PlaylistItem>, ResultListener<List<PlaylistItem>>> taskLoader = new WeakAsyncTask<Void, List<PlaylistItem>, ResultListener<List<PlaylistItem>>>(callback) {
            @Override
            protected List<PlaylistItem> getResult(ResultListener<List<PlaylistItem>> caller, Void... voids) throws Exception {
                return getPlaylists();
            }

            @Override
            protected void onSuccess(ResultListener<List<PlaylistItem>> caller, List<PlaylistItem> result) {
                caller.onSuccess(result);
            }
        };

        taskLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static List<PlaylistItem> getPlaylists() throws InvalidCredentialsException, IOException, InterruptedException, TimeoutException {
        // The request asks for items from offset 0 with a count of 10000; larger lists are cut at
        // that count.
        String request = String.format(Locale.ENGLISH, PlaylistItem.getRequest(), 0, 10000);
        List<String> attributes = Arrays.asList("id", "playlist");

        // Results are grouped on the "id" attribute. Groups without an integer id are skipped, and
        // each title comes from "playlist".
        List<ResultPairGroup> resultGroup = Settings.sbcontroller.getResultGroups(request, attributes, "id", null);

        List<PlaylistItem> playlistItems = new ArrayList<>();

        for (ResultPairGroup resultPairs : resultGroup) {
            Integer id = resultPairs.getInteger("id");
            if (id == null) {
                continue;
            }

            PlaylistItem playlistItem = new PlaylistItem(id);
            playlistItem.title = resultPairs.getString("playlist");

            playlistItems.add(playlistItem);
        }

        return playlistItems;
    }
    // endregion

    public static void showAlbum(Activity caller, Player.PlaylistListener handler, TrackItem item) {
        // try to display album item
        boolean displayed = false;

        // Tries each track artist with the album until the handler accepts one, then each album
        // artist, and finally the single artistId. The first accepted pair stops the search; if
        // none is accepted, an alert says the album is not available.
        if (item.artistIds != null) {
            for (Integer artistId : item.artistIds) {
                if (handler.onShowLibraryItem(artistId, item.albumId)) {
                    displayed = true;
                    break;
                }
            }
        }

        if (!displayed && item.albumArtistIds != null) {
            for (Integer artistId : item.albumArtistIds) {
                if (handler.onShowLibraryItem(artistId, item.albumId)) {
                    displayed = true;
                    break;
                }
            }
        }

        if (!displayed && !handler.onShowLibraryItem(item.artistId, item.albumId)) {
            Helper.showAlert(caller, caller.getResources().getString(R.string.action_show_album), caller.getResources().getString(R.string.msg_item_album_not_available), Toast.LENGTH_SHORT);
        }
    }

    // region String helpers
    public static Set<String> splitString(String input, String separator) {
        Logger.verbose(TAG, "splitStrings()");
        Set<String> set = new HashSet<>();

        try {
            // The separator is used as a regular expression. Empty elements are dropped, each
            // element is URL-decoded, and duplicates merge in the set. For example,
            // "Rock,Hip%20Hop," with "," gives {"Rock", "Hip Hop"}.
            String[] strings = input.split(separator);
            for (String element : strings) {
                if (!TextUtils.isEmpty(element)) {
                    set.add(URLDecoder.decode(element, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException ex) {
            Logger.error(TAG, "splitString() - " + ex.getMessage());
        }

        return set;
    }

    /**
     * Inverse of splitString: each non-empty element is encoded with Helper.encodeValue and
     * followed by the separator, including after the last one. A null set gives null and an empty
     * set gives "".
     */
    public static String joinStrings(Set<String> input, String separator) {
        Logger.verbose(TAG, "joinStrings()");

        if (input == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();

        try {
            for (String element : input) {
                if (!TextUtils.isEmpty(element)) {
                    stringBuilder.append(Helper.encodeValue(element));
                    stringBuilder.append(separator);
                }
            }
        } catch (UnsupportedEncodingException ex) {
            Logger.error(TAG, "joinStrings() - " + ex.getMessage());
        }

        return stringBuilder.toString();
    }

    /**
     * Semicolon-separated form of splitString.
     */
    public static Set<String> splitString(String input) {
        return splitString(input, ";");
    }

    /**
     * Semicolon-separated form of joinStrings.
     */
    public static String joinStrings(Set<String> input) {
        return joinStrings(input, ";");
    }

    /**
     * FileNotFoundException comes from opening the reader, before the try block. Once opened, the
     * reader is always closed, and read errors become a null result from readTextStream.
     */
    public static String readTextFile(File input) throws FileNotFoundException {
        BufferedReader reader = new BufferedReader(new FileReader(input));

        try {
            return readTextStream(reader);
        } finally {
            try {
                reader.close();
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    /**
     * Reads a raw resource as text with the default charset. The reader is closed afterwards.
     */
    public static String readRawTextFile(Context context, int resourceId) {
        Logger.verbose(TAG, "readRawTextFile()");

        InputStream inputStream = context.getResources().openRawResource(resourceId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        try {
            return readTextStream(reader);
        } finally {
            try {
                reader.close();
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    /**
     * Appends '\n' after every line, including the last, so "a" becomes "a\n". An IOException
     * gives null. The reader is not closed here; the callers close it.
     */
    public static String readTextStream(BufferedReader reader) {
        StringBuilder output = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
        } catch (IOException ex) {
            Logger.error(TAG, "readTextStream() - Input cannot be read");
            ex.printStackTrace();

            return null;
        }

        return output.toString();
    }
    // endregion

    // region Cache Helpers
    public static boolean rebuildCacheIfRequired(Activity activity) {
        Logger.verbose(TAG, "rebuildCacheIfRequired()");
        // A rebuild is needed when there is no controller, no cache or an invalid cache. With an
        // activity, Main is started to rebuild it and fadeOut finishes the caller. Either way the
        // return value is true.
        if ((Settings.sbcontroller == null) || (Settings.cache == null) || !Settings.cache.isValid()) {
            if (activity != null) {
                Logger.info(TAG, "rebuildCacheIfRequired() - Cache must be rebuilt, forwarding to \"Main\" activity...");
                Intent myIntent = new Intent(activity, Main.class);
                activity.startActivity(myIntent);
                Utils.fadeOut(activity);
            } else {
                Logger.info(TAG, "rebuildCacheIfRequired() - Cache must be rebuilt...");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the target file inside the album folder from getLogicalPath. The name is an optional
     * "disc-" prefix, a three-digit track number or the track id, the title cut to 32 characters,
     * and ".extension" when one is given. Disc 2, track 7, "Song" and "mp3" yield "2-007Song.mp3".
     */
    public static File getLogicalPath(Context context, TrackItem track, String extension) {
        String artist = (track.albumArtists != null) ? track.albumArtists : track.artists;
        File dir = Utils.getLogicalPath(context, artist, track.albumName);
        StringBuilder filename = new StringBuilder();
        if (track.disc != null) {
            filename.append(track.disc.toString());
            filename.append('-');
        }

        if (track.track != null) {
            filename.append(String.format(Locale.ENGLISH, "%03d", track.track));
        } else {
            filename.append(track.id.toString());
        }

        filename.append(Helper.makeValidFilename(track.title, 32));

        if (extension != null) {
            filename.append(".");
            filename.append(extension);
        }

        return new File(dir, filename.toString());
    }

    /**
     * The base folder is the user's download path if set, else the public Music folder when
     * external storage is mounted, else the app's own Music folder. Artist and album names are
     * made filename-valid within 32 characters.
     */
    public static File getLogicalPath(Context context, String artist, String album) {
        File musicDir;

        if (!TextUtils.isEmpty(Settings.musicDownloadPath)) {
            musicDir = new File(Settings.musicDownloadPath);
        } else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            } else {
                musicDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            }
        }


        // A missing artist or album name uses a localized placeholder from Settings.cache, which
        // must then be set.
        File artistDir = new File(musicDir, artist != null ? Helper.makeValidFilename(artist, 32) : Settings.cache.getLocalizedString("NO_ARTIST"));
        File albumDir = new File(artistDir, album != null ? Helper.makeValidFilename(album, 32) : Settings.cache.getLocalizedString("NO_ALBUM"));

        Logger.info(TAG, "getLogicalPath() - Album path: " + albumDir.getAbsolutePath());

        return albumDir;
    }

    /**
     * Returns the per-server cache database, or null when caching is disabled, the server or its
     * status is missing, no helper exists, or the server_status table is empty. An empty table
     * also starts the cache service. When the stored counts differ from the live status, the
     * service is started too, but the existing database is still returned.
     */
    public static SQLiteDatabase getCacheDatabase(Context context, boolean writable, ServerItem server) {
        if (!Settings.useDatabaseCache) {
            Logger.debug(TAG, "getCacheDatabase() - Cache database usage is disabled");
            return null;
        }

        if ((server == null) || (server.status == null)) {
            Logger.debug(TAG, "getCacheDatabase() - Cannot get database object for empty server request");
            return null;
        }


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // The validity flag is seeded from the "<serverId>_CACHED" preference; any non-zero value
        // counts as cached.
        if (!Settings.cacheDatabaseValid) {
            Settings.cacheDatabaseValid = prefs.getLong(server.id + "_CACHED", 0) != 0;
        }


        if (Settings.debugMode) {
            Logger.debug(TAG, String.format(Locale.ENGLISH, "getCacheDatabase() - Get %s database object for %s", writable ? "writeable" : "readable", server.title));
            Logger.debug(TAG, "getCacheDatabase() - Database availability: " + Settings.cacheDatabaseValid);
        }

        SQLiteOpenHelper sqLiteOpenHelper = SlimServerCacheDb.getInstance(context.getApplicationContext(), server.id);
        if (sqLiteOpenHelper == null) {
            return null;
        }
        SQLiteDatabase db = writable ? sqLiteOpenHelper.getWritableDatabase() : sqLiteOpenHelper.getReadableDatabase();

        // Only the first row of server_status is read; its five counts and process data describe
        // the last cache build.
        Cursor cursor = db.rawQuery("SELECT update_timestamp, total_artists, total_albums, total_genres, total_tracks, process_date, process_duration FROM server_status", null);
        try {
            if (!cursor.moveToFirst()) {
                Settings.cacheDatabaseValid = false;
                Logger.info(TAG, "getCacheDatabase() - Cache database is empty, requesting update...");
                startDbCacheService(context, server);
                // db is set to null, so the caller gets null while the service fills the cache.
                db = null;
            } else {
                long dbTimestamp = cursor.getLong(0);
                int totalArtists = cursor.getInt(1);
                int totalAlbums = cursor.getInt(2);
                int totalGenres = cursor.getInt(3);
                int totalTracks = cursor.getInt(4);

                Settings.cacheDatabaseProcessDate = cursor.getLong(5);
                Settings.cacheDatabaseProcessDuration = cursor.getLong(6);

                if (!Settings.cacheDatabaseValid) {
                    Settings.cacheDatabaseValid = true;
                }

                // The cache counts as current only if the artist, album, genre and track totals
                // all equal the server's. Any difference starts a refresh while the old data stays
                // usable.
                if (totalArtists != server.status.totalArtists || totalAlbums != server.status.totalAlbums || totalGenres != server.status.totalGenres || totalTracks != server.status.totalSongs) {
                    Logger.info(TAG, "getCacheDatabase() - Cache database is out of date, requesting update and providing \"old\" database...");

                    if (Logger.isDebug()) {
                        Logger.debug(TAG, "getCacheDatabase() - dbTimestamp: " + dbTimestamp);
                        Logger.debug(TAG, "getCacheDatabase() - server.status.lastScanTimestamp: " + server.status.lastScanTimestamp);

                        Logger.debug(TAG, "getCacheDatabase() - totalArtists: " + totalArtists);
                        Logger.debug(TAG, "getCacheDatabase() - server.status.totalArtists: " + server.status.totalArtists);

                        Logger.debug(TAG, "getCacheDatabase() - totalAlbums: " + totalAlbums);
                        Logger.debug(TAG, "getCacheDatabase() - server.status.totalAlbums: " + server.status.totalAlbums);

                        Logger.debug(TAG, "getCacheDatabase() - totalGenres: " + totalGenres);
                        Logger.debug(TAG, "getCacheDatabase() - server.status.totalGenres: " + server.status.totalGenres);

                        Logger.debug(TAG, "getCacheDatabase() - totalTracks: " + totalTracks);
                        Logger.debug(TAG, "getCacheDatabase() - server.status.totalSongs: " + server.status.totalSongs);
                    }

                    startDbCacheService(context, server);
                } else if (Settings.debugMode) {
                    Logger.debug(TAG, "getCacheDatabase() - Cache database is up to date, timestamp: " + dbTimestamp);
                }
            }
        } finally {
            cursor.close();
        }

        return db;
    }

    /**
     * Shorthand for a non-forced start, which is subject to the retry throttle.
     */
    public static void startDbCacheService(Context context, ServerItem server) {
        startDbCacheService(context, server, false);
    }

    /**
     * Starts SlimServerCacheService with the connection data and the server's library totals as
     * intent extras. Before that it records "<id>_LASTSCAN" and "<id>_LASTATTEMPT" in preferences.
     */
    public static void startDbCacheService(Context context, ServerItem server, boolean forceUpdate) {
        Logger.debug(TAG, "startDbCacheService() - Starting cache service for server: " + server.id);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        if (!forceUpdate && prefs.getLong(server.id + "_LASTSCAN", 0) == server.status.updateTimestamp) {
            // Throttle for a non-forced start when the server's update timestamp has not changed.
            // With more than three recorded failures and a last attempt less than 1800000 ms (30
            // minutes) ago, the start is skipped: four failures 10 minutes ago block it, while the
            // same failures 40 minutes ago let it run.
            if (prefs.getInt(server.id + "_FAILED_ATTEMPTS", 0) > 3 && prefs.getLong(server.id + "_LASTATTEMPT", 0) > System.currentTimeMillis() - 1800000) {
                Helper.trackWarning(context, TAG, "startDbCacheService() - Cache update failed for more than 3 times. Delaying next attempt for 30 minutes!");
                return;
            }
        }

        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(server.id + "_LASTSCAN", server.status.updateTimestamp);
        edit.putLong(server.id + "_LASTATTEMPT", System.currentTimeMillis());
        edit.apply();

        Intent serviceIntent = new Intent(context.getApplicationContext(), SlimServerCacheService.class);
        serviceIntent.putExtra("ignore_wireless", Settings.ignoreWireless);
        serviceIntent.putExtra("low_ram", Settings.lowRamDevice);
        serviceIntent.putExtra("server_id", server.id);
        serviceIntent.putExtra("server_address", Settings.serverAddress);
        serviceIntent.putExtra("server_cli_port", Settings.serverCliPort);
        serviceIntent.putExtra("server_username", Settings.serverUsername);
        serviceIntent.putExtra("server_password", Settings.serverPassword);
        serviceIntent.putExtra("server_last_scan", server.status.lastScanTimestamp);
        serviceIntent.putExtra("server_total_artists", server.status.totalArtists);
        serviceIntent.putExtra("server_total_albums", server.status.totalAlbums);
        serviceIntent.putExtra("server_total_genres", server.status.totalGenres);
        serviceIntent.putExtra("server_total_tracks", server.status.totalSongs);
        // force_update tells the service about a forced start, which bypasses the throttle above.
        serviceIntent.putExtra("force_update", forceUpdate);
        context.startService(serviceIntent);
    }
    // endregion

}
