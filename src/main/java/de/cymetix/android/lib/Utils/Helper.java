/*
 * Gathers static helpers: hashing and encryption to Base64, an installation id kept in the
 * preferences, and warning logging. It also covers URL encoding, alert dialogs including
 * self-closing ones, file-name cleanup, choice of cache directory and UTF-8 file writing.
 */
package de.cymetix.android.lib.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Helper {
    private static final String TAG = "Helper";

    public static String getHashBase64(String value, String algorithm) {
        try {
            // The text is hashed as UTF-8 and encoded without line breaks; an unknown algorithm
            // name is logged and yields null.
            byte[] hash = MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException ex) {
            Logger.error(TAG, "getHashBase64() - " + ex);
            return null;
        }
    }

    /**
     * The installation's id, kept in the preferences under "app_id".
     */
    public static String getUniqueId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String id = prefs.getString("app_id", null);
        if (id == null) {
            // Made on the first call and stored with apply(), so later calls in this process read
            // back the same id.
            id = UUID.randomUUID().toString();
            prefs.edit().putString("app_id", id).apply();
        }
        return id;
    }

    /**
     * The context is unused; both overloads only log the warning, the second with the throwable
     * appended.
     */
    public static void trackWarning(Context context, String tag, String msg) {
        Logger.warn(tag, msg);
    }

    public static void trackWarning(Context context, String tag, String msg, Throwable ex) {
        Logger.warn(tag, msg + ": " + ex);
    }

    public static String getCipher(String value, String key) {
        // Passes the UTF-8 bytes, the key and the transformation name to Security.encryptBase64
        // and returns its result.
        return Security.encryptBase64(value.getBytes(StandardCharsets.UTF_8), key, "AES/ECB/PKCS5Padding");
    }

    public static String encodeValue(String value) throws UnsupportedEncodingException {
        // Uses form encoding, so a space becomes a plus sign: "a b" gives "a+b".
        return URLEncoder.encode(value, "UTF-8");
    }

    public static AlertDialog.Builder getAlertDialogBuilder(Context context, String title, String message, int iconId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);
        // A null message or an icon id of 0 is skipped, leaving the builder's default.
        if (message != null) {
            builder.setMessage(message);
        }
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        return builder;
    }

    /**
     * Shows an alert that closes itself after the duration of a toast (Toast.LENGTH_SHORT or LENGTH_LONG).
     */
    public static void showAlert(Activity activity, String title, String message, int duration) {
        final AlertDialog dialog = getAlertDialogBuilder(activity, title, message, 0).setPositiveButton(android.R.string.ok, null).show();
        // Any duration other than Toast.LENGTH_LONG, including LENGTH_SHORT, closes the dialog
        // after 2000 ms; LENGTH_LONG closes it after 3500 ms.
        new Handler(Looper.getMainLooper()).postDelayed(dialog::dismiss, duration == Toast.LENGTH_LONG ? 3500 : 2000);
    }

    public static String makeValidFilename(String value, int maxLength) {
        // Backslash, slash, colon, star, question mark, double quote, angle brackets, pipe and
        // control characters become underscores: "a/b:c" gives "a_b_c".
        String name = value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // Trimmed again after cutting, so the result can be shorter than maxLength: "ab cd" with 3
        // gives "ab".
        return name.length() > maxLength ? name.substring(0, maxLength).trim() : name;
    }

    public static File getCacheDir(Context context, boolean internal) {
        // External cache storage is used unless internal is set; when it is unavailable (null),
        // the internal cache directory is returned.
        File dir = internal ? null : context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    public static void writeStringToFile(String value, File file) throws IOException {
        // Replaces any existing content; the writer is closed even when writing fails.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(value);
        }
    }
}
