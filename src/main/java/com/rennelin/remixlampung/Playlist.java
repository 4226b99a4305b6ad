package com.rennelin.remixlampung;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name and metadata, and its tracks. The PlaylistManagers load it from and
 * save it to a PlaylistFile, and expand it from string arrays with a PlaylistBuilder.
 */
public class Playlist {
    final String id;
    final String name;
    String description;
    String artworkUrl;
    String author;
    String genre;
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A playlist file in the app's private files: the time it was saved and the playlist, as JSON.
     * Setting state to CANCELLED from another thread stops a load that is under way.
     */
    public static class PlaylistFile {
        enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        volatile LoadState state = LoadState.PENDING;
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time. A missing file throws FileNotFoundException; content
         * that is no playlist leaves the file failed.
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (state == LoadState.CANCELLED) return;
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            try {
                JSONObject read = new JSONObject(text.toString());
                timestamp = read.getLong("timestamp");
                read.getJSONArray("tracks");
                json = read;
                if (state == LoadState.LOADING) state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        /**
         * Makes the playlist that load read.
         */
        Playlist createPlaylist(Context context) {
            Playlist read = new Playlist(json.optString("id"), json.optString("name"));
            read.description = json.optString("description", null);
            read.artworkUrl = json.optString("artworkUrl", null);
            read.author = json.optString("author", null);
            read.genre = json.optString("genre", null);
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                read.tracks.add(new AudioItem(track.optString("title"), track.optString("description"),
                        track.optString("path"), track.optString("trackType"), read.artworkUrl));
            }
            return read;
        }

        /**
         * Writes the playlist with the time of saving.
         */
        void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            String text;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("description", playlist.description);
                out.put("artworkUrl", playlist.artworkUrl);
                out.put("author", playlist.author);
                out.put("genre", playlist.genre);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("path", item.path);
                    track.put("trackType", item.trackType);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                text = out.toString();
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
            state = LoadState.DONE;
        }

        boolean hasFailed() { return state == LoadState.FAILED; }

        boolean isCancelled() { return state == LoadState.CANCELLED; }

        boolean isPending() { return state == LoadState.PENDING; }

        boolean isLoading() { return state == LoadState.LOADING; }

        boolean isSaving() { return state == LoadState.SAVING; }
    }

    /**
     * Makes a playlist of the given id, name and metadata from parallel arrays of track files,
     * titles, descriptions and types. cancel() from another thread stops it.
     */
    public static class PlaylistBuilder {
        private enum BuildState { PENDING, EXPANDING, DONE, CANCELLED }

        private volatile BuildState state = BuildState.PENDING;
        private final Playlist playlist;
        String description;
        String artworkUrl;
        String author;
        String genre;

        PlaylistBuilder(String id, String name) {
            playlist = new Playlist(id, name);
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == BuildState.PENDING) state = BuildState.EXPANDING;
            for (int i = 0; i < files.length && state != BuildState.CANCELLED; i++) {
                playlist.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i], artworkUrl));
            }
            return this;
        }

        /**
         * Returns the new playlist, or null once cancelled.
         */
        Playlist build() {
            if (state == BuildState.CANCELLED) return null;
            playlist.description = description;
            playlist.artworkUrl = artworkUrl;
            playlist.author = author;
            playlist.genre = genre;
            state = BuildState.DONE;
            return playlist;
        }

        void cancel() { state = BuildState.CANCELLED; }

        boolean isCancelled() { return state == BuildState.CANCELLED; }

        boolean isPending() { return state == BuildState.PENDING; }

        boolean isExpanding() { return state == BuildState.EXPANDING; }
    }
}
