/*
 * Holds the app's shared state in mutable static fields: the active controller and server cache,
 * device metrics, server connection data and many user options. Enums name the allowed values of
 * some options. Main, SqueezeApplication and ImageDownloader read and write these fields directly,
 * so changing one affects every screen in the process.
 */
package de.cymetix.android.SqueezeBoxController;

import de.cymetix.libSqueezeController.SqueezeController;

import java.util.Set;
import java.util.UUID;

public class Settings {
    public enum VolumeControlSelection {HARDWARE, SOFTWARE}

    public enum TrackClickAction {MENU, APPEND}

    public enum PlaylistClickAction {SET_MARKER, MENU}

    public enum ArtistDisplaySelection {ALBUM_ARTIST}

    public enum MusicDownloadFileExtensions {NATIVE, MP3}

    public enum MusicDownloadSettings {DEFAULT, Q3, Q4, Q5, B96, B128, B192, B256}

    public enum DefaultTab {LIBRARY}

    /**
     * Null until the first connect. Main.connect replaces it on each connection and disconnects
     * the previous one first.
     */
    public static SqueezeController sbcontroller;
    /**
     * Built from sbcontroller during a connect; Main reconnects when it is null or isValid()
     * returns false.
     */
    public static ServerCache cache;
    public static UUID appId;
    public static boolean debugMode;
    /**
     * Set from ActivityManager by SqueezeApplication.onCreate.
     */
    public static boolean lowRamDevice;
    /**
     * Stays 1 until SqueezeApplication.onCreate copies the display density here, together with the
     * screen width and height in pixels.
     */
    public static float screenDensity = 1;
    public static int screenWidth;
    public static int screenHeight;

    // server
    public static String serverAddress;
    public static int serverHttpPort;
    /**
     * Used with serverAddress both for the controller and for the login reachability test in Main.
     */
    public static int serverCliPort;
    /**
     * Main runs the CLI port test only while this is false and stores the test's result here.
     */
    public static boolean serverCliPortTested;
    /**
     * Passed together with serverPassword to the controller and to the login command used by the
     * port test.
     */
    public static String serverUsername;
    public static String serverPassword;
    /**
     * When not null, ImageDownloader sends it after "Basic " in each image request's Authorization
     * header.
     */
    public static String serverAuthorization;
    /**
     * Main makes the player with this id current when the server lists it.
     */
    public static String currentPlayerId;

    // application
    public static boolean quickAccess;
    public static boolean hideStatusBar;
    public static boolean hideNavigationBar;
    public static boolean ignoreWireless;
    public static boolean useInternalCache;
    public static boolean useDatabaseCache;
    public static boolean disconnectPlayers;
    public static boolean captureVolumeButtons;
    public static VolumeControlSelection volumeControlSelection;
    public static int volumeButtonStepSize;
    public static boolean showRemainingPlaytime;
    public static boolean showTrackLength;
    public static boolean showShortMediaDirNames;
    public static boolean reverseAlbumOverviewSorting;
    public static boolean showArtistTitle;
    public static boolean selectSingleAlbum;

    // library
    public static boolean showAllAlbums;
    public static boolean showAllArtists;
    public static boolean showAllTracksForCompilations;
    public static boolean filterCompilationsByArtist;
    public static boolean showTitleForArtworkAlbums;
    public static Set<String> genreFilter;
    public static boolean showCoverArtWithPlayer;
    public static boolean showAlternativePlayerControls;
    public static boolean showConfirmQuitDialog;
    public static boolean hideRedundantMenuItems;
    public static boolean watchPlayerPower;
    public static boolean showHiddenPlugins;
    public static boolean playerGroupVolume;
    public static boolean hideSearchMenuItem;
    public static boolean hideFilterMenuItem;
    public static boolean hidePlayerMenuItem;
    public static TrackClickAction trackShortClickAction;
    public static TrackClickAction trackLongClickAction;
    public static PlaylistClickAction playlistShortClickAction;
    public static PlaylistClickAction playlistLongClickAction;
    public static ArtistDisplaySelection artistDisplaySelection;
    public static boolean clearFilterOnBack;
    public static String scrollBarPosition;
    public static String googleAccount;
    public static boolean enableControlNotification;
    public static Object clipboard;
    public static Object filterPreset;

    // licence and statistics
    public static boolean fullVersion;
    public static boolean promoCodeApplication;
    public static boolean sendUsageStatistics;
    public static boolean sendUsageStatisticsDefined;
    public static long inventoryValidatedTimestamp;

    // downloads
    public static String musicDownloadPath;
    public static MusicDownloadFileExtensions mp3DownloadFileExtension;
    public static MusicDownloadFileExtensions aacDownloadFileExtension;
    public static MusicDownloadFileExtensions mp4DownloadFileExtension;
    public static MusicDownloadFileExtensions oggDownloadFileExtension;
    public static MusicDownloadFileExtensions flacDownloadFileExtension;
    public static MusicDownloadFileExtensions otherDownloadFileExtension;
    public static MusicDownloadSettings musicDownloadSettings;

    // tabs
    public static DefaultTab defaultTab;
    public static boolean showTabRadio;
    public static boolean showTabPlugins;
    public static boolean showTabPodcasts;
    public static boolean showTabFavorites;
    public static boolean showTabFiles;

    // cache database
    public static boolean cacheDatabaseValid;
    public static long cacheDatabaseProcessDate;
    public static long cacheDatabaseProcessDuration;
}
