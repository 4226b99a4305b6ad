/*
 * Drives the four player screens under Robolectric. Each screen first lists the placeholder tracks
 * it expands and saves, then, reopened on a playlist written by saveTracks, shows a progress
 * dialog while a track's tags load and a tags dialog after. A further test covers a track with no
 * path, one whose file is missing and one whose retriever throws. Host runs the playlist services
 * that the screens start, and the controller field holds the open screen so that each open and the
 * teardown destroy the one before.
 */
package com.rennelin.remixlampung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private final Host host = new Host();
    private ActivityController<? extends AudioplayerActivity> controller;

    @After
    public void close() {
        if (controller != null) controller.destroy();
        host.close();
    }

    /** Starts the screen as Android does and waits until it lists that many tracks. */
    private <T extends AudioplayerActivity> T open(Class<T> screen, int tracks) {
        // Only one screen runs at a time; the old one is destroyed before the new one is built.
        if (controller != null) controller.destroy();
        ActivityController<T> started = Robolectric.buildActivity(screen).setup();
        controller = started;
        // The track count, not a broadcast, signals that the screen's playlist has arrived; Host
        // fails the test after ten seconds.
        host.runUntil(() -> started.get().trackList.getCount() == tracks);
        return started.get();
    }

    private static void saveTracks(Class<?> screen, AudioItem... tracks) throws IOException {
        // The playlist is saved under the screen's simple name plus .playlist, which open then
        // lists, so the screen's playlistFile must give that name.
        Playlist playlist = new Playlist(screen.getSimpleName(), "Saved");
        for (AudioItem track : tracks) playlist.tracks.add(track);
        new Playlist.PlaylistFile(playlist).save(RuntimeEnvironment.getApplication(), screen.getSimpleName() + ".playlist");
    }

    /** The screen's dialog of that id while the screen has it, else null. */
    private static Dialog dialog(Activity screen, int id) {
        return shadowOf(screen).getDialogById(id);
    }

    /**
     * The first run lists the expanded placeholder tracks and saves them; a second start loads the
     * saved playlist, and choosing its track shows dialog 3, then dialog 2 with the track's tags.
     */
    private void listsTracksAndShowsTags(Class<? extends AudioplayerActivity> screen) throws IOException {
        AudioplayerActivity first = open(screen, 2);
        assertEquals("Placeholder track 2", first.trackList.getItemAtPosition(1));
        // Waiting for the file means the first screen's save cannot land after saveTracks and
        // overwrite it.
        host.runUntil(() -> first.getFileStreamPath(first.playlistFile()).exists());

        File song = File.createTempFile("song", ".mp3");
        // Robolectric's retriever returns only the metadata registered for a data source, so the
        // empty temp file gets tags this way.
        DataSource source = DataSource.toDataSource(song.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kopi Dangdut");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lampung");
        saveTracks(screen, new AudioItem("Tagged", "with tags", song.getPath(), "song", null));
        AudioplayerActivity second = open(screen, 1);
        second.trackList.performItemClick(null, 0, 0);
        // Checked right after the click, before the looper runs: dialog 3 is the progress dialog
        // shown while tags load.
        assertTrue(dialog(second, 3) instanceof ProgressDialog);
        host.runUntil(() -> dialog(second, 2) != null);
        assertTrue(dialog(second, 2).isShowing());
        // Once the tags arrive, dialog 3 is removed, not merely hidden, so getDialogById gives
        // null.
        assertNull(dialog(second, 3));
        String info = second.trackInfoText.getText().toString();
        assertTrue(info, info.contains("Tagged") && info.contains("Kopi Dangdut") && info.contains("Lampung"));
    }

    @Test
    public void player532d72fb68() throws IOException {
        listsTracksAndShowsTags(Audioplayer_1613106148_532d72fb68.class);
    }

    @Test
    public void playerC35ca27021() throws IOException {
        listsTracksAndShowsTags(Audioplayer_1613106978_c35ca27021.class);
    }

    @Test
    public void player1fae045a3b() throws IOException {
        listsTracksAndShowsTags(Audioplayer_1613107335_1fae045a3b.class);
    }

    @Test
    public void playerF695d74c8a() throws IOException {
        listsTracksAndShowsTags(Audioplayer_1613114270_f695d74c8a.class);
    }

    @Test
    public void trackWithoutFileOrTagsShowsTheItemOrAToast() throws IOException {
        File broken = File.createTempFile("broken", ".mp3");
        // Makes the retriever throw for this file, which TrackDataLoader reports as -3.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException("not audio"));
        saveTracks(Audioplayer_1613106148_532d72fb68.class,
                new AudioItem("No file", "only the item", "", "song", null),
                new AudioItem("Missing", "", "/no/such/track.mp3", "song", null),
                new AudioItem("Broken", "", broken.getPath(), "song", null));
        Audioplayer_1613106148_532d72fb68 screen = open(Audioplayer_1613106148_532d72fb68.class, 3);

        // With an empty path, dialog 2 shows the item's own text and no tags are read.
        screen.trackList.performItemClick(null, 0, 0);
        assertTrue(dialog(screen, 2).isShowing());
        assertTrue(screen.trackInfoText.getText().toString().contains("only the item"));

        for (String path : new String[] {"/no/such/track.mp3", broken.getPath()}) {
            ShadowToast.reset();
            // Index 1 is the missing file and index 2 the broken one, in the order they were
            // saved.
            screen.trackList.performItemClick(null, path.equals(broken.getPath()) ? 2 : 1, 0);
            host.runUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // trackDataError holds the path passed to onError, for -1 and -3 alike.
            assertEquals(path, screen.trackDataError);
            // No progress dialog is left open after an error.
            assertNull(dialog(screen, 3));
        }
    }
}
