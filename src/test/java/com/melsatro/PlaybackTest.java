/*
 * Robolectric tests of playback: the player panel on the main screen, the queue screen, the row
 * menus that add to the queue, and the music service driven through a MediaControllerCompat. setUp
 * registers a ShadowMediaPlayer create listener, so the player field holds the most recently
 * created MediaPlayer; tests read its position, volume and state. Queues are compared as strings
 * of title initials, M, N, R and S for the four fixture songs, built by queue. After each action,
 * waitSong or endSong advances the main looper so the service's delayed song loading has run
 * before the assertions.
 */
package com.melsatro;

import static com.melsatro.Fixture.tab;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.melsatro.activity.AlbumDetailActivity;
import com.melsatro.activity.MainActivity;
import com.melsatro.activity.QueueActivity;
import com.melsatro.adapter.SongQueueAdapter;
import com.melsatro.fragment.AlbumFragment;
import com.melsatro.fragment.TrackFragment;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import host.Host;

/** The player panel, the queue and what drives the music service. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File music;
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        // The listener is registered before any screen or service exists, and each new player
        // replaces the last, so player is always the newest one.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        music = Fixture.media(tmp.getRoot());
    }

    @Test
    public void playerPanelPlaysSkipsSeeksSwipesAndExpands() {
        // Row 0 in title order is Morning Light, which is now playing.
        MainActivity main = playTrack(0);
        MediaControllerCompat c = MediaControllerCompat.getMediaController(main);
        click(main, R.id.btnPlay);
        assertEquals(STATE_PAUSED, c.getPlaybackState().getState());
        SeekBar bar = main.findViewById(R.id.songFullProgressBar);
        bar.setProgress(1000);
        // setProgress alone does not seek; calling the listener's onStopTrackingTouch simulates
        // releasing the thumb, and the player then sits at 1000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Host.settle();
        assertEquals(1000, player.getCurrentPosition());
        click(main, R.id.btnPlayFull);
        assertEquals(STATE_PLAYING, c.getPlaybackState().getState());
        click(main, R.id.btnNext);
        assertEquals("Night Drive", ((TextView) main.findViewById(R.id.miniPanel)
                .findViewById(R.id.textTitle)).getText().toString());
        click(main, R.id.btnPreviousFull);
        assertEquals("Morning Light", ((TextView) main.findViewById(R.id.textTitleFull)).getText().toString());
        // Next then previous returns to Morning Light, this time through the mini-panel button.
        click(main, R.id.btnNextFull);
        click(main, R.id.btnPrevious);
        assertEquals("Morning Light", playing(c));

        // Drawing first gives the pager a width; dragging left by 70% of it turns to the next
        // page, which plays the song at index 1.
        Host.draw(main);
        ViewPager pager = main.findViewById(R.id.pager_album_art);
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        waitSong();
        assertEquals("Night Drive", playing(c));
        assertEquals(1, Preferences.getInstance().loadSongIndex(app));

        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        // imgCollapse toggles the panel, and drawing lets the slide finish before the state is
        // read.
        main.findViewById(R.id.imgCollapse).performClick();
        Host.draw(main);
        assertEquals(PanelState.EXPANDED, panel.getPanelState());
        main.findViewById(R.id.imgCollapse).performClick();
        Host.draw(main);
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());
    }

    @Test
    public void shuffleToggleRepeatButtonAndEndOfTrack() throws Exception {
        // Row 3 in title order is Static Bloom, the last song.
        MainActivity main = playTrack(3);
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        click(main, R.id.btnShuffle);
        assertTrue(Preferences.getInstance().loadShuffle(app));
        // Shuffling keeps the current song first at index 0 and mixes the rest, so only the sorted
        // initials are checked.
        assertEquals('S', queue(app).charAt(0));
        assertEquals(0, Preferences.getInstance().loadSongIndex(app));
        assertEquals("MNRS", sorted(queue(app)));
        click(main, R.id.btnShuffle);
        assertFalse(Preferences.getInstance().loadShuffle(app));
        // Turning shuffle off restores title order, and the index returns to 3, where Static Bloom
        // sits.
        assertEquals("MNRS", queue(app));
        assertEquals(3, Preferences.getInstance().loadSongIndex(app));
        Fixture.assertPoolThreadsEnd(threads);

        click(main, R.id.btnRepeat);
        // Each press steps the repeat mode: 1, then 2, then back to 0.
        assertEquals(1, Preferences.getInstance().loadRepeat(app));
        // repeat all: the last song ends and the first one plays
        endSong();
        assertEquals("Morning Light", playing(MediaControllerCompat.getMediaController(main)));
        assertTrue(player.isPlaying());
        click(main, R.id.btnRepeat);
        assertEquals(2, Preferences.getInstance().loadRepeat(app));
        click(main, R.id.btnRepeat);
        assertEquals(0, Preferences.getInstance().loadRepeat(app));
    }

    @Test
    public void shuffleAllButtonPlaysTheAlbumShuffled() {
        // The first song, Morning Light, belongs to First Steps, so the shuffled queue holds just
        // its two songs.
        AlbumDetailActivity album = Fixture.albumScreen(ListHelper.getInstance().getAllSongList(app).get(0));
        click(album, R.id.fabShuffle);
        assertTrue(Preferences.getInstance().loadShuffle(app));
        assertEquals("MN", sorted(queue(app)));
        MediaControllerCompat c = MediaControllerCompat.getMediaController(album);
        assertEquals(STATE_PLAYING, c.getPlaybackState().getState());
        // The song that plays is the first entry of the shuffled queue.
        assertEquals(queue(app).charAt(0), playing(c).charAt(0));
    }

    @Test
    public void queueScreenPlaysDragsRemovesAndSavesAsPlaylist() {
        // Night Drive plays from a queue in title order: M, N, R, S.
        playTrack(1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Road");
        // The new playlist's id is read from the inserted row's uri and used below to read its
        // members.
        long playlist = ContentUris.parseId(app.getContentResolver()
                .insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        QueueActivity screen = Robolectric.buildActivity(QueueActivity.class).setup().get();
        Host.settle();
        RecyclerView rows = screen.findViewById(R.id.songList);
        // Queue position 2 is River Song.
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.llContent).performClick();
        waitSong();
        assertEquals("River Song", playing(MediaControllerCompat.getMediaController(screen)));

        SongQueueAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(rows.getAdapter(), SongQueueAdapter.class);
        adapter.onItemDragStarted(0);
        // Dragging row 0 to 3 moves Morning Light to the end, giving NRSM; River Song, still
        // playing, is now at index 1.
        adapter.onMoveItem(0, 3);
        adapter.onItemDragFinished(0, 3, true);
        waitSong();
        assertEquals("NRSM", queue(app));
        assertEquals(1, Preferences.getInstance().loadSongIndex(app));

        // Removing Night Drive, at index 0, gives RSM; the index drops to 0 and River Song keeps
        // playing.
        rowMenu(rows, "Night Drive", R.id.menu_remove_from_queue);
        assertEquals("RSM", queue(app));
        assertEquals(0, Preferences.getInstance().loadSongIndex(app));
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("River Song", playing(MediaControllerCompat.getMediaController(screen)));

        screen.findViewById(R.id.fab).performClick();
        Host.settle();
        RecyclerView choices = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        // Position 1 in the choices is the existing playlist Road; position 0, used below, creates
        // a new one.
        choices.findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.settle();
        assertEquals("RSM", members(playlist));

        // or to a playlist made there
        screen.findViewById(R.id.fab).performClick();
        Host.settle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView()
                .findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.settle();
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        name.getInputEditText().setText("Trip");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        Host.settle();
        // The playlist made in the dialog is expected at the next id after Road.
        assertEquals("RSM", members(playlist + 1));
    }

    @Test
    public void addToQueueAndPlayNextForSongsAndAlbums() {
        MainActivity main = playTrack(0);
        RecyclerView tracks = tab(main, TrackFragment.class);
        // Play next puts Static Bloom right after the current song: M, S, N, R, S.
        rowMenu(tracks, "Static Bloom", R.id.menu_play_next);
        assertEquals("MSNRS", queue(app));
        // Add to queue appends River Song at the end.
        rowMenu(tracks, "River Song", R.id.menu_add_to_queue);
        assertEquals("MSNRSR", queue(app));
        RecyclerView albums = tab(main, AlbumFragment.class);
        // An album's play next inserts its songs (M, N) after the current song, so MSNRSR becomes
        // MMNSNRSR; add to queue then appends M, N.
        rowMenu(albums, "First Steps", R.id.menu_play_next);
        assertEquals("MMNSNRSR", queue(app));
        rowMenu(albums, "First Steps", R.id.menu_add_to_queue);
        assertEquals("MMNSNRSRMN", queue(app));
        // Adding never moves the current song, so the index stays 0 and two presses of next land
        // on index 2, Night Drive.
        assertEquals(0, Preferences.getInstance().loadSongIndex(app));
        click(main, R.id.btnNext);
        click(main, R.id.btnNext);
        assertEquals("Night Drive", playing(MediaControllerCompat.getMediaController(main)));

        // a screen whose controller is not attached (yet) sends nothing
        AlbumDetailActivity album = Fixture.albumScreen(ListHelper.getInstance().getAllSongList(app).get(0));
        // With no controller attached to the screen, both menu actions send nothing and the queue
        // stays as it was.
        MediaControllerCompat.setMediaController(album, null);
        rowMenu(album.findViewById(R.id.songList), "Night Drive", R.id.menu_add_to_queue);
        rowMenu(album.findViewById(R.id.songList), "Night Drive", R.id.menu_play_next);
        assertEquals("MMNSNRSRMN", queue(app));
    }

    @Test
    public void headsetUnplugMediaButtonsAndAudioFocus() throws Exception {
        MediaControllerCompat c = startQueue(app, 0);
        // The becoming-noisy broadcast, sent when a headset is unplugged, pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.settle();
        assertEquals(STATE_PAUSED, c.getPlaybackState().getState());

        // headset buttons reach the service through the app's MediaButtonReceiver
        app.sendBroadcast(button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        Host.settle();
        // A single play/pause press is acted on only once the double-tap window has passed, so the
        // looper is advanced by that timeout before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        Host.settle();
        assertEquals(STATE_PLAYING, c.getPlaybackState().getState());
        app.sendBroadcast(button(KeyEvent.KEYCODE_MEDIA_NEXT));
        waitSong();
        assertEquals("Night Drive", playing(c));

        // The last audio focus request carries the service's focus listener, which is called
        // directly below.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.settle();
        assertEquals(STATE_PAUSED, c.getPlaybackState().getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.settle();
        assertEquals(STATE_PLAYING, c.getPlaybackState().getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking sets the volume to 0.3 within the callback itself, since the test checks it
        // without settling; regaining focus restores 1.
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0.001f);
        // A permanent loss pauses the session and stops the player.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Host.settle();
        assertEquals(STATE_PAUSED, c.getPlaybackState().getState());
        assertFalse(player.isPlaying());
    }

    @Test
    public void openingAnAudioFilePlaysIt() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(music, "03-river-song.mp3")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        Host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitSong();
        MediaControllerCompat c = MediaControllerCompat.getMediaController(main);
        // A file opened from outside becomes a one-song queue.
        assertEquals("R", queue(app));
        assertEquals("River Song", playing(c));
        assertEquals(STATE_PLAYING, c.getPlaybackState().getState());

        // a content link from the media store
        Song song = ListHelper.getInstance().getAllSongList(app).get(3);
        view = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getSongId()));
        main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        Host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitSong();
        assertEquals("S", queue(app));
        assertEquals("Static Bloom", playing(MediaControllerCompat.getMediaController(main)));
    }

    @Test
    public void lastQueueAndPositionAreRestoredWhenTheServiceStarts() throws Exception {
        // River Song (index 2) is paused at 1200 ms and then stopped, so this state is what a new
        // service must restore.
        MediaControllerCompat c = startQueue(app, 2);
        c.getTransportControls().pause();
        Host.settle();
        c.getTransportControls().seekTo(1200);
        Host.settle();
        c.getTransportControls().stop();
        Host.settle();

        MediaControllerCompat restored = new MediaControllerCompat(app,
                Host.bindMusicService().getSessionToken());
        Host.settle();
        assertEquals("River Song", playing(restored));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, restored.getPlaybackState().getState());
        // The restored song is prepared at the saved position but stays paused.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
        assertEquals(1200, player.getCurrentPosition());
    }

    /** Stores all songs (by title) as the list and selects one, as the Tracks tab does. */
    static MediaControllerCompat startQueue(Context context, int index) throws Exception {
        // The list is stored first; list_change_key set to true then has the service load it
        // before playing the song at the given index.
        Preferences.getInstance().storeCurrentList(context, ListHelper.getInstance().getAllSongList(context));
        MediaControllerCompat c = new MediaControllerCompat(context, Fixture.service.getSessionToken());
        Bundle args = new Bundle();
        args.putBoolean("list_change_key", true);
        args.putInt("song_index_key", index);
        c.sendCommand("command_song_selected", args, null);
        waitSong();
        return c;
    }

    /** Settles, lets the service's 300 ms delay before loading a song pass, and settles again. */
    static void waitSong() {
        Fixture.idle(300);
    }

    /** Lets the playing song reach its end (and the next one start). */
    static void endSong() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Fixture.SONG_LENGTH));
        waitSong();
    }

    /** The stored queue as the titles' initials. */
    static String queue(Context context) {
        StringBuilder initials = new StringBuilder();
        for (Song song : Preferences.getInstance().loadCurrentSongList(context)) {
            // Only the first letter is kept, which is enough because the four fixture titles start
            // with different letters.
            initials.append(song.getTitle().charAt(0));
        }
        return initials.toString();
    }

    /** The playlist's members as the titles' initials, in play order. */
    private String members(long playlist) {
        // Members are read in play_order so the string matches the queue order that was saved.
        Cursor members = app.getContentResolver().query(MediaStore.Audio.Playlists.Members
                .getContentUri("external", playlist), new String[]{"title"}, null, null, "play_order");
        StringBuilder initials = new StringBuilder();
        while (members.moveToNext()) {
            initials.append(members.getString(0).charAt(0));
        }
        members.close();
        return initials.toString();
    }

    static String playing(MediaControllerCompat c) {
        return c.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
    }

    private static String sorted(String s) {
        char[] chars = s.toCharArray();
        // Sorting the initials lets a shuffled queue be compared by its contents alone.
        Arrays.sort(chars);
        return new String(chars);
    }

    private static Intent button(int keyCode) {
        // Only a key-down event is sent, which is enough for the press to act.
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private MainActivity playTrack(int row) {
        MainActivity main = Fixture.main();
        RecyclerView list = tab(main, TrackFragment.class);
        // Rows are in title order: 0 Morning Light, 1 Night Drive, 2 River Song, 3 Static Bloom.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        waitSong();
        return main;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Every control click is followed by waitSong, because it may start a delayed song load.
        waitSong();
    }

    /** Opens the menu of the row showing the title and chooses the item. */
    private static void rowMenu(RecyclerView rows, String title, int item) {
        // Walks adapter positions and needs a bound holder for each; the few fixture rows are all
        // laid out.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(((TextView) row.findViewById(R.id.textTitle)).getText().toString())) {
                row.findViewById(R.id.imgMenu).performClick();
                // The row's menu button opens a popup, and its chosen item's handler runs as a tap
                // on it would.
                ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
                waitSong();
                return;
            }
        }
        // Fails with the title when no row shows it.
        fail(title);
    }
}
