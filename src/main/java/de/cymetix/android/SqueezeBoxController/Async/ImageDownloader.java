/*
 * Fetches an image over HTTP on a worker thread, adding Basic authorization when Settings holds
 * it, then decodes it and shrinks it. The bitmap, or null, goes to a listener on the main thread.
 */
package de.cymetix.android.SqueezeBoxController.Async;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import de.cymetix.android.SqueezeBoxController.Settings;
import de.cymetix.android.lib.Utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

public class ImageDownloader {
    private static final String TAG = "ImageDownloader";

    public interface OnCompleteListener {
        void onComplete(Bitmap image);
    }

    /**
     * Downloads the image off the main thread (on the given executor, else the shared pool), scales it down
     * to maxSize pixels at the most and hands it, or null when it cannot be had, to the listener on the main thread.
     */
    public static void downloadImage(final String url, final int maxSize, final OnCompleteListener listener, Executor executor) {
        // The handler is bound to the main looper, so the listener runs there whichever thread
        // called downloadImage.
        final Handler handler = new Handler(Looper.getMainLooper());
        (executor != null ? executor : AsyncTask.THREAD_POOL_EXECUTOR).execute(new Runnable() {
            @Override
            public void run() {
                Bitmap image = null;
                try {
                    image = download(url, maxSize);
                } catch (IOException ex) {
                    Logger.warn(TAG, "downloadImage() - " + url + " cannot be downloaded: " + ex);
                }

                // A final copy is needed because the inner Runnable can only capture effectively
                // final locals.
                final Bitmap result = image;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(result);
                    }
                });
            }
        });
    }

    private static Bitmap download(String url, int maxSize) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (Settings.serverAuthorization != null) {
            // The stored value is sent unchanged after "Basic ".
            connection.setRequestProperty("Authorization", "Basic " + Settings.serverAuthorization);
        }

        try (InputStream in = connection.getInputStream()) {
            Bitmap image = BitmapFactory.decodeStream(in);
            // An undecodable stream gives a null bitmap and size 0, so no scaling is tried.
            int size = image != null ? Math.max(image.getWidth(), image.getHeight()) : 0;
            if (size > maxSize && maxSize > 0) {
                // The longer side becomes maxSize and the other keeps the ratio: 1600x1200 with
                // maxSize 400 gives 1600*400/1600=400 by 1200*400/1600=300; multiplying before
                // dividing keeps the integer result exact.
                image = Bitmap.createScaledBitmap(image, image.getWidth() * maxSize / size, image.getHeight() * maxSize / size, true);
            }
            return image;
        } finally {
            // The connection is closed after the stream, even when reading or decoding throws.
            connection.disconnect();
        }
    }
}
