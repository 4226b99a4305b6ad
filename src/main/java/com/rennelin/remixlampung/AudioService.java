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
     * The playlist that was expanded is replaced by the expanded one, so it is dropped here.
     */
    static void onPlaylistExpanded(Playlist expandedFrom) {
        if (playlist == expandedFrom) playlist = null;
    }
}
