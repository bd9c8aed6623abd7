/*
 * Robolectric tests of the rules beneath the library lists. They mostly call ListHelper,
 * MusicPlayerUtils and the preference singletons directly over the media set from Fixture.media.
 * Columns of media-store rows are rewritten through the content resolver to set up each case, and
 * sort preferences are changed between queries of the same list to cover each field and direction.
 * Folders, genres and the recently added list are checked against the column values written just
 * before. Two tests build the main screen to check TabFragment.update and the stored tab order.
 */
package com.melsatro;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.melsatro.activity.MainActivity;
import com.melsatro.fragment.ArtistFragment;
import com.melsatro.fragment.TabFragment;
import com.melsatro.fragment.TrackFragment;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Album;
import com.melsatro.model.Artist;
import com.melsatro.model.Folder;
import com.melsatro.model.Genre;
import com.melsatro.model.Song;
import com.melsatro.preferences.SortPreferences;
import com.melsatro.preferences.TabPreferences;
import com.melsatro.utils.MusicPlayerUtils;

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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

/** The rules library browsing rests on: sorting, filtering, grouping and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Application context used for every helper, preference and content-resolver call.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ListHelper lists = ListHelper.getInstance();
    private final SortPreferences sort = SortPreferences.getInstance();
    private File music;

    @Before
    public void setUp() throws Exception {
        music = Fixture.media(tmp.getRoot());
    }

    @Test
    public void listsFollowEachSortFieldAndDescendingType() {
        // These durations make the duration order (River, Morning, Static, Night) differ from both
        // title order and artist order.
        setColumn("River Song", "duration", 1000);
        setColumn("Morning Light", "duration", 2000);
        setColumn("Static Bloom", "duration", 3000);
        setColumn("Night Drive", "duration", 4000);

        assertEquals(Arrays.asList("Morning Light", "Night Drive", "River Song", "Static Bloom"), titles(lists.getAllSongList(context)));
        sort.setSongSort(context, 1);
        // Field 1 orders by artist, in the order Aria Vale, Kiko Reyes, The Tin Owls, so Static
        // Bloom (Kiko Reyes) comes before River Song (The Tin Owls).
        assertEquals(Arrays.asList("Morning Light", "Night Drive", "Static Bloom", "River Song"), titles(lists.getAllSongList(context)));
        sort.setSongSort(context, 2);
        // Field 2 follows the durations written above: 1000, 2000, 3000, 4000.
        assertEquals(Arrays.asList("River Song", "Morning Light", "Static Bloom", "Night Drive"), titles(lists.getAllSongList(context)));
        sort.setSongSortType(context, 2);
        // Sort type 2 reverses the same field: 4000, 3000, 2000, 1000.
        assertEquals(Arrays.asList("Night Drive", "Static Bloom", "Morning Light", "River Song"), titles(lists.getAllSongList(context)));

        assertEquals(Arrays.asList("Circuits", "First Steps", "Low Tide"), albumNames());
        sort.setAlbumSort(context, 1);
        assertEquals(Arrays.asList("First Steps", "Circuits", "Low Tide"), albumNames());
        sort.setAlbumSort(context, 2);
        // For field 2 only First Steps' place is asserted: last when ascending, first once the
        // type is descending.
        assertEquals("First Steps", albumNames().get(2));
        sort.setAlbumSortType(context, 2);
        assertEquals("First Steps", albumNames().get(0));
        sort.setAlbumSort(context, 0);
        // Back on field 0 with the type still descending, the names come out in reverse order.
        assertEquals(Arrays.asList("Low Tide", "First Steps", "Circuits"), albumNames());

        assertEquals(Arrays.asList("Aria Vale", "Kiko Reyes", "The Tin Owls"), artistNames());
        sort.setArtistSortType(context, 2);
        assertEquals(Arrays.asList("The Tin Owls", "Kiko Reyes", "Aria Vale"), artistNames());
        sort.setArtistSort(context, 1);
        // With artist field 1 still descending, Aria Vale comes first; switching to type 1
        // (ascending) below puts it last.
        assertEquals("Aria Vale", artistNames().get(0));
        sort.setArtistSortType(context, 1);
        assertEquals("Aria Vale", artistNames().get(2));
    }

    @Test
    public void songFilterMatchesTitleOrArtistIgnoringCase() {
        ArrayList<Song> songs = lists.getAllSongList(context);
        // "ARIA" matches by artist and "bloom" matches by title, both ignoring case.
        assertEquals(Arrays.asList("Morning Light", "Night Drive"), titles(MusicPlayerUtils.filterSongList(songs, "ARIA")));
        assertEquals(Arrays.asList("Static Bloom"), titles(MusicPlayerUtils.filterSongList(songs, "bloom")));
        assertEquals(0, MusicPlayerUtils.filterSongList(songs, "jazz").size());
        // An empty query keeps every song.
        assertEquals(4, MusicPlayerUtils.filterSongList(songs, "").size());
        // The filter returns a new list, so the input still holds all four songs.
        assertEquals(4, songs.size());
    }

    @Test
    public void songsBelongToTheirOwnFolderOnly() throws Exception {
        // A subfolder of Music and a sibling whose name starts with "Music" check that each song
        // counts only for the folder it lies in.
        addSong(new File(music, "Live"), "Encore");
        addSong(new File(tmp.getRoot(), "Music Extra"), "Bonus");

        ArrayList<Folder> folders = lists.getFolderList(context);
        List<String> shown = new ArrayList<>();
        for (Folder folder : folders)
            shown.add(folder.getRootFolderPath() + folder.getRootFolderName() + " " + folder.getCount());
        String root = tmp.getRoot().getPath() + "/";
        // Music counts 4, not 5, so Encore in Live is not counted for its parent. The order Live,
        // Music, Music Extra follows folder names rather than full paths.
        assertEquals(Arrays.asList(music.getPath() + "/Live 1", root + "Music 4", root + "Music Extra 1"), shown);

        assertEquals(Arrays.asList("Morning Light", "Night Drive", "River Song", "Static Bloom"),
                titles(lists.getSongFromFolder(context, music.getPath())));
        // Listing Music gives only its own four songs, not Encore from the subfolder.
        assertEquals(Arrays.asList("Encore"), titles(lists.getSongFromFolder(context, music.getPath() + "/Live")));
    }

    @Test
    public void genresWithoutMusicAreHidden() {
        List<String> genres = new ArrayList<>();
        for (Genre genre : lists.getGenresList(context))
            genres.add(genre.getGenreName() + " " + genre.getCount());
        // Each genre is listed with its number of music rows.
        assertEquals(Arrays.asList("Electronic 1", "Folk 1", "Pop 2"), genres);

        // After these two songs stop counting as music, Electronic has no songs left and is
        // dropped, and Pop falls from 2 to 1.
        setColumn("Static Bloom", "is_music", 0);
        setColumn("Night Drive", "is_music", 0);
        genres.clear();
        for (Genre genre : lists.getGenresList(context))
            genres.add(genre.getGenreName() + " " + genre.getCount());
        assertEquals(Arrays.asList("Folk 1", "Pop 1"), genres);
    }

    @Test
    public void recentlyAddedHoldsTheLastFourWeeksNewestFirst() {
        // date_added is stored in seconds, so the current time is converted from milliseconds.
        long now = System.currentTimeMillis() / 1000;
        long day = 24 * 3600;
        // 29 days lies outside the four-week window and 27 days inside it, so Morning Light is the
        // only song left out.
        setColumn("Morning Light", "date_added", now - 29 * day);
        setColumn("Night Drive", "date_added", now - day);
        setColumn("River Song", "date_added", now - 27 * day);
        setColumn("Static Bloom", "date_added", now - 2 * day);

        // Playlist id -1 is the recently added list, newest first: 1, 2, then 27 days old.
        assertEquals(Arrays.asList("Night Drive", "Static Bloom", "River Song"), titles(lists.getSongInPlaylist(context, -1)));
        assertEquals(-1, lists.getPlayList(context, false).get(0).getPlaylistId());
        assertEquals(3, lists.getPlayList(context, false).get(0).getCount());
    }

    @Test
    public void tabUpdateSkipsTheNamedTabs() {
        MainActivity main = Fixture.main();
        TabFragment tabs = (TabFragment) main.getSupportFragmentManager().findFragmentByTag("TabFragment");
        // The column changes after the tabs are built, so a tab shows it only if update reloads
        // that tab.
        setColumn("Static Bloom", "is_music", 0);

        // Tabs named in the string keep their rows. Tracks still shows 4, while Artists reloads
        // and drops Kiko Reyes, whose only song was Static Bloom, leaving 2.
        tabs.update("TrackFragmentAlbumFragment");
        Host.settle();
        assertEquals(4, rowCount(tabs, TrackFragment.class));
        assertEquals(2, rowCount(tabs, ArtistFragment.class));

        // An empty string skips no tab, so Tracks now reloads to 3 rows.
        tabs.update("");
        Host.settle();
        assertEquals(3, rowCount(tabs, TrackFragment.class));
    }

    @Test
    public void tabsFollowTheStoredPositions() {
        TabPreferences pref = TabPreferences.getInstance();
        // Tabs appear in ascending stored index, and closed tabs are left out: Folders 0, Genres
        // 2, Artists 3, Albums 4, with Playlists and Tracks closed.
        pref.setTrackIndex(context, 5);
        pref.setAlbumIndex(context, 4);
        pref.setArtistIndex(context, 3);
        pref.setGenreIndex(context, 2);
        pref.setPlaylistIndex(context, 1);
        pref.setFolderIndex(context, 0);
        pref.setGenreOpen(context, true);
        pref.setPlaylistOpen(context, false);
        pref.setTrackOpen(context, false);

        MainActivity main = Fixture.main();
        assertEquals(Arrays.asList("Folders", "Genres", "Artists", "Albums"), LibraryTest.tabTitles(main));
    }

    // ############## helpers ##################

    /** Sets a column of a song's media-store row, as the device's media provider holds it. */
    private void setColumn(String title, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Exactly one row must change, so a mistyped title fails here instead of leaving the data
        // unchanged.
        assertEquals(1, context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                values, MediaStore.Audio.Media.TITLE + " = ?", new String[]{title}));
    }

    /** Copies a sample song into dir with a new title and scans it. */
    private static void addSong(File dir, String title) throws Exception {
        dir.mkdirs();
        File file = new File(dir, title + ".mp3");
        // The sample path is relative to the working directory of the test run.
        Files.copy(new File("start/samples/01-morning-light.mp3").toPath(), file.toPath());
        AudioFile audio = AudioFileIO.read(file);
        // The title tag is rewritten so the scan records the new title instead of the sample's.
        audio.getTag().setField(FieldKey.TITLE, title);
        audio.commit();
        Host.scan(file);
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs)
            titles.add(song.getTitle());
        return titles;
    }

    private List<String> albumNames() {
        List<String> names = new ArrayList<>();
        for (Album album : lists.getAlbumList(context))
            names.add(album.getAlbumName());
        return names;
    }

    private List<String> artistNames() {
        List<String> names = new ArrayList<>();
        for (Artist artist : lists.getArtistList(context))
            names.add(artist.getArtistName());
        return names;
    }

    private static int rowCount(TabFragment tabs, Class<?> tabClass) {
        for (Fragment tab : tabs.getChildFragmentManager().getFragments()) {
            if (tabClass.isInstance(tab))
                return ((RecyclerView) tab.getView().findViewById(R.id.recycleList)).getAdapter().getItemCount();
        }
        throw new AssertionError("no " + tabClass.getSimpleName());
    }
}
