/*
 * An immutable value handed from a playlist to the player screens. An empty or null path means no
 * tag lookup runs, and title and description fill the info dialog.
 */
package com.rennelin.remixlampung;

/**
 * One track of a playlist. path is the track's file or URL; imageUrl is its playlist's artwork.
 */
public class AudioItem {
    final String title;
    final String description;
    final String path;
    final String trackType;
    final String imageUrl;

    AudioItem(String title, String description, String path, String trackType, String imageUrl) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.trackType = trackType;
        this.imageUrl = imageUrl;
    }
}
