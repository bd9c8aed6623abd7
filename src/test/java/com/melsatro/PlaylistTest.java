/*
 * Drives the playlist features through the app's screens and through PlaylistUtils under
 * Robolectric. Each result is checked twice: in the rows a RecyclerView shows, and in the media
 * store's playlist tables read back through the ContentResolver. setUp builds the media in a
 * temporary folder and inserts two playlists straight into the store, Chill empty and Road with
 * three songs. It then starts the main screen, so every test begins from the same store. The tab
 * shows a "Recently added" row before the playlists, which are sorted by name, so tab position 2
 * is Road. Helpers read members by play_order and playlists by name, so assertions compare plain
 * lists of titles.
 */
package com.melsatro;

import static com.melsatro.Fixture.choose;
import static com.melsatro.Fixture.click;
import static com.melsatro.Fixture.dialog;
import static com.melsatro.Fixture.rows;
import static com.melsatro.Fixture.tab;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.activity.MainActivity;
import com.melsatro.activity.PlaylistDetailActivity;
import com.melsatro.fragment.AlbumFragment;
import com.melsatro.fragment.FolderFragment;
import com.melsatro.fragment.PlaylistFragment;
import com.melsatro.fragment.TrackFragment;
import com.melsatro.utils.PlaylistUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ContentResolver resolver;
    private MainActivity main;
    /**
     * Store id of the empty playlist, parsed from the uri its insert returned.
     */
    private long chill;
    /**
     * Store id of the three-song playlist; tests also use road + 1 as the id of the next playlist
     * made.
     */
    private long road;

    @Before
    public void setUp() throws Exception {
        Fixture.media(tmp.getRoot());
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // The playlists go into the store before Fixture.main() creates the main screen, so they
        // already exist when its tabs load.
        chill = playlist("Chill");
        road = playlist("Road", "Morning Light", "River Song", "Static Bloom");
        main = Fixture.main();
    }

    @Test
    public void playlistsTabOpensPlaylistScreenWhereDragReorders() throws Exception {
        // Rows are "Recently added" followed by the playlists by name, so Road sits at adapter
        // position 2.
        RecyclerView tab = tab(main, PlaylistFragment.class);
        assertEquals(Arrays.asList("Recently added", "Chill", "Road"), rows(tab));
        tab.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Snapshot of the live threads, taken before the detail screen opens and handed to
        // Fixture.assertPoolThreadsEnd once the drag is done.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        RecyclerView list = playlistScreen().findViewById(R.id.songList);
        assertEquals(Arrays.asList("Morning Light", "River Song", "Static Bloom"), rows(list));

        // Dragging row 0 onto row 2 takes Morning Light from first to last and shifts the other
        // two up: M R S becomes R S M. The members check shows the new order reached the store's
        // play_order, not just the adapter.
        drag(list, 0, 2);
        List<String> moved = Arrays.asList("River Song", "Static Bloom", "Morning Light");
        assertEquals(moved, rows(list));
        assertEquals(moved, members(road));
        Fixture.assertPoolThreadsEnd(threads);
    }

    @Test
    public void createRenameAndDeletePlaylist() {
        // Track row 0 is Morning Light, so the new playlist starts with that one song.
        choose(tab(main, TrackFragment.class), 0, R.id.menu_add_to_playlist);
        pick("Create new playlist");
        dialog().getInputEditText().setText("Mix");
        click(DialogAction.POSITIVE);
        RecyclerView tab = tab(main, PlaylistFragment.class);
        assertEquals(Arrays.asList("Recently added", "Chill", "Mix", "Road"), rows(tab));
        assertEquals(Arrays.asList("Chill", "Mix", "Road"), playlists());
        // Mix is the third playlist inserted, so with ids handed out in sequence it gets road + 1.
        long mix = road + 1;
        assertEquals(Arrays.asList("Morning Light"), members(mix));

        // With names sorted, the tab reads Recently added, Chill, Mix, Road, so Mix is position 2.
        choose(tab, 2, R.id.menu_rename_playlist);
        dialog().getInputEditText().setText("Gym");
        click(DialogAction.POSITIVE);
        assertEquals(Arrays.asList("Recently added", "Chill", "Gym", "Road"), rows(tab));
        assertEquals(Arrays.asList("Chill", "Gym", "Road"), playlists());

        // Position 2 is now Gym; confirming the dialog deletes it from both the tab and the store.
        choose(tab, 2, R.id.menu_delete_playlist);
        click(DialogAction.POSITIVE);
        assertEquals(Arrays.asList("Recently added", "Chill", "Road"), rows(tab));
        assertEquals(Arrays.asList("Chill", "Road"), playlists());
    }

    /** Also the dialog's rows: "Create new playlist" first, a playlist's row at its index. */
    @Test
    public void addSongAndAlbumToPlaylist() {
        RecyclerView albums = tab(main, AlbumFragment.class);
        // The album's row is found by name rather than position; First Steps holds Morning Light
        // and Night Drive, which land in Chill in that order.
        choose(albums, rows(albums).indexOf("First Steps"), R.id.menu_add_to_playlist);
        assertEquals(Arrays.asList("Create new playlist", "Chill", "Road"), dialog().getItems());
        pick("Chill");
        assertEquals(Arrays.asList("Morning Light", "Night Drive"), members(chill));

        // Track row 1 is Night Drive. It is appended after Road's three members, which makes the
        // "4 songs" subtitle on Road's tab row.
        choose(tab(main, TrackFragment.class), 1, R.id.menu_add_to_playlist);
        pick("Road");
        assertEquals(Arrays.asList("Morning Light", "River Song", "Static Bloom", "Night Drive"),
                members(road));
        assertEquals("4 songs", subtitle(tab(main, PlaylistFragment.class), 2));

        // a new playlist made from a folder's menu holds the folder's songs
        choose(tab(main, FolderFragment.class), 0, R.id.menu_add_to_playlist);
        pick("Create new playlist");
        dialog().getInputEditText().setText("Music");
        click(DialogAction.POSITIVE);
        // Music is again the third playlist in the store, so its id is road + 1. Folder row 0
        // yields all four songs in this order.
        long music = road + 1;
        assertEquals(Arrays.asList("Morning Light", "Night Drive", "River Song", "Static Bloom"), members(music));
    }

    /** The copy dialog offers neither "Create new playlist" nor the playlist copied. */
    @Test
    public void copyPlaylistAndRemoveSongFromPlaylist() {
        // Opening the add menu on Road's row copies Road into the playlist picked. Chill is the
        // only other playlist, so the dialog lists it alone.
        choose(tab(main, PlaylistFragment.class), 2, R.id.menu_add_to_playlist);
        assertEquals(Arrays.asList("Chill"), dialog().getItems());
        pick("Chill");
        assertEquals(Arrays.asList("Morning Light", "River Song", "Static Bloom"), members(chill));

        // Road's row opens its detail screen; row 1 there is River Song, and removing it updates
        // both the list and the store.
        tab(main, PlaylistFragment.class).findViewHolderForAdapterPosition(2).itemView.performClick();
        RecyclerView list = playlistScreen().findViewById(R.id.songList);
        choose(list, 1, R.id.menu_remove_from_playlist);
        assertEquals(Arrays.asList("Morning Light", "Static Bloom"), rows(list));
        assertEquals(Arrays.asList("Morning Light", "Static Bloom"), members(road));
    }

    @Test
    public void playlistUtilsRules() {
        // A new member goes last: play order = members + 1.
        PlaylistUtils.addSongToPlaylist(app, songId("Morning Light"), road);
        assertEquals(Arrays.asList("1", "2", "3", "4"), column(road, "play_order"));
        assertEquals("Morning Light", members(road).get(3));
        // Removing a song removes each of its entries, and only them.
        PlaylistUtils.deleteSongFromPlaylist(app, songId("Morning Light"), road);
        assertEquals(Arrays.asList("River Song", "Static Bloom"), members(road));
        // Renaming touches that playlist only.
        PlaylistUtils.renamePlaylist(app, "Calm", chill);
        assertEquals(Arrays.asList("Calm", "Road"), playlists());
        // Without storage permission no playlist is made.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PlaylistUtils.addNewPlaylist(app, "Mix");
        assertEquals(Arrays.asList("Calm", "Road"), playlists());
    }

    private PlaylistDetailActivity playlistScreen() {
        // Robolectric records the intent the row click started instead of launching it, so the
        // detail screen is built here from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        PlaylistDetailActivity screen = Robolectric.buildActivity(PlaylistDetailActivity.class, intent)
                .setup().get();
        Host.settle();
        return screen;
    }

    /**
     * Drags the row by its handle onto the target row, as a finger does: it moves on the handle
     * past the touch slop (the drag starts), then on to the target, and lifts.
     */
    private static void drag(RecyclerView list, int from, int to) {
        // Each y is in the list's coordinates. The handle's top and bottom are relative to its
        // row, so row.getTop() is added to them.
        View row = list.findViewHolderForAdapterPosition(from).itemView;
        View handle = row.findViewById(R.id.dragView);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        // First y is 2 px inside the handle's top, second 2 px inside its bottom, third 2 px above
        // the target row's bottom.
        float[] ys = {row.getTop() + handle.getTop() + 2, row.getTop() + handle.getBottom() - 2,
                list.findViewHolderForAdapterPosition(to).itemView.getBottom() - 2};
        long down = SystemClock.uptimeMillis();
        // Frames at the display's pace: the drag scrolls on every frame while it lasts.
        ShadowChoreographer.setPaused(true);
        touch(list, down, MotionEvent.ACTION_DOWN, x, ys[0]);
        touch(list, down, MotionEvent.ACTION_MOVE, x, ys[1]);
        // Ten equal steps from the handle's bottom to the target; at step 10 the y is exactly
        // ys[2], where the finger lifts.
        for (int step = 1; step <= 10; step++) {
            touch(list, down, MotionEvent.ACTION_MOVE, x, ys[1] + (ys[2] - ys[1]) * step / 10);
        }
        touch(list, down, MotionEvent.ACTION_UP, x, ys[2]);
        Host.settle();
    }

    private static void touch(RecyclerView list, long down, int action, float x, float y) {
        // Every event of one gesture shares the same down time; the event time is the current
        // uptime, which idleFor advances between events.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        // Idles the main looper for one 16 ms frame after the event, which also moves SystemClock
        // forward for the next event's time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private long playlist(String name, String... titles) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // The playlist row carries only its name; the store's new id is the uri's last path
        // segment.
        Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        long id = Long.parseLong(uri.getLastPathSegment());
        for (int i = 0; i < titles.length; i++) {
            ContentValues member = new ContentValues();
            member.put("audio_id", songId(titles[i]));
            // Play order is 1-based and follows the argument order, so Road's titles get orders 1,
            // 2 and 3.
            member.put("play_order", i + 1);
            resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        }
        return id;
    }

    private long songId(String title) {
        // Looks up a song's store id by exact title; the title must exist in the store, and the
        // first match is used.
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                "title = ?", new String[]{title}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private List<String> members(long playlist) {
        return column(playlist, "title");
    }

    private List<String> column(long playlist, String column) {
        // Members are sorted by play_order, so the list follows playlist order rather than
        // insertion or title order.
        return strings(resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                new String[]{column}, null, null, "play_order"));
    }

    private List<String> playlists() {
        // Names are sorted, which is why a new playlist such as Mix appears between Chill and
        // Road.
        return strings(resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{"name"}, null, null, "name"));
    }

    private static List<String> strings(Cursor c) {
        List<String> strings = new ArrayList<>();
        // Collects column 0 of every row, then closes the cursor.
        while (c.moveToNext()) {
            strings.add(c.getString(0));
        }
        c.close();
        return strings;
    }

    private static String subtitle(RecyclerView list, int row) {
        return text(list, row, R.id.textSubtitle);
    }

    private static String text(RecyclerView list, int row, int id) {
        View view = list.findViewHolderForAdapterPosition(row).itemView;
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row of the shown list dialog. */
    private static void pick(String item) {
        // Settles before reading the dialog so it is shown, and again after the click so its
        // effects have landed before the caller asserts.
        Host.settle();
        MaterialDialog dialog = dialog();
        int row = dialog.getItems().indexOf(item);
        dialog.getRecyclerView().findViewHolderForAdapterPosition(row).itemView.performClick();
        Host.settle();
    }
}
