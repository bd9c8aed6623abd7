package com.melsatro;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.activity.AlbumDetailActivity;
import com.melsatro.activity.MainActivity;
import com.melsatro.fragment.TabFragment;
import com.melsatro.model.Song;
import com.melsatro.service.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import host.Host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a user meets it in the tests: the sample songs copied to a music folder and scanned
 * into the media store stand-in, storage permission granted, the music service bound, and the
 * main screen started and settled.
 */
public final class Fixture {
    /** Robolectric's player length of every song (ms), see {@link #longSongs}. */
    public static final int SONG_LENGTH = 600000;
    /** The service the screens connect to in this test. */
    public static MusicService service;

    private Fixture() {
    }

    /**
     * Copies start/samples (four songs: "Morning Light" and "Night Drive" by Aria Vale on
     * "First Steps", "River Song" by The Tin Owls, "Static Bloom" by Kiko Reyes) into dir/Music,
     * scans it, grants storage and binds the service. Returns the music folder.
     */
    public static File media(File dir) throws IOException {
        File music = new File(dir, "Music");
        music.mkdirs();
        for (File sample : new File("start/samples").listFiles()) {
            Files.copy(sample.toPath(), new File(music, sample.getName()).toPath());
        }
        Host.setUpMedia(music);
        longSongs(RuntimeEnvironment.getApplication());
        Host.grantStoragePermission(null);
        service = Host.bindMusicService();
        return music;
    }

    /**
     * Gives Robolectric's player a length of ten minutes for every song in the media store: the
     * samples last 1.6 s, and no song is to end while a test settles.
     */
    public static void longSongs(Context context) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, null, null, null);
        while (cursor.moveToNext()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))),
                    new ShadowMediaPlayer.MediaInfo(SONG_LENGTH, 0));
        }
        cursor.close();
    }

    /** Starts the launcher screen and lets it load its tabs. */
    public static MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        return activity;
    }

    /** Starts the screen of the song's album and lets it load. */
    public static AlbumDetailActivity albumScreen(Song song) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumDetailActivity.class)
                .putExtra("album_id_key", song.getAlbumId()).putExtra("album_name_key", song.getAlbumName());
        AlbumDetailActivity album = Robolectric.buildActivity(AlbumDetailActivity.class, intent).setup().get();
        Host.settle();
        return album;
    }

    /** Runs the main looper on for the given time (the app's delayed work) between settles. */
    public static void idle(long millis) {
        Host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    /** The list of the main screen's tab of that class. */
    public static RecyclerView tab(MainActivity main, Class<? extends Fragment> type) {
        Fragment tabs = main.getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
        for (Fragment tab : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(tab)) {
                return tab.getView().findViewById(R.id.recycleList);
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /**
     * Asserts that each pool thread started since the threads {@code before} were alive ends once
     * its work is done, within two seconds.
     */
    public static void assertPoolThreadsEnd(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(2000);
                assertFalse(thread.getName() + " still runs", thread.isAlive());
            }
        }
    }

    /** The titles of a list's rows. */
    public static List<String> rows(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            titles.add(((TextView) row.findViewById(R.id.textTitle)).getText().toString());
        }
        return titles;
    }

    /** Taps the row's menu button and chooses the item in the menu that pops up. */
    public static void choose(RecyclerView list, int row, int item) {
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.imgMenu).performClick();
        chooseInMenu(item);
    }

    /** Chooses the item, which must be shown, in the menu that popped up last. */
    public static void chooseInMenu(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(item).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Host.settle();
    }

    /** The dialog shown last. */
    public static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the dialog shown last. */
    public static void click(DialogAction button) {
        dialog().getActionButton(button).performClick();
        Host.settle();
    }
}
