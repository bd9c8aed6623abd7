/*
 * Drives song, album and artist operations from the main screen's tabs, its player panel and the
 * detail screens. Effects are checked in the rows shown, in the media store read through the
 * ContentResolver, in the music files (existence, jaudiotagger tags, raw bytes) and in the current
 * queue Preferences stores. Intents the screens start are taken from Robolectric's shadow and
 * either checked or used to build the next activity. stored() sorts by title, the same order as
 * the Tracks rows, so a row index also indexes its column values. play() builds a queue where a
 * test needs one, and tagEditor() with check() drive the song tag editor.
 */
package com.melsatro;

import static com.melsatro.Fixture.choose;
import static com.melsatro.Fixture.chooseInMenu;
import static com.melsatro.Fixture.click;
import static com.melsatro.Fixture.dialog;
import static com.melsatro.Fixture.idle;
import static com.melsatro.Fixture.rows;
import static com.melsatro.Fixture.tab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.melsatro.activity.AlbumDetailActivity;
import com.melsatro.activity.ArtistDetailActivity;
import com.melsatro.activity.MainActivity;
import com.melsatro.activity.SongTagEditorActivity;
import com.melsatro.fragment.AlbumFragment;
import com.melsatro.fragment.ArtistFragment;
import com.melsatro.fragment.TrackFragment;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class SongOperationsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ContentResolver resolver;
    private File music;
    private MainActivity main;
    /** Tracks tab: Morning Light, Night Drive, River Song, Static Bloom. */
    private RecyclerView tracks;

    @Before
    public void setUp() throws Exception {
        // Keeps the media folder so file() can point at the song files the tests delete, retag or
        // compare.
        music = Fixture.media(tmp.getRoot());
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        main = Fixture.main();
        tracks = tab(main, TrackFragment.class);
    }

    @Test
    public void deleteSongThenAlbum() {
        // Playing row 0 stores all four songs as the queue, so each deletion can be checked
        // against it.
        play(0);
        // Row 2 is River Song; confirming removes its row, its store entry, its file and its place
        // in the queue.
        choose(tracks, 2, R.id.menu_delete_song);
        click(DialogAction.POSITIVE);
        List<String> left = Arrays.asList("Morning Light", "Night Drive", "Static Bloom");
        assertEquals(left, rows(tracks));
        assertEquals(left, stored("title"));
        assertFalse(file("03-river-song").exists());
        assertEquals(left, queue());

        RecyclerView albums = tab(main, AlbumFragment.class);
        choose(albums, rows(albums).indexOf("First Steps"), R.id.menu_delete);
        click(DialogAction.POSITIVE);
        // Waits 400 ms before checking the album's two songs are gone from the tab, store, files
        // and queue.
        idle(400);
        assertFalse(rows(albums).contains("First Steps"));
        assertEquals(Arrays.asList("Static Bloom"), rows(tracks));
        assertEquals(Arrays.asList("Static Bloom"), stored("title"));
        assertFalse(file("01-morning-light").exists());
        assertFalse(file("02-night-drive").exists());
        assertEquals(Arrays.asList("Static Bloom"), queue());

        // a screen whose controller is not attached (yet) still deletes the song
        AlbumDetailActivity album = Fixture.albumScreen(ListHelper.getInstance().getAllSongList(app).get(0));
        MediaControllerCompat.setMediaController(album, null);
        choose(album.findViewById(R.id.songList), 0, R.id.menu_delete_song);
        click(DialogAction.POSITIVE);
        assertFalse(file("04-static-bloom").exists());
    }

    @Test
    public void editSongAlbumAndArtistTags() throws Exception {
        // Row 1 is Night Drive; the new title reaches both the file tag and the store, and the
        // editor finishes.
        SongTagEditorActivity editor = tagEditor(1);
        ((EditText) editor.findViewById(R.id.editTextTitle)).setText("Night Ride");
        check(editor);
        assertEquals("Night Ride", tag("02-night-drive", FieldKey.TITLE));
        assertEquals(Arrays.asList("Morning Light", "Night Ride", "River Song", "Static Bloom"),
                stored("title"));
        assertTrue(editor.isFinishing());

        // a file with no tag yet gets one
        AudioFileIO.delete(AudioFileIO.read(file("02-night-drive")));
        RecyclerView albums = tab(main, AlbumFragment.class);
        choose(albums, rows(albums).indexOf("First Steps"), R.id.menu_edit_tags);
        assertEquals("First Steps", dialog().getInputEditText().getText().toString());
        dialog().getInputEditText().setText("Second Steps");
        click(DialogAction.POSITIVE);
        assertEquals("Second Steps", tag("01-morning-light", FieldKey.ALBUM));
        assertEquals("Second Steps", tag("02-night-drive", FieldKey.ALBUM));
        assertTrue(rows(albums).contains("Second Steps"));

        // Static Bloom's tag is stripped too, so the artist rename also writes a new tag from
        // nothing.
        AudioFileIO.delete(AudioFileIO.read(file("04-static-bloom")));
        RecyclerView artists = tab(main, ArtistFragment.class);
        choose(artists, rows(artists).indexOf("Kiko Reyes"), R.id.menu_edit_tags);
        dialog().getInputEditText().setText("Kiko Rey");
        click(DialogAction.POSITIVE);
        assertEquals("Kiko Rey", tag("04-static-bloom", FieldKey.ARTIST));
        assertTrue(rows(artists).contains("Kiko Rey"));
    }

    /**
     * Unchanged fields write nothing, a change of case alone is written; a track that is not a
     * number is written as "0", and the other fields with it.
     */
    @Test
    public void tagEditorRules() throws Exception {
        File song = file("01-morning-light");
        AudioFile audio = AudioFileIO.read(song);
        // With the track field removed, the unchanged check must not write a track either; the
        // byte-for-byte comparison proves nothing was written.
        audio.getTag().deleteField(FieldKey.TRACK);
        audio.commit();
        byte[] before = Files.readAllBytes(song.toPath());
        SongTagEditorActivity editor = tagEditor(0);
        check(editor);
        assertTrue(editor.isFinishing());
        assertArrayEquals(before, Files.readAllBytes(song.toPath()));

        // a change of letter case alone is a change
        editor = tagEditor(0);
        ((EditText) editor.findViewById(R.id.editTextTitle)).setText("MORNING LIGHT");
        check(editor);
        assertEquals("MORNING LIGHT", tag("01-morning-light", FieldKey.TITLE));

        editor = tagEditor(0);
        ((EditText) editor.findViewById(R.id.editTextTitle)).setText("Dawn");
        ((EditText) editor.findViewById(R.id.editTextTrack)).setText("7b");
        check(editor);
        assertEquals("Dawn", tag("01-morning-light", FieldKey.TITLE));
        assertEquals("0", tag("01-morning-light", FieldKey.TRACK));
    }

    /** An empty name, or the same name in other case and spacing, writes nothing. */
    @Test
    public void albumAndArtistTagEditsRefuseEmptyOrUnchangedName() throws Exception {
        byte[] before = Files.readAllBytes(file("01-morning-light").toPath());
        RecyclerView albums = tab(main, AlbumFragment.class);
        RecyclerView artists = tab(main, ArtistFragment.class);
        // Both names are refused: the empty one, and the album's own name in other case with added
        // spaces.
        for (String name : new String[]{"", " first STEPS "}) {
            choose(albums, rows(albums).indexOf("First Steps"), R.id.menu_edit_tags);
            dialog().getInputEditText().setText(name);
            click(DialogAction.POSITIVE);
        }
        for (String name : new String[]{"", "aria vale "}) {
            choose(artists, rows(artists).indexOf("Aria Vale"), R.id.menu_edit_tags);
            dialog().getInputEditText().setText(name);
            click(DialogAction.POSITIVE);
        }
        // Morning Light's file is in First Steps, and its bytes are unchanged after all four
        // refused edits.
        assertArrayEquals(before, Files.readAllBytes(file("01-morning-light").toPath()));
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsThenSetsIt() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for write_settings makes the action send the user to the
        // manage-write-settings screen for this package. No ringtone is set.
        shadowOf(ops).setMode("android:write_settings", Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        choose(tracks, 1, R.id.menu_set_as_ringtone);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.melsatro"), settings.getData());
        assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));

        shadowOf(ops).setMode("android:write_settings", Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Once allowed, the ringtone becomes the content uri of Night Drive's store id. Night
        // Drive is index 1 in title order, the only song flagged is_ringtone.
        choose(tracks, 1, R.id.menu_set_as_ringtone);
        assertEquals("content://media/external/audio/media/" + stored("_id").get(1),
                Settings.System.getString(resolver, Settings.System.RINGTONE));
        assertEquals(Arrays.asList("0", "1", "0", "0"), stored("is_ringtone"));
    }

    @Test
    public void shareSendsTheFile() {
        choose(tracks, 1, R.id.menu_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser, so the send intent is read from its
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(file("02-night-drive")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void goToAlbumAndArtistFromRowAndPlayerPanel() {
        // Row 1, Night Drive, belongs to album First Steps and artist Aria Vale.
        choose(tracks, 1, R.id.menu_go_to_album);
        assertOpens(AlbumDetailActivity.class, "album", 1, "First Steps");
        choose(tracks, 1, R.id.menu_go_to_artist);
        assertOpens(ArtistDetailActivity.class, "artist", 1, "Aria Vale");

        // Static Bloom plays. The panel's menu button opens the menu, so chooseInMenu follows the
        // click. The album name comes from the store.
        play(3);
        main.findViewById(R.id.btnMenu).performClick();
        chooseInMenu(R.id.menu_go_to_album);
        assertOpens(AlbumDetailActivity.class, "album", 3, stored("album").get(3));
        main.findViewById(R.id.btnMenu).performClick();
        chooseInMenu(R.id.menu_go_to_artist);
        assertOpens(ArtistDetailActivity.class, "artist", 3, "Kiko Reyes");
    }

    /** The next screen started is the given one, with the id and name of the song's album/artist. */
    private void assertOpens(Class<?> screen, String kind, int song, String name) {
        // Each call takes the next recorded intent, so calls must follow the order the screens
        // were started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The id column is kind + "_id" at the song's title-order index. A missing extra reads -1,
        // which no store id matches.
        assertEquals(Long.parseLong(stored(kind + "_id").get(song)), intent.getLongExtra(kind + "_id_key", -1));
        assertEquals(name, intent.getStringExtra(kind + "_name_key"));
    }

    private SongTagEditorActivity tagEditor(int row) {
        choose(tracks, row, R.id.menu_edit_tags);
        // The edit menu only starts the editor, so it is built here from the recorded intent and
        // settled before fields are set.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SongTagEditorActivity editor = Robolectric.buildActivity(SongTagEditorActivity.class, intent)
                .setup().get();
        Host.settle();
        return editor;
    }

    /** Taps the toolbar's check action. */
    private static void check(SongTagEditorActivity editor) {
        Toolbar toolbar = editor.findViewById(R.id.toolbar);
        // Calls onOptionsItemSelected with the toolbar's check item directly, the same path a tap
        // on that action takes.
        editor.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_check));
        Host.settle();
    }

    private String tag(String file, FieldKey key) throws Exception {
        // Reads the first value of the field from the file as it is on disk now, not from the
        // store.
        return AudioFileIO.read(file(file)).getTag().getFirst(key);
    }

    private File file(String name) {
        return new File(music, name + ".mp3");
    }

    /** A column of the media store's songs, by title. */
    private List<String> stored(String column) {
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{column},
                null, null, "title");
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    private List<String> queue() {
        List<String> titles = new ArrayList<>();
        // Titles of the queue as Preferences stores it, in queue order.
        for (Song song : Preferences.getInstance().loadCurrentSongList(app)) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    /** Taps a Tracks row, which plays it (after the service's 300 ms wait). */
    private void play(int row) {
        tracks.findViewHolderForAdapterPosition(row).itemView.performClick();
        Host.settle();
        // The 400 ms idle covers the service's 300 ms wait, so the song is playing by the time
        // play returns.
        idle(400);
    }
}
