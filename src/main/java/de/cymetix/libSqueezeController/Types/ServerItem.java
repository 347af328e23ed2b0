/*
 * Server identity, built by getServerStatus from the uuid, plus the library totals and timestamps
 * of its status answer.
 */
package de.cymetix.libSqueezeController.Types;

import de.cymetix.BaseTypes;

public class ServerItem extends BaseTypes.BaseItem<String> {
    public Status status;

    public ServerItem(String id) {
        super(id);
    }

    /**
     * The totals and timestamps of the server's status answer.
     */
    public static class Status {
        public int totalArtists;
        public int totalAlbums;
        public int totalGenres;
        public int totalSongs;
        public long updateTimestamp;
        public long lastScanTimestamp;
    }
}
