/*
 * Pre-fills an address field from Settings.serverAddress. On the button, it stores the trimmed
 * text under squeezeserver_host in the default preferences, starts Main and fades in.
 */
package de.cymetix.android.SqueezeBoxController.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import de.cymetix.android.Helper.Utils;
import de.cymetix.android.SqueezeBoxController.R;
import de.cymetix.android.SqueezeBoxController.Settings;

/**
 * Chooses the library, i.e. the address of the server to connect to.
 */
public class SelectLibrary extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_library);

        final EditText txtServerAddress = findViewById(R.id.txtServerAddress);
        txtServerAddress.setText(Settings.serverAddress);

        findViewById(R.id.btnSelectLibrary).setOnClickListener(view -> {
            // apply() writes to disk in the background, but later reads of the default preferences
            // in this process already see the new value.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("squeezeserver_host", txtServerAddress.getText().toString().trim()).apply();
            startActivity(new Intent(this, Main.class));
            Utils.fadeIn(this);
        });
    }
}
