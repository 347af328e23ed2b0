/*
 * Robolectric unit tests of the app's Utils helpers, run against a freshly built Activity and its
 * default shared preferences. Utils reads and writes static fields of Settings, so setUp resets
 * the ones that carry connection, credential, license and debug state before each test. Most tests
 * prepare preferences or Settings, call one helper and check its result, or the toast, permission
 * request or notification it leaves behind, through the Robolectric shadows.
 */
package de.cymetix.android.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;


import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import de.cymetix.android.SqueezeBoxController.Settings;
import de.cymetix.android.lib.Utils.Helper;
import de.cymetix.android.lib.Utils.Security;
import de.cymetix.libSqueezeController.Types.TrackItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so it can show toasts and
        // request permissions.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Settings fields are static and outlive a single test, so the state that loading, the
        // license check and the thread checks depend on is reset here regardless of test order.
        Settings.cache = null;
        Settings.sbcontroller = null;
        Settings.serverUsername = null;
        Settings.serverPassword = null;
        Settings.fullVersion = false;
        Settings.promoCodeApplication = false;
        Settings.debugMode = false;
    }

    /**
     * Fake remote config: the device list for the key disable_notification_controller, the version
     * list for every other key.
     */
    private static FirebaseRemoteConfig remoteConfig(String devices, String versions) {
        return new FirebaseRemoteConfig() {
            @Override
            public String getString(String key) {
                return key.equals("disable_notification_controller") ? devices : versions;
            }
        };
    }

    @Test
    public void loadPreferencesFallsBackOnBadValues() {
        // Every value is malformed: the HTTP port and step size are not numbers and the enum names
        // do not exist.
        prefs.edit().putString("squeezeserver_host", "127.0.0.1").putString("squeezeserver_http_port", "web").putString("volumeButtonStepSize", "x")
                .putString("volumeControlSelection", "KNOB").putString("music_download_settings", "Q9").putString("default_tab_selection", "RADIO")
                .putBoolean("captureVolumeButtons", false).commit();

        // Each bad value falls back to a default, and the CLI port, never stored, gets 9090.
        assertFalse(Utils.LoadPreferences(activity));
        assertEquals("127.0.0.1", Settings.serverAddress);
        assertEquals(9000, Settings.serverHttpPort);
        assertEquals(9090, Settings.serverCliPort);
        assertEquals(10, Settings.volumeButtonStepSize);
        // An unknown name gives HARDWARE, while a missing key below gives SOFTWARE, so the two
        // cases are handled apart.
        assertEquals(Settings.VolumeControlSelection.HARDWARE, Settings.volumeControlSelection);
        assertEquals(Settings.MusicDownloadSettings.DEFAULT, Settings.musicDownloadSettings);
        assertEquals(Settings.DefaultTab.LIBRARY, Settings.defaultTab);

        prefs.edit().remove("volumeControlSelection").commit();
        Utils.LoadPreferences(activity);
        assertEquals(Settings.VolumeControlSelection.SOFTWARE, Settings.volumeControlSelection);
    }

    @Test
    public void loadPreferencesDecryptsCredentials() {
        // Stored credentials are encrypted with the device's unique id as passphrase.
        String key = Helper.getUniqueId(activity);
        prefs.edit().putString("username", Security.encryptBase64("alice".getBytes(StandardCharsets.UTF_8), key, "AES/ECB/PKCS5Padding"))
                .putString("password", "not encrypted").commit();

        Utils.LoadPreferences(activity);

        assertEquals("alice", Settings.serverUsername);
        // Text that is not valid ciphertext is not passed through as plain text; the password ends
        // up null.
        assertNull(Settings.serverPassword);
    }

    /**
     * fullVersion needs the stored purchase value to equal what Helper.getCipher derives from the
     * product id and the license key string; any other text, like forged, leaves it false, and a
     * valid purchase does not set promoCodeApplication.
     */
    @Test
    public void fullVersionNeedsValidReceiptAndNoPromotionKeyIsFound() {
        Utils.LoadPreferences(activity);
        assertFalse(Settings.fullVersion);
        assertFalse(Settings.promoCodeApplication);

        prefs.edit().putString("PURCHASED full_version", "forged").commit();
        Utils.LoadPreferences(activity);
        assertFalse(Settings.fullVersion);

        prefs.edit().putString("PURCHASED full_version", Helper.getCipher("full_version", "YOUR_LICENSE_PUBLIC_KEY")).commit();
        Utils.LoadPreferences(activity);
        assertTrue(Settings.fullVersion);
        assertFalse(Settings.promoCodeApplication);
    }

    @Test
    public void securityRoundTripAndWrongKey() {
        String encrypted = Security.encryptBase64("secret".getBytes(StandardCharsets.UTF_8), "key", "AES/ECB/PKCS5Padding");
        assertEquals("secret", new String(Security.decryptBase64(encrypted, "key", "AES/ECB/PKCS5Padding"), StandardCharsets.UTF_8));
        // The same ciphertext under another passphrase yields null, not wrong bytes.
        assertNull(Security.decryptBase64(encrypted, "other", "AES/ECB/PKCS5Padding"));
    }

    @Test
    public void savePreferencesWritesSettings() {
        // Density is written as a float, the enum by its name and the tested flag as a boolean.
        Settings.screenDensity = 2.5f;
        Settings.volumeControlSelection = Settings.VolumeControlSelection.SOFTWARE;
        Settings.serverAddress = "127.0.0.1";
        Settings.serverCliPortTested = true;

        Utils.SavePreferences(activity);

        assertEquals(2.5f, prefs.getFloat("screenDensity", 0), 0);
        assertEquals("SOFTWARE", prefs.getString("volumeControlSelection", null));
        assertEquals("127.0.0.1", prefs.getString("squeezeserver_host", null));
        assertTrue(prefs.getBoolean("squeezeserver_cli_port_tested", false));
    }

    /**
     * getDownloadType picks a setting by file type, flc counting as flac; null gives NATIVE, which
     * here both the mp3 and the other setting hold.
     */
    @Test
    public void downloadTypeAndSetting() {
        Settings.mp3DownloadFileExtension = Settings.MusicDownloadFileExtensions.NATIVE;
        Settings.flacDownloadFileExtension = Settings.MusicDownloadFileExtensions.MP3;
        Settings.otherDownloadFileExtension = Settings.MusicDownloadFileExtensions.NATIVE;
        assertEquals(Settings.MusicDownloadFileExtensions.NATIVE, Utils.getDownloadType("mp3"));
        assertEquals(Settings.MusicDownloadFileExtensions.MP3, Utils.getDownloadType("flc"));
        assertEquals(Settings.MusicDownloadFileExtensions.NATIVE, Utils.getDownloadType(null));

        Settings.musicDownloadSettings = Settings.MusicDownloadSettings.B192;
        // B192 becomes a bitrate query parameter; DEFAULT adds none and yields null.
        assertEquals("bitrate=192", Utils.getDownloadSetting());
        Settings.musicDownloadSettings = Settings.MusicDownloadSettings.DEFAULT;
        assertNull(Utils.getDownloadSetting());
    }

    @Test
    public void downloadWithoutStoragePermissionIsRefused() {
        List<TrackItem> tracks = Collections.singletonList(new TrackItem(1001));

        // Without WRITE_EXTERNAL_STORAGE granted the download is refused up front, a toast
        // explains why and the permission is requested with the constant request code.
        assertFalse(Utils.downloadTracksAsync(activity, tracks));
        assertEquals(activity.getString(de.cymetix.android.SqueezeBoxController.R.string.msg_storage_permissions_required), ShadowToast.getTextOfLatestToast());
        assertEquals(Utils.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void notificationControllerBlockedOnlyForListedDeviceAndVersion() {
        String sdk = String.valueOf(android.os.Build.VERSION.SDK_INT);
        // Blocked only when the current device is in the device list and the current SDK level in
        // the version list; either alone, or a config with no values, leaves the controller
        // available.
        assertTrue(Utils.notificationControllerAvailable(FirebaseRemoteConfig.getInstance()));
        assertTrue(Utils.notificationControllerAvailable(remoteConfig("other, " + android.os.Build.DEVICE, "1")));
        assertTrue(Utils.notificationControllerAvailable(remoteConfig("other", sdk)));
        assertFalse(Utils.notificationControllerAvailable(remoteConfig("other, " + android.os.Build.DEVICE, "1, " + sdk)));
    }

    @Test
    public void threadChecksThrowOnlyInDebugMode() throws Exception {
        // With debugMode false neither check throws, whatever the thread.
        Utils.checkOnMainThread();
        Utils.checkNotOnMainThread();
        Settings.debugMode = true;
        Utils.checkOnMainThread();
        // In debug mode checkNotOnMainThread throws on the main thread, which is the test thread
        // under Robolectric.
        try {
            Utils.checkNotOnMainThread();
            fail();
        } catch (IllegalStateException expected) {
            // on the main thread
        }

        // A one-element array lets the lambda report back, since it cannot assign a local; join
        // makes that write visible before the assert.
        final Throwable[] thrown = new Throwable[1];
        // On a worker thread the checks swap roles: checkNotOnMainThread passes and
        // checkOnMainThread throws.
        Thread thread = new Thread(() -> {
            Utils.checkNotOnMainThread();
            try {
                Utils.checkOnMainThread();
            } catch (IllegalStateException ex) {
                thrown[0] = ex;
            }
        });
        thread.start();
        thread.join();
        assertTrue(thrown[0] instanceof IllegalStateException);
    }

    @Test
    public void textFiles() throws Exception {
        File file = File.createTempFile("text", ".txt");
        Files.write(file.toPath(), "first\nsecond".getBytes(StandardCharsets.UTF_8));

        // Every line gets a trailing newline, also the last, which had none in the file.
        assertEquals("first\nsecond\n", Utils.readTextFile(file));
        assertEquals("a\nb\n", Utils.readTextStream(new BufferedReader(new StringReader("a\nb"))));
        // A missing asset yields null rather than an exception.
        assertNull(Utils.readAssetFile(activity, "missing.txt"));
    }

    @Test
    public void stringSetsSurviveJoinAndSplit() {
        // Entries contain comma, semicolon and percent, so joining must escape them for the split
        // to restore them; the empty entry is dropped on the way.
        Set<String> set = new HashSet<>(Arrays.asList("Rock, Pop", "Jazz;Blues", "100% Folk", ""));
        Set<String> expected = new HashSet<>(Arrays.asList("Rock, Pop", "Jazz;Blues", "100% Folk"));

        assertEquals(expected, Utils.splitString(Utils.joinStrings(set, ","), ","));
        assertEquals(expected, Utils.splitString(Utils.joinStrings(set)));
        assertNull(Utils.joinStrings(null));
    }

    @Test
    public void viewHelpers() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout outer = new LinearLayout(context);
        LinearLayout inner = new LinearLayout(context);
        Button button = new Button(context);
        TextView text = new TextView(context);
        inner.addView(button);
        outer.addView(inner);
        outer.addView(text);
        View.OnClickListener listener = view -> { };
        // The listener reaches the Button nested in the inner layout but not the plain TextView.
        Utils.setOnClickListenerRecursive(outer, listener);
        assertTrue(button.hasOnClickListeners());
        assertFalse(text.hasOnClickListeners());

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, Arrays.asList("a", "a much longer entry"));
        int wide = Utils.getWidestWidth(context, adapter);
        assertTrue(wide > Utils.getWidestWidth(context, new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, Collections.singletonList("a"))));

        Settings.screenDensity = 2;
        // Density 2 turns 12 into 24.
        assertEquals(24f, Utils.getDP(12), 0);
        assertEquals(0xff000000, Utils.getColor(context, android.R.color.black));
        Settings.lowRamDevice = true;
        // Low-RAM devices get a quarter of the preset block size; the flag is reset right after.
        assertEquals(de.cymetix.Presets.asyncBlockSize / 4, Utils.getAsyncBlockSize());
        Settings.lowRamDevice = false;

        Utils.Warning(context, "careful", "Test");
        assertEquals("careful", ShadowToast.getTextOfLatestToast());

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(context, "c").setSmallIcon(android.R.drawable.ic_media_play).build();
        manager.notify(7, notification);
        // The posted notification is found by id as the same object; an id never posted gives
        // null.
        assertSame(notification, Utils.getActiveNotification(context, 7));
        assertNull(Utils.getActiveNotification(context, 8));

        String[] items = new String[100];
        Arrays.fill(items, "item");
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        activity.setContentView(list);
        // Idling lets the list lay out before scrolling, and again after so the scroll runs; item
        // 60 of 100 must then be on screen.
        ShadowLooper.idleMainLooper();
        Utils.ensureListViewItemVisible(list, 60);
        ShadowLooper.idleMainLooper();
        assertTrue(list.getFirstVisiblePosition() <= 60 && list.getLastVisiblePosition() >= 60);

        // fadeOut with false leaves the activity running; after fadeIn it is finishing.
        Utils.fadeOut(activity, false);
        assertFalse(activity.isFinishing());
        Utils.fadeIn(activity);
        assertTrue(activity.isFinishing());
    }
}
