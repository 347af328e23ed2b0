/*
 * Copies the display density, size and low-RAM flag into Settings when the application starts. It
 * also keeps a set of downloaded cover-art files, with both methods synchronized on this object.
 */
package de.cymetix.android.SqueezeBoxController;

import android.app.ActivityManager;
import android.app.Application;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SqueezeApplication extends Application {
    private final Set<File> downloadedCoverArt = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Settings.screenDensity = metrics.density;
        Settings.screenWidth = metrics.widthPixels;
        Settings.screenHeight = metrics.heightPixels;
        Settings.lowRamDevice = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).isLowRamDevice();
    }

    public synchronized Collection<File> getDownloadedCoverArt() {
        // Returns a copy, so callers can iterate over it while other threads keep adding files.
        return new HashSet<>(downloadedCoverArt);
    }

    public synchronized void addDownloadedCoverArt(File file) {
        downloadedCoverArt.add(file);
    }
}
