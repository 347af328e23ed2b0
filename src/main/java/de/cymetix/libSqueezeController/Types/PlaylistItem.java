package de.cymetix.libSqueezeController.Types;

import de.cymetix.BaseTypes;

public class PlaylistItem extends BaseTypes.BaseItem<Integer> {
    public PlaylistItem(Integer id) {
        super(id);
    }

    /**
     * The server's playlists query, with the start and the count to fill in.
     */
    public static String getRequest() {
        return "playlists %d %d";
    }
}
