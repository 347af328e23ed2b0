/*
 * Declares the callback a host implements to show an artist's album, reporting whether it did.
 */
package de.cymetix.android.SqueezeBoxController.Fragments;

public class Player {
    public interface PlaylistListener {
        boolean onShowLibraryItem(Integer artistId, Integer albumId);
    }
}
