/*
 * Reads artist, album, genre and year from a file synchronously and answers the callback exactly
 * once, with either the tags or an error code.
 */
package com.rennelin.remixlampung;

import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * Reads a track file's tags with MediaMetadataRetriever. Errors: -1 for a missing file, -3 for one
 * that can't be read.
 */
final class TrackDataLoader {
    interface TrackCallback {
        void onTrackData(TrackData trackData);

        void onError(String message, int code);
    }

    private TrackDataLoader() {
    }

    /**
     * Answers the callback on the calling thread; returns whether the tags were read.
     */
    static boolean load(String path, TrackCallback callback) {
        // isFile is false for directories and for an empty path too, so these report -1 without
        // creating a retriever.
        if (!new File(path).isFile()) {
            callback.onError(path, -1);
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info;
        try {
            // setDataSource throws a runtime exception on unreadable data, and any such exception
            // becomes -3; a missing tag is not an error and comes back as a null field.
            retriever.setDataSource(path);
            info = new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            callback.onError(path, -3);
            return false;
        } finally {
            try {
                // release runs on both paths, so the retriever is freed before either callback
                // runs.
                retriever.release();
            } catch (Exception e) {
                // Nothing left to free.
            }
        }
        // The success callback is outside the try, so an exception thrown inside it is not
        // reported as a read error.
        callback.onTrackData(new TrackData(info));
        return true;
    }
}
