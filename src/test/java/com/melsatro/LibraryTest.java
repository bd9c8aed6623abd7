/*
 * Robolectric tests that drive the library screens through their views, each over the media set
 * Fixture.media builds in a temporary folder. Each test builds the main screen with Fixture.main,
 * then clicks tabs, rows, toolbar items and dialog buttons. It checks the rows shown, the intents
 * started and the preferences stored. The helpers openTab, click, start, search and sort end with
 * Host.settle, so each assertion sees the views after posted work has run. Tests that open detail
 * screens record the live threads first and pass them to Fixture.assertPoolThreadsEnd afterwards.
 * The fixture yields four tracks: Morning Light, Night Drive, River Song and Static Bloom.
 */
package com.melsatro;

import static com.melsatro.Fixture.idle;
import static com.melsatro.Fixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.activity.AlbumDetailActivity;
import com.melsatro.activity.ArtistDetailActivity;
import com.melsatro.activity.FolderDetailActivity;
import com.melsatro.activity.GenresDetailActivity;
import com.melsatro.activity.MainActivity;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.preferences.SortPreferences;
import com.melsatro.preferences.TabPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import host.Host;

/** Library browsing: the main screen, each tab and its screen, search and sort. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Gives each test a fresh root; music is the folder Fixture.media creates inside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File music;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the same four-song media set; the
        // Folders test later compares this path with the path the Folders tab sends.
        music = Fixture.media(tmp.getRoot());
    }

    @Test
    public void mainScreenShowsStoredTabsAndDrawer() {
        MainActivity main = Fixture.main();
        // Genres is hidden until the user shows it.
        assertEquals(Arrays.asList("Tracks", "Albums", "Artists", "Playlists", "Folders"), tabTitles(main));

        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The drawer toggle is found by type rather than id: every ImageButton child of the
        // toolbar is clicked, and the assertion below needs one of them to open the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        }
        Host.draw(main); // the drawer slides as it is drawn
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // The reference is kept so that assertNotSame can show that choosing Library in the drawer
        // put a new TabFragment in place rather than keeping the old one.
        Fragment before = tabFragment(main);
        NavigationView nav = main.findViewById(R.id.navView);
        nav.getMenu().performIdentifierAction(R.id.nav_library, 0);
        // Lets 250 ms of posted and delayed work run, so the menu action's fragment change has
        // happened before the fragment is looked up again.
        idle(250);
        assertNotSame(before, tabFragment(main));
        assertEquals(Arrays.asList("Tracks", "Albums", "Artists", "Playlists", "Folders"), tabTitles(main));
        // The rebuilt Tracks tab still lists all four fixture songs.
        assertEquals(4, openTab(main, "Tracks").getAdapter().getItemCount());
    }

    @Test
    public void tapOnTrackPlaysTheTabList() {
        MainActivity main = Fixture.main();
        RecyclerView list = openTab(main, "Tracks");
        // Night Drive is the second row in the default title order, so it is adapter position 1.
        click(list, "Night Drive");
        idle(300);

        List<String> queue = new ArrayList<>();
        for (Song song : Preferences.getInstance().loadCurrentSongList(main))
            queue.add(song.getTitle());
        // The whole tab list, in on-screen order, becomes the stored queue, and the index is 1
        // because Night Drive sits at position 1 of that list.
        assertEquals(rows(list), queue);
        assertEquals(1, Preferences.getInstance().loadSongIndex(main));
        assertEquals("Night Drive", Preferences.getInstance().loadSongObject(main).getTitle());
        assertEquals(PlaybackStateCompat.STATE_PLAYING,
                MediaControllerCompat.getMediaController(main).getPlaybackState().getState());
    }

    @Test
    public void albumRowOpensAlbumScreen() throws Exception {
        MainActivity main = Fixture.main();
        click(openTab(main, "Albums"), "First Steps");
        // The shadow records the started intent instead of launching it, so the test starts the
        // screen itself with start.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("First Steps", intent.getStringExtra(Constant.ALBUM_NAME_KEY));

        // Threads alive before the screen opens; only threads started after this point must have
        // ended by assertPoolThreadsEnd.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        // a change of the lists is still to be shown when the screen opens
        GlobalVariable.isShouldRefreshAllList = true;
        // The flag is set just before the activity is built, so the screen's setup sees it set.
        Activity album = start(AlbumDetailActivity.class, intent);
        // Cleared straight away because it is a static field that outlives this activity.
        GlobalVariable.isShouldRefreshAllList = false;
        // First Steps holds the two Aria Vale songs, listed in title order.
        assertEquals(Arrays.asList("Morning Light", "Night Drive"), rows(album.findViewById(R.id.songList)));
        Fixture.assertPoolThreadsEnd(threads);
    }

    @Test
    public void artistRowOpensArtistScreen() {
        MainActivity main = Fixture.main();
        click(openTab(main, "Artists"), "Aria Vale");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ArtistDetailActivity.class.getName(), intent.getComponent().getClassName());

        Activity artist = start(ArtistDetailActivity.class, intent);
        RecyclerView albums = artist.findViewById(R.id.albumList);
        assertEquals(1, albums.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns a holder only for laid-out rows, which relies
        // on start having settled the screen.
        assertEquals("First Steps", ((TextView) albums.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.textTitle)).getText().toString());
        assertEquals(Arrays.asList("Morning Light", "Night Drive"), rows(artist.findViewById(R.id.songList)));
    }

    @Test
    public void genreRowOpensGenreScreen() throws Exception {
        // The Genres tab is hidden by default, so it is switched on in preferences before the main
        // screen reads them.
        TabPreferences.getInstance().setGenreOpen(RuntimeEnvironment.getApplication(), true);
        MainActivity main = Fixture.main();
        RecyclerView genres = openTab(main, "Genres");
        // Genres are listed in name order.
        assertEquals(Arrays.asList("Electronic", "Folk", "Pop"), rows(genres));
        click(genres, "Pop");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GenresDetailActivity.class.getName(), intent.getComponent().getClassName());

        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        Activity genre = start(GenresDetailActivity.class, intent);
        assertEquals(Arrays.asList("Morning Light", "Night Drive"), rows(genre.findViewById(R.id.songList)));
        Fixture.assertPoolThreadsEnd(threads);
    }

    @Test
    public void folderRowOpensFolderScreen() throws Exception {
        MainActivity main = Fixture.main();
        click(openTab(main, "Folders"), "Music");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FolderDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the parent path and the folder name separately. The path part ends
        // with a separator, so "<root>/" + "Music" rebuilds the folder's full path.
        assertEquals(music.getPath(), intent.getStringExtra(Constant.ROOT_FOLDER_PATH_KEY)
                + intent.getStringExtra(Constant.ROOT_FOLDER_NAME_KEY));

        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        Activity folder = start(FolderDetailActivity.class, intent);
        // The folder screen lists all four songs that lie directly in the Music folder.
        assertEquals(Arrays.asList("Morning Light", "Night Drive", "River Song", "Static Bloom"),
                rows(folder.findViewById(R.id.songList)));
        Fixture.assertPoolThreadsEnd(threads);
    }

    @Test
    public void searchFiltersTabAndScreenRows() {
        MainActivity main = Fixture.main();
        RecyclerView tracks = openTab(main, "Tracks");
        // The lowercase "aria" matches the artist Aria Vale, because the filter ignores case.
        search(main, "aria");
        assertEquals(Arrays.asList("Morning Light", "Night Drive"), rows(tracks));
        // An empty query brings back every row.
        search(main, "");
        assertEquals(4, tracks.getAdapter().getItemCount());

        Activity album = openFirstStepsAlbum(main);
        // The album screen has its own search, and the uppercase "NIGHT" matches the title Night
        // Drive.
        search(album, "NIGHT");
        assertEquals(Arrays.asList("Night Drive"), rows(album.findViewById(R.id.songList)));
    }

    @Test
    public void sortDialogOrdersTabAndScreenRows() throws Exception {
        MainActivity main = Fixture.main();
        RecyclerView tracks = openTab(main, "Tracks");
        // Row 1 of the dialog is the artist field and the NEGATIVE button picks descending, stored
        // as sort type 2. Traced: The Tin Owls, Kiko Reyes, then the two Aria Vale songs, giving
        // River Song, Static Bloom, Night Drive, Morning Light.
        sort(main, 1, DialogAction.NEGATIVE); // artist, descending
        assertEquals(1, SortPreferences.getInstance().getSongSort(main));
        assertEquals(2, SortPreferences.getInstance().getSongSortType(main));
        assertEquals(Arrays.asList("River Song", "Static Bloom", "Night Drive", "Morning Light"), rows(tracks));

        Activity album = openFirstStepsAlbum(main);
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        sort(album, 0, DialogAction.NEGATIVE); // title, descending
        // The album screen stores its own sort type, separate from the Tracks tab's type checked
        // above.
        assertEquals(2, SortPreferences.getInstance().getSongInAlbumSortType(album));
        assertEquals(Arrays.asList("Night Drive", "Morning Light"), rows(album.findViewById(R.id.songList)));
        Fixture.assertPoolThreadsEnd(threads);
    }

    // ############## helpers ##################

    private static Fragment tabFragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("TabFragment");
    }

    /**
     * Package-private so ListRulesTest can read tab titles in strip order too.
     */
    static List<String> tabTitles(MainActivity main) {
        TabLayout tabLayout = main.findViewById(R.id.tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++)
            titles.add(tabLayout.getTabAt(i).getText().toString());
        return titles;
    }

    /** Clicks the tab with this title and returns the list of the page it shows. */
    static RecyclerView openTab(MainActivity main, String title) {
        TabLayout tabLayout = main.findViewById(R.id.tabLayout);
        // If no tab matches, nothing is clicked and the page already visible is returned; the
        // AssertionError fires only when no child page reports itself visible.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (title.equals(tabLayout.getTabAt(i).getText().toString()))
                ((View) tabLayout.getTabAt(i).view).performClick();
        }
        Host.settle();
        for (Fragment tab : tabFragment(main).getChildFragmentManager().getFragments()) {
            // Only the pager's current page has its user-visible hint set, which picks the page
            // the click selected.
            if (tab.getUserVisibleHint())
                return tab.getView().findViewById(R.id.recycleList);
        }
        throw new AssertionError("no tab " + title);
    }

    private static void click(RecyclerView list, String title) {
        // indexOf gives -1 for a missing title, so no holder is found and the test stops with a
        // NullPointerException.
        list.findViewHolderForAdapterPosition(rows(list).indexOf(title)).itemView.performClick();
        Host.settle();
    }

    private static Activity start(Class<? extends Activity> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // would.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        Host.settle();
        return activity;
    }

    private static Activity openFirstStepsAlbum(MainActivity main) {
        click(openTab(main, "Albums"), "First Steps");
        // Starts the album screen from the intent that the Albums tab click recorded.
        return start(AlbumDetailActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** Types the query into the toolbar's search box. */
    private static void search(Activity activity, String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        // The action view is expanded first so the search box is in place; with submit false, the
        // query text alone must drive the filtering.
        item.expandActionView();
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, false);
        Host.settle();
    }

    /** Chooses sort in the toolbar, picks the field and presses the direction button. */
    private static void sort(Activity activity, int field, DialogAction direction) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Runs the sort item's handler as a tap on the toolbar menu would.
        toolbar.getMenu().performIdentifierAction(R.id.action_sort, 0);
        Host.settle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // field is the adapter position of the sort field in the dialog's list.
        dialog.getRecyclerView().findViewHolderForAdapterPosition(field).itemView.performClick();
        // As the Tracks case shows, NEGATIVE selects descending and the choice takes effect when
        // the button is pressed.
        dialog.getActionButton(direction).performClick();
        Host.settle();
    }
}
