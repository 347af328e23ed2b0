/*
 * Track record keyed by the server's integer id, with artist and album links, position, file type
 * and a remote flag; getImageUrl turns it into a cover address.
 */
package de.cymetix.libSqueezeController.Types;

import android.text.TextUtils;

import de.cymetix.BaseTypes;

import java.util.List;
import java.util.Locale;

public class TrackItem extends BaseTypes.BaseItem<Integer> {
    public List<Integer> artistIds;
    public List<Integer> albumArtistIds;
    public Integer artistId;
    public Integer albumId;
    public Integer disc;
    public Integer track;
    public String artists;
    public String albumArtists;
    public String albumName;
    public String artworkTrackId;
    public String type;
    public boolean remote;

    public TrackItem(Integer id) {
        super(id);
    }

    /**
     * The server's cover art of the track: that of the artwork track when there is one.
     */
    public String getImageUrl(String host, int httpPort) {
        String coverId = TextUtils.isEmpty(artworkTrackId) ? String.valueOf(id) : artworkTrackId;
        return String.format(Locale.ENGLISH, "http://%s:%d/music/%s/cover.jpg", host, httpPort, coverId);
    }
}
