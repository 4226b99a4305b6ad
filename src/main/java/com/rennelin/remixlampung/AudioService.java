/*
 * A static holder of the most recent playlist: whichever of load or expand reports last wins. The
 * field is null until one of them reports.
 */
package com.rennelin.remixlampung;

/**
 * Keeps the playlist that playback would use, as the PlaylistManagers report it. Playback itself is
 * not part of this code.
 */
final class AudioService {
    static Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The expanded playlist replaces the one that was loaded.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
