/*
 * Stores the server address and both ports in the default shared preferences, then builds Main
 * through its start-up lifecycle. It then pumps the main looper until the status line, a toast or
 * a dialog shows a result, and prints each result it finds along with any activity Main tried to
 * open.
 */
package de.cymetix.android.SqueezeBoxController;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import de.cymetix.android.SqueezeBoxController.Activities.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app: Main, the launcher, under Robolectric (the host), pointed at the server given by the system
 * properties host, cliPort and httpPort (127.0.0.1, 9090 and 9000 unless told otherwise); prints what the screen shows.
 * Left out of the test run; the README's start command selects it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        // commit() writes synchronously, so the three values are already stored when setup()
        // creates Main on the next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("squeezeserver_host", System.getProperty("host", "127.0.0.1"))
                .putString("squeezeserver_cli_port", System.getProperty("cliPort", "9090"))
                .putString("squeezeserver_http_port", System.getProperty("httpPort", "9000")).commit();
        // setup() runs the activity through create, start, post-create, resume and visible, so the
        // status view exists and any start-up work has been queued.
        Activity main = Robolectric.buildActivity(Main.class).setup().get();
        TextView status = main.findViewById(R.id.txtStatus);

        // Wait for at most 15 seconds of wall-clock time; with no server answering, the loop ends
        // here rather than hanging.
        long end = System.currentTimeMillis() + 15000;
        // Stop as soon as the status text mentions "Player" (a player was listed) or a toast or
        // dialog reports an outcome.
        while (!status.getText().toString().contains("Player") && ShadowToast.getLatestToast() == null && ShadowDialog.getLatestDialog() == null
                && System.currentTimeMillis() < end) {
            // Sleeping gives the app's background threads time to finish; idling the looper then
            // runs whatever they posted, which is what updates the status view.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        System.out.println("=== Main ===\n" + status.getText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The title is read from the AppCompat alert layout's title view, so this expects an
            // AppCompat AlertDialog.
            System.out.println("=== Dialog: " + ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("=== Message: " + ShadowToast.getTextOfLatestToast());
        }
        // getNextStartedActivity returns and removes the first intent Main passed to
        // startActivity, or null if it started none.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            System.out.println("=== Opened: " + next.getComponent().getShortClassName());
        }
    }
}
