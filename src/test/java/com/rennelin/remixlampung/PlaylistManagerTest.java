/*
 * Exercises the playlist manager services through intents that Host runs: save then load, saving
 * with no playlist, stale, missing, nameless and unreadable files, expanding from the resource
 * arrays with a save after it, and cancelling. The static import brings in one manager's action,
 * broadcast and extra names and its current-playlist accessors. roundTrip repeats load, expand,
 * save and reload for the other managers, building their names from each class's prefix. The
 * current playlist is static, so each test resets it to null, and loaded or expanded playlists
 * also reach AudioService.playlist.
 */
package com.rennelin.remixlampung;

import static com.rennelin.remixlampung.Audioplayer_1613106148_532d72fb68_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "test.playlist";
    private final Host host = new Host();
    /**
     * Host's context is the Robolectric Application, which readStatus and the is-busy checks take.
     */
    private final Context context = host.context;
    private final Application app = (Application) context;

    @Before
    public void listen() {
        host.listen(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_EXPANDED, BROADCAST_SAVED, BROADCAST_ERROR);
        // The current playlist is static and outlives a test, so it is reset first.
        setCurrentPlaylist(null);
    }

    @After
    public void close() {
        host.close();
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, context, Audioplayer_1613106148_532d72fb68_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    private Intent expandIntent() {
        // The four arrays supply each track's file, title, description and type; the tests expect
        // the second track to be Placeholder track 2.
        return intent(ACTION_EXPAND, FILE).putExtra(EXTRA_FILES_RES_ID, R.array.files_532d72fb68)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.titles_532d72fb68)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions_532d72fb68)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types_532d72fb68)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private static Playlist basicPlaylist(String id) {
        Playlist playlist = new Playlist(id, "Basic");
        playlist.description = "about it";
        playlist.artworkUrl = "file:///art.png";
        playlist.author = "someone";
        playlist.genre = "dangdut";
        return playlist;
    }

    @Test
    public void saveThenLoadGivesTheSavedPlaylist() {
        Playlist saved = basicPlaylist("p1");
        saved.tracks.add(new AudioItem("One", "first", "/music/one.mp3", "song", saved.artworkUrl));
        setCurrentPlaylist(saved);
        // SAVE writes whatever playlist is current; the intent carries only the file name.
        host.start(intent(ACTION_SAVE, FILE));
        assertEquals(FILE, host.await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));

        // Cleared so that any playlist present after LOAD can only have come from the file.
        setCurrentPlaylist(null);
        host.start(intent(ACTION_LOAD, FILE));
        assertEquals("p1", host.await(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Basic", loaded.name);
        assertEquals("dangdut", loaded.genre);
        assertEquals("someone", loaded.author);
        assertEquals("/music/one.mp3", loaded.tracks.get(0).path);
        assertEquals("file:///art.png", loaded.tracks.get(0).imageUrl);
        // Loading also hands the same playlist object to AudioService.
        assertSame(loaded, AudioService.playlist);
        // FRESH: the file was written moments ago, so it passes the age check.
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        assertFalse(isLoadingOrExpanding(app));
    }

    @Test
    public void saveWithoutPlaylistFails() {
        host.start(intent(ACTION_SAVE, FILE));
        // With no current playlist the save broadcasts ERROR with status ERROR_SAVING and writes
        // no file.
        assertEquals("ERROR_SAVING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertFalse(new File(context.getFilesDir(), FILE).exists());
    }

    @Test
    public void loadTellsStaleMissingAndNamelessFilesApart() throws IOException {
        // 90,000,000 ms is 25 hours, old enough for the plain load to report STALE.
        long dayAndHourAgo = System.currentTimeMillis() - 90000000L;
        try (FileOutputStream out = context.openFileOutput(FILE, 0)) {
            out.write(("{\"timestamp\":" + dayAndHourAgo + ",\"id\":\"old\",\"name\":\"Old\",\"tracks\":[]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        host.start(intent(ACTION_LOAD, FILE));
        // A stale file goes out on PLAYLIST_NOT_LOADED, not ERROR, and leaves the current playlist
        // null.
        assertEquals("STALE", host.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertNull(getCurrentPlaylist());

        // createLoadIntent turns the age check off.
        host.start(createLoadIntent(context, FILE));
        assertEquals("old", host.await(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));

        host.received.clear();
        host.start(intent(ACTION_LOAD, "missing.playlist"));
        assertEquals("NOT_FOUND", host.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        // An empty file name gives an ERROR broadcast and keeps the playlist already loaded.
        host.start(intent(ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertEquals("old", getCurrentPlaylist().id);

        host.received.clear();
        writeNoPlaylist();
        host.start(intent(ACTION_LOAD, FILE));
        // Unparseable content is reported as ERROR_LOADING, but on PLAYLIST_NOT_LOADED, unlike the
        // empty name above.
        assertEquals("ERROR_LOADING", host.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        // After every failure above, the loading flag is cleared.
        assertFalse(isLoadingOrExpanding(app));
    }

    private void writeNoPlaylist() throws IOException {
        try (FileOutputStream out = context.openFileOutput(FILE, 0)) {
            out.write("no playlist".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void expandMakesTracksFromTheArraysAndSavesThem() {
        Playlist basic = basicPlaylist("p2");
        setCurrentPlaylist(basic);
        // AudioService holds the basic playlist first, so assertSame below shows that the expand
        // replaced it.
        AudioService.onPlaylistLoaded(basic);
        host.start(expandIntent());
        // With SAVE_AFTER_EXPANDING set, EXPANDED comes first and SAVED follows for the same file.
        assertEquals("p2", host.await(BROADCAST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(FILE, host.await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("Placeholder track 2", expanded.tracks.get(1).title);
        assertEquals("placeholder_track_2.mp3", expanded.tracks.get(1).path);
        // Tracks made by the expand take the playlist's artworkUrl as their image.
        assertEquals("file:///art.png", expanded.tracks.get(1).imageUrl);
        assertEquals("about it", expanded.description);
        assertEquals("someone", expanded.author);
        assertSame(expanded, AudioService.playlist);
        // After the save the status ends at SAVED, not EXPANDED.
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertTrue(new File(context.getFilesDir(), FILE).exists());

        setCurrentPlaylist(null);
        // Expanding with no current playlist fails with ERROR_EXPANDING.
        host.start(expandIntent());
        assertEquals("ERROR_EXPANDING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelEndsTheLoadsAndExpandsAfterIt() {
        setCurrentPlaylist(basicPlaylist("p3"));
        // CANCEL is sent before any work, yet both the later load and the later expand end
        // cancelled, so the cancel holds for what follows it.
        host.start(intent(ACTION_CANCEL, null));
        host.start(intent(ACTION_LOAD, FILE));
        assertEquals("CANCELLED_LOADING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        host.received.clear();
        host.start(expandIntent());
        assertEquals("CANCELLED_EXPANDING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        // No saving or expanding flag is left set after the cancelled work.
        assertFalse(isSavingOrExpanding(app));
    }

    /** Load (none yet), expand and save, then load what was saved. */
    private void roundTrip(Class<?> manager, String prefix, String extraPrefix, Consumer<Playlist> setCurrent,
                           Supplier<Playlist> current, BiFunction<Context, String, Intent> loadIntent) throws IOException {
        // Each manager has its own action and broadcast prefix and its own extra prefix, so the
        // names are built here.
        host.listen(prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.PLAYLIST_LOADED");
        setCurrent.accept(null);
        // Robolectric gives each test an empty files directory, so the first load finds nothing.
        host.start(loadIntent.apply(context, FILE));
        assertEquals("NOT_FOUND", host.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(extraPrefix + "extra.STATUS"));
        host.received.clear();
        writeNoPlaylist();
        host.start(loadIntent.apply(context, FILE));
        assertEquals("ERROR_LOADING", host.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(extraPrefix + "extra.STATUS"));
        // The expand needs a current playlist, set through this manager's own setter.
        setCurrent.accept(basicPlaylist("rt"));
        host.start(new Intent(prefix + "action.EXPAND", null, context, manager)
                .putExtra(extraPrefix + "extra.FILES_RES_ID", R.array.files_532d72fb68)
                .putExtra(extraPrefix + "extra.TITLES_RES_ID", R.array.titles_532d72fb68)
                .putExtra(extraPrefix + "extra.DESCRIPTIONS_RES_ID", R.array.descriptions_532d72fb68)
                .putExtra(extraPrefix + "extra.TRACK_TYPES_RES_ID", R.array.track_types_532d72fb68)
                .putExtra(extraPrefix + "extra.FILENAME", FILE)
                .putExtra(extraPrefix + "extra.SAVE_AFTER_EXPANDING", true));
        // Only PLAYLIST_SAVED is awaited; it comes after the expand has finished.
        host.await(prefix + "broadcast.PLAYLIST_SAVED");
        // For these managers too, the expanded playlist reaches AudioService.
        assertSame(current.get(), AudioService.playlist);
        setCurrent.accept(null);
        host.start(loadIntent.apply(context, FILE));
        host.await(prefix + "broadcast.PLAYLIST_LOADED");
        // The reload brings back the id, the genre and the expanded tracks from the file.
        assertEquals("rt", current.get().id);
        assertEquals("dangdut", current.get().genre);
        assertEquals("Placeholder track 2", current.get().tracks.get(1).title);
    }

    @Test
    public void e3093cfc28RoundTrip() throws IOException {
        // This manager's prefix comes from getPrefix; the others use getActionPrefix.
        roundTrip(Audioplayer_1613104749_e3093cfc28_PlaylistManager.class,
                Audioplayer_1613104749_e3093cfc28_PlaylistManager.getPrefix(), "com.exampledev.remixlampung.PlaylistManager.",
                Audioplayer_1613104749_e3093cfc28_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1613104749_e3093cfc28_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1613104749_e3093cfc28_PlaylistManager::createLoadIntent);
    }

    @Test
    public void c35ca27021RoundTrip() throws IOException {
        roundTrip(Audioplayer_1613106978_c35ca27021_PlaylistManager.class,
                Audioplayer_1613106978_c35ca27021_PlaylistManager.getActionPrefix(), "com.examplestudio.remixlampung.PlaylistManager.",
                Audioplayer_1613106978_c35ca27021_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1613106978_c35ca27021_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1613106978_c35ca27021_PlaylistManager::createLoadIntent);
    }

    @Test
    public void fae045a3bRoundTrip() throws IOException {
        // This manager names its accessors setLoadedPlaylist and getLoadedPlaylist.
        roundTrip(Audioplayer_1613107335_1fae045a3b_PlaylistManager.class,
                Audioplayer_1613107335_1fae045a3b_PlaylistManager.getActionPrefix(), "com.rennelin.remixlampung.PlaylistManager.",
                Audioplayer_1613107335_1fae045a3b_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1613107335_1fae045a3b_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1613107335_1fae045a3b_PlaylistManager::createLoadIntent);
    }

    @Test
    public void f695d74c8aRoundTrip() throws IOException {
        roundTrip(Audioplayer_1613114270_f695d74c8a_PlaylistManager.class,
                Audioplayer_1613114270_f695d74c8a_PlaylistManager.getActionPrefix(), "com.rennelin.remixlampung.PlaylistManager.",
                Audioplayer_1613114270_f695d74c8a_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1613114270_f695d74c8a_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1613114270_f695d74c8a_PlaylistManager::createLoadIntent);
    }
}
