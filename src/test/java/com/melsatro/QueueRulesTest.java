/*
 * Exercises MusicService's queue commands and transport controls through a MediaControllerCompat
 * bound to Fixture.service's session token. Each check reads four things: the stored queue as
 * initials via queue(app), the index Preferences holds, the playing title, and the session's
 * playback state. setUp adds a fifth song by copying Morning Light's file, retitling it Echo Park
 * and scanning it. ShadowMediaPlayer's create listener keeps the newest player so tests can check
 * whether it is prepared or playing. Every command goes through send, which waits for the song
 * afterwards so the service has acted before assertions run.
 */
package com.melsatro;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static com.melsatro.PlaybackTest.endSong;
import static com.melsatro.PlaybackTest.playing;
import static com.melsatro.PlaybackTest.queue;
import static com.melsatro.PlaybackTest.waitSong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;

import com.google.gson.Gson;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.Host;

/**
 * The queue rules of MusicService's commands, sent through a media controller as the screens send
 * them. Songs by title: Echo Park, Morning Light, Night Drive, River Song, Static Bloom; queues
 * are written as the titles' initials.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaPlayer player;
    private List<Song> songs;
    private MediaControllerCompat c;

    @Before
    public void setUp() throws Exception {
        // The listener overwrites player on each creation, so player is always the most recently
        // created MediaPlayer.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        File music = Fixture.media(tmp.getRoot());
        File echo = new File(music, "05-echo-park.mp3");
        // The copy keeps Morning Light's other tags; only the title changes. After commit and
        // scan, the store lists Echo Park as a separate song.
        Files.copy(new File(music, "01-morning-light.mp3").toPath(), echo.toPath());
        AudioFile file = AudioFileIO.read(echo);
        file.getTag().setField(FieldKey.TITLE, "Echo Park");
        file.commit();
        Host.scan(echo);
        Fixture.longSongs(app);
        // Loaded once, after the scan, so song(char) can find Echo Park as well.
        songs = ListHelper.getInstance().getAllSongList(app);
        // A controller for tests that never call start; start replaces it with the one
        // PlaybackTest.startQueue returns.
        c = new MediaControllerCompat(app, Fixture.service.getSessionToken());
    }

    @Test
    public void deleteSongFollowsThePlayingSongOrPlaysTheNext() throws Exception {
        // Queue EMNRS with Night Drive at index 2. Deleting S after it keeps index 2. Deleting E
        // before it shifts Night Drive to index 1. Deleting Night Drive itself plays River Song,
        // which moves into index 1.
        start(2);
        send("command_delete_song", args("song_id_key", song('S').getSongId()));
        assertQueue("EMNR", 2, "Night Drive");
        send("command_delete_song", args("song_id_key", song('E').getSongId()));
        assertQueue("MNR", 1, "Night Drive");
        send("command_delete_song", args("song_id_key", song('N').getSongId()));
        assertQueue("MR", 1, "River Song");
    }

    @Test
    public void deleteSongListPlaysTheSongAfterTheDeletedOneOrKeepsPlaying() throws Exception {
        start(2);
        // Night Drive at index 2 is among the deleted, so River Song, the next survivor after it,
        // plays at index 1 of MRS.
        send("command_delete_song_list", args("song_list_key", json("EN")));
        assertQueue("MRS", 1, "River Song");

        // River Song plays at index 3. E and M are both before it, so it keeps playing at index 1,
        // and the next skip reaches Static Bloom.
        start(3);
        send("command_delete_song_list", args("song_list_key", json("EM")));
        assertQueue("NRS", 1, "River Song");
        c.getTransportControls().skipToNext();
        waitSong();
        assertEquals("Static Bloom", playing(c));
    }

    @Test
    public void removeFromQueueFollowsThePlayingSongOrPlaysTheNext() throws Exception {
        start(2);
        // the queue screen stores the shifted index before it sends the command
        Preferences.getInstance().storeSongIndex(app, 1);
        send("command_remove_from_queue", args("song_index_key", 0));
        assertQueue("MNRS", 1, "Night Drive");
        Preferences.getInstance().storeSongIndex(app, 0);
        // Removing index 1, the playing Night Drive, leaves MRS with River Song playing at index
        // 1.
        send("command_remove_from_queue", args("song_index_key", 1));
        assertQueue("MRS", 1, "River Song");
    }

    @Test
    public void moveSongKeepsThePlayingSong() throws Exception {
        // Queue EMNRS, Night Drive at 2. Moving S to the front gives SEMNR with Night Drive at 3.
        // Moving Night Drive from 3 to 1 gives SNEMR. Moving S to the end gives NEMRS with Night
        // Drive at 0, so the next skip plays Echo Park.
        start(2);
        move(4, 0, 3);
        assertQueue("SEMNR", 3, "Night Drive");
        move(3, 1, 1);
        assertQueue("SNEMR", 1, "Night Drive");
        move(0, 4, 0);
        assertQueue("NEMRS", 0, "Night Drive");
        c.getTransportControls().skipToNext();
        waitSong();
        assertEquals("Echo Park", playing(c));
    }

    @Test
    public void addToQueueAndPlayNextOnEmptyAndFullQueues() {
        // No start call, so the queue begins empty; play next on an empty queue makes N the whole
        // queue, prepared but paused.
        send("command_play_next", args("song_object_key", new Gson().toJson(song('N'))));
        assertEquals("N", queue(app));
        assertPreparedNotStarted("Night Drive");

        // The stored index is -1 here, and removing the only song leaves an empty queue, a stopped
        // state and no metadata.
        Preferences.getInstance().storeSongIndex(app, -1);
        send("command_remove_from_queue", args("song_index_key", 0));
        assertEquals("", queue(app));
        assertEquals(STATE_STOPPED, c.getPlaybackState().getState());
        assertNull(c.getMetadata());

        send("command_add_to_queue", args("song_object_key", new Gson().toJson(song('M'))));
        assertPreparedNotStarted("Morning Light");
        send("command_add_to_queue", args("song_object_key", new Gson().toJson(song('S'))));
        // Play next puts R right after the playing M, ahead of the queued S, and the index stays
        // 0.
        send("command_play_next", args("song_object_key", new Gson().toJson(song('R'))));
        assertEquals("MRS", queue(app));
        assertEquals(0, Preferences.getInstance().loadSongIndex(app));
    }

    @Test
    public void skipWrapsRepeatOffStopsRepeatOneReplaysShuffleOffRestores() throws Exception {
        // Static Bloom plays at index 4. Next wraps to Echo Park at 0, and previous wraps back to
        // Static Bloom.
        start(4);
        c.getTransportControls().skipToNext();
        waitSong();
        assertEquals("Echo Park", playing(c));
        c.getTransportControls().skipToPrevious();
        waitSong();
        assertEquals("Static Bloom", playing(c));

        // Static Bloom is the last song, and with repeat not set, its end stops playback while it
        // stays the current song.
        endSong();
        assertEquals(STATE_STOPPED, c.getPlaybackState().getState());
        assertEquals("Static Bloom", playing(c));
        assertFalse(player.isPlaying());

        // With repeat stored as 2, previous moves to River Song at 3. Its end plays River Song
        // again at the same index.
        Preferences.getInstance().storeRepeat(app, 2);
        c.getTransportControls().skipToPrevious();
        waitSong();
        endSong();
        assertQueue("EMNRS", 3, "River Song");
        assertTrue(player.isPlaying());

        Preferences.getInstance().storeShuffle(app, true);
        send("command_shuffle_on", null);
        // Shuffling keeps the playing River Song first at index 0 and keeps all five songs.
        assertEquals('R', queue(app).charAt(0));
        assertEquals(5, queue(app).length());
        assertEquals(0, Preferences.getInstance().loadSongIndex(app));
        Preferences.getInstance().storeShuffle(app, false);
        send("command_shuffle_off", null);
        // Shuffle off restores the order EMNRS with River Song back at index 3.
        assertQueue("EMNRS", 3, "River Song");
    }

    /** Stores all songs as the list and plays the one at index, as the Tracks tab does. */
    private void start(int index) throws Exception {
        c = PlaybackTest.startQueue(app, index);
    }

    private void send(String command, Bundle args) {
        // No result receiver is passed, and send waits for the song once the command is sent.
        c.sendCommand(command, args, null);
        waitSong();
    }

    private void move(int from, int to, int storedIndex) {
        // the queue screen stores where the playing song lands before it sends the move
        Preferences.getInstance().storeSongIndex(app, storedIndex);
        Bundle args = args("move_from_position_key", from);
        args.putInt("move_to_position_key", to);
        send("command_move_song", args);
    }

    private void assertQueue(String queue, int index, String title) {
        assertEquals(queue, queue(app));
        assertEquals(index, Preferences.getInstance().loadSongIndex(app));
        assertEquals(title, playing(c));
        assertEquals(STATE_PLAYING, c.getPlaybackState().getState());
    }

    private void assertPreparedNotStarted(String title) {
        assertEquals(title, playing(c));
        assertEquals(STATE_PAUSED, c.getPlaybackState().getState());
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
        assertEquals(0, Preferences.getInstance().loadSongIndex(app));
    }

    private Song song(char initial) {
        for (Song song : songs) {
            // Returns the first song whose title starts with the initial. The five titles have
            // distinct initials, and one that matches none fails the test.
            if (song.getTitle().charAt(0) == initial) {
                return song;
            }
        }
        throw new AssertionError(initial);
    }

    private String json(String initials) {
        ArrayList<Song> list = new ArrayList<>();
        for (char initial : initials.toCharArray()) {
            list.add(song(initial));
        }
        // A JSON array of Song objects in the order the initials are given.
        return new Gson().toJson(list);
    }

    private static Bundle args(String key, Object value) {
        Bundle args = new Bundle();
        // Integer and Long values get typed puts; anything else, including null, is cast to
        // String. Song ids take the Long branch.
        if (value instanceof Integer) {
            args.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            args.putLong(key, (Long) value);
        } else {
            args.putString(key, (String) value);
        }
        return args;
    }
}
