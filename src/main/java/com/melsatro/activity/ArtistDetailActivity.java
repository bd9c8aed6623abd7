/*
 * Shows one artist's albums in a two-column grid above the artist's songs in a divided list, both
 * read from ListHelper by the artist id that the launching intent carries. onCreate first puts a
 * shared empty adapter on both lists. A background task then fills songList, albumList and both
 * adapters, and its onPostExecute attaches the adapters and loads the header art. Later refreshes
 * go through update and updateAlbums, which reload the fields in the background and swap the
 * results into the existing adapters. The search box, shuffle button and sort dialog all read the
 * shared songList.
 */
package com.melsatro.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melsatro.Constant;
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.abstract_class.PlaybackActivity;
import com.melsatro.adapter.AlbumInArtistAdapter;
import com.melsatro.adapter.SongDetailListAdapter;
import com.melsatro.custom_view.SimpleDividerItemDecoration;
import com.melsatro.dialog.DialogManager;
import com.melsatro.helper.ListHelper;
import com.melsatro.helper.ShuffleHelper;
import com.melsatro.model.Album;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.preferences.SortPreferences;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Artist screen: a grid of the artist's albums above the artist's songs.
 */
public class ArtistDetailActivity extends PlaybackActivity implements SearchView.OnQueryTextListener,
        SongDetailListAdapter.ItemListener, AlbumInArtistAdapter.ItemListener {

    /**
     * The adapters and lists stay null until the first background load finishes.
     */
    private SongDetailListAdapter songAdapter;
    private AlbumInArtistAdapter albumAdapter;
    /**
     * Read once from the intent extras in onCreate; the first load and every refresh query by this
     * id.
     */
    private long artistId;
    /**
     * Replaced by a new list on each background load. The shuffle button, search and sort dialog
     * read it, and they can run before the first load ends, while it is still null.
     */
    private ArrayList<Song> songList;
    /**
     * Its first entry supplies the header art after the first load.
     */
    private ArrayList<Album> albumList;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Kept as a field so onDestroy can destroy the banner.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_detail);

        // getExtras() is not null-checked, so the activity must be started with extras;
        // ArtistFragment.onArtistClick puts both the id and the name.
        artistId = getIntent().getExtras().getLong(Constant.ARTIST_ID_KEY);
        String artistName = getIntent().getExtras().getString(Constant.ARTIST_NAME_KEY);

        final RecyclerView songListView = findViewById(R.id.songList);
        final RecyclerView albumListView = findViewById(R.id.albumList);
        final ImageView imgArt = findViewById(R.id.imgArt);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(artistName);

        // Push the toolbar below the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The cast requires the toolbar's parent in activity_artist_detail to be a
            // FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
            params.setMargins(0, Utils.getStatusBarHeight(this), 0, 0);
        }

        songListView.setNestedScrollingEnabled(false);
        songListView.setLayoutManager(new LinearLayoutManager(songListView.getContext()));
        songListView.addItemDecoration(new SimpleDividerItemDecoration(this));
        // Albums in two columns
        albumListView.setNestedScrollingEnabled(false);
        albumListView.setLayoutManager(new GridLayoutManager(albumListView.getContext(), 2));
        // Empty adapter until the lists are loaded
        RecyclerView.Adapter emptyAdapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
        songListView.setAdapter(emptyAdapter);
        albumListView.setAdapter(emptyAdapter);

        // The background task writes all four fields and onPostExecute reads them on the main
        // thread. AsyncTask runs onPostExecute only after doInBackground returns, so the values
        // are visible there.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                songList = ListHelper.getInstance().getSongInArtist(ArtistDetailActivity.this, artistId);
                albumList = ListHelper.getInstance().getAlbumInArtist(ArtistDetailActivity.this, artistId);
                // The adapters are built on the background thread but attached only in
                // onPostExecute, on the main thread.
                songAdapter = new SongDetailListAdapter(ArtistDetailActivity.this, songList, ArtistDetailActivity.this);
                albumAdapter = new AlbumInArtistAdapter(ArtistDetailActivity.this, albumList, ArtistDetailActivity.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                songListView.setAdapter(songAdapter);
                albumListView.setAdapter(albumAdapter);

                // The header shows the first album's art, or the default art when there is none.
                if (albumList.size() > 0) {
                    // The decode size is the full screen width by the header height resource, so
                    // Glide loads the art at the size it is shown.
                    int height = (int) getResources().getDimension(R.dimen.detail_album_cover_image_height);
                    // The MediaStoreSignature uses the stored modified time as part of Glide's
                    // cache key, so cached art is loaded again whenever that preference value
                    // changes.
                    Glide.with(getApplicationContext())
                            .loadFromMediaStore(MusicPlayerUtils.getAlbumArtUriFromAlbumId(albumList.get(0).getAlbumId()))
                            .signature(new MediaStoreSignature("", Preferences.getInstance()
                                    .loadTimeModified(getApplicationContext()), 0))
                            .override(Resources.getSystem().getDisplayMetrics().widthPixels, height)
                            .crossFade()
                            .centerCrop()
                            .placeholder(R.drawable.default_art)
                            .into(imgArt);
                } else {
                    Glide.with(getApplicationContext())
                            .load(R.drawable.default_art)
                            .into(imgArt);
                }
            }
        }.executeOnExecutor(newExecutor());

        // songList is read at click time, so a click after a refresh shuffles the reloaded list.
        FloatingActionButton fabShuffle = findViewById(R.id.fabShuffle);
        fabShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShuffleHelper.shuffleOnClick(ArtistDetailActivity.this, songList);
            }
        });

        //Init fb ads banner
        adView = new AdView(this, getString(R.string.fb_medium_rectangle_detail), AdSize.RECTANGLE_HEIGHT_250);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);
        adView.loadAd();

        //Firebase analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logs one event per screen creation, named after the class, with no parameters.
        mFirebaseAnalytics.logEvent(getClass().getSimpleName(), null);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is not cleared here; MainActivity clears it.
        if (GlobalVariable.isShouldRefreshAllList) {
            // update returns at once if the first load has not built the adapters yet, so an early
            // resume reloads nothing.
            update();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // The action_search item in toolbar_menu must have a support SearchView as its action
        // view, or this cast fails.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        // Both handlers return true, so the search field is allowed to expand and to collapse.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items return false so that other handlers can still take them.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }

            case R.id.action_sort: {
                showSortDialog();
                return true;
            }

            default: {
                return false;
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        //Handled as the text changes
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (songList != null) {
            // Each change filters the whole songList rather than the previous result, so removing
            // characters widens the match again.
            songAdapter.setFilter(MusicPlayerUtils.filterSongList(songList, newText));
        }
        return true;
    }

    @Override
    protected void onAddSongToPlaylistInPlayback() {
        super.onAddSongToPlaylistInPlayback();
        // Marks the playlists for a reload after a song was added to a playlist from the playback
        // controls.
        GlobalVariable.isShouldRefreshPlaylist = true;
    }

    /**
     * A song row was deleted (the adapter already removed it): album counts change and an album
     * may be gone.
     */
    @Override
    public void onDeleteSong() {
        // updateAlbums does nothing until the album adapter exists.
        updateAlbums();
    }

    @Override
    public void onAlbumClick(Album album) {
        // Uses the same keys and values as AlbumFragment.onAlbumClick, so the album screen opens
        // the same way from either place.
        Intent intent = new Intent(this, AlbumDetailActivity.class);
        intent.putExtra(Constant.ALBUM_ID_KEY, album.getAlbumId());
        intent.putExtra(Constant.ALBUM_NAME_KEY, album.getAlbumName());
        startActivity(intent);
    }

    /**
     * Core 60, max 80, queue 80, as the sibling detail screens use; one task per pool, whose
     * thread ends after 10 s idle.
     */
    private static ThreadPoolExecutor newExecutor() {
        // With 60 core threads and a single task, the task gets a thread at once; the queue and
        // the limit of 80 are never used. The pool is never shut down, so the core timeout on the
        // next line is what ends its idle thread.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(80));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Reloads the artist's songs and albums in the background and refreshes both lists on the
     * main thread.
     */
    private void update() {
        // Nothing to refresh before the first load has finished.
        if (songAdapter == null)
            return;
        Log.d("Refresh", getClass().getSimpleName());

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // songList is replaced by a new list. Once it is swapped in, the shuffle button,
                // search and sort dialog also use the reloaded list.
                songList = ListHelper.getInstance().getSongInArtist(ArtistDetailActivity.this, artistId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                songAdapter.swap(songList);
                // The whole list is redrawn because the reload can add, remove or reorder rows,
                // for example after a new sort.
                songAdapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(newExecutor());
        // Albums reload in their own task on a separate pool, so the two lists can finish
        // refreshing in either order.
        updateAlbums();
    }

    private void updateAlbums() {
        if (albumAdapter == null)
            return;

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Album counts or whole albums can change after a song is deleted, so the list is
                // queried again.
                albumList = ListHelper.getInstance().getAlbumInArtist(ArtistDetailActivity.this, artistId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // AlbumInArtistAdapter.swap does not notify.
                albumAdapter.swap(albumList);
                albumAdapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(newExecutor());
    }

    private void showSortDialog() {
        DialogManager.showSortSongDialog(this, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // -1 means no option was chosen. Ascending stores type 1.
                if (songList != null && songList.size() > 0 && dialog.getSelectedIndex() != -1) {
                    // For example, choosing the third field and pressing ascending stores type 1
                    // and index 2, then reloads both lists.
                    SortPreferences.getInstance().setSongInArtistSortType(ArtistDetailActivity.this, 1);
                    SortPreferences.getInstance().setSongInArtistSort(ArtistDetailActivity.this, dialog.getSelectedIndex());
                    // update reloads the albums as well as the songs, although only the song sort
                    // has changed.
                    update();
                }
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Descending stores type 2.
                if (songList != null && songList.size() > 0 && dialog.getSelectedIndex() != -1) {
                    // For example, choosing the first field and pressing descending stores type 2
                    // and index 0.
                    SortPreferences.getInstance().setSongInArtistSortType(ArtistDetailActivity.this, 2);
                    SortPreferences.getInstance().setSongInArtistSort(ArtistDetailActivity.this, dialog.getSelectedIndex());
                    update();
                }
            }
        });
    }
}
