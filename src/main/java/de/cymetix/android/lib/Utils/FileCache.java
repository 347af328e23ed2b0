/*
 * One lazily created instance per process points at an images subfolder of the app's cache
 * directory and can delete the files directly inside it.
 */
package de.cymetix.android.lib.Utils;

import android.content.Context;

import java.io.File;

/**
 * The app's cache of downloaded images, a folder in the app's cache directory.
 */
public class FileCache {
    private static FileCache instance;
    private final File cacheDir;

    private FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        // The mkdirs result is ignored; it is false both when the folder already exists and when
        // it cannot be created.
        cacheDir.mkdirs();
    }

    public static synchronized FileCache getInstance(Context context) {
        if (instance == null) {
            instance = new FileCache(context.getApplicationContext());
        }
        return instance;
    }

    public boolean clear() {
        boolean result = true;
        // listFiles returns null when the folder is missing or unreadable, which clear() reports
        // as success.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                // &= keeps deleting after a failure but reports false if any entry stayed,
                // including a subfolder that is not empty.
                result &= file.delete();
            }
        }
        return result;
    }
}
