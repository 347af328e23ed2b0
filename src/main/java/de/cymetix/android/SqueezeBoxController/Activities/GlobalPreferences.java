/*
 * Shows the preferences screen from an XML resource. On back, it reloads the settings and then
 * closes, rebuilds the cache or returns as usual.
 */
package de.cymetix.android.SqueezeBoxController.Activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import de.cymetix.android.Helper.Utils;
import de.cymetix.android.SqueezeBoxController.R;
import de.cymetix.android.SqueezeBoxController.Settings;

public class GlobalPreferences extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onBackPressed() {
        // Reloading first means the checks below see the values as stored after editing on this
        // screen.
        Utils.LoadPreferences(this);
        if (TextUtils.isEmpty(Settings.serverAddress) && getIntent().getBooleanExtra("CalledDuringInit", false)) {
            // still no server to start with: leave instead of opening this screen again
            finish();
        } else if (!Utils.rebuildCacheIfRequired(this)) {
            // The normal back action runs only when Utils.rebuildCacheIfRequired returns false.
            super.onBackPressed();
        }
    }
}
