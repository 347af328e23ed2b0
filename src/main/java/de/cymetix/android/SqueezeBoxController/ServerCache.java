package de.cymetix.android.SqueezeBoxController;

import de.cymetix.Types.ResultPairGroup;
import de.cymetix.android.lib.Utils.Logger;
import de.cymetix.libSqueezeController.InvalidCredentialsException;
import de.cymetix.libSqueezeController.SqueezeController;
import de.cymetix.libSqueezeController.Types.ServerItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * What the app keeps of the server it is connected to: its status and the texts it was asked for.
 */
public class ServerCache {
    private static final String TAG = "ServerCache";
    private final SqueezeController controller;
    private final ServerItem server;
    private final Map<String, String> localizedStrings = new HashMap<>();
    private boolean valid = true;

    public ServerCache(SqueezeController controller) throws InvalidCredentialsException, IOException, InterruptedException, TimeoutException {
        this.controller = controller;
        server = controller.getServerStatus();
    }

    public void invalidate() {
        valid = false;
    }

    public boolean isValid() {
        return valid;
    }

    public ServerItem getServer() {
        return server;
    }

    /**
     * The server's own text for a token such as NO_ARTIST, asked of the server once; the token itself when it cannot be had.
     */
    public synchronized String getLocalizedString(String token) {
        String text = localizedStrings.get(token);
        if (text == null) {
            try {
                ResultPairGroup answer = controller.getResultGroups("getstring " + token, null, null, null).get(0);
                text = answer.getString(token);
            } catch (Exception ex) {
                Logger.warn(TAG, "getLocalizedString() - " + token + " cannot be read: " + ex);
            }
            if (text == null) {
                return token;
            }
            localizedStrings.put(token, text);
        }
        return text;
    }
}
