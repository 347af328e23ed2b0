/*
 * Hands one file's absolute path to the system media scanner, through the application context,
 * with no MIME type or callback.
 */
package de.cymetix.android.lib.Utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public class SingleMediaScanner {
    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
    }
}
