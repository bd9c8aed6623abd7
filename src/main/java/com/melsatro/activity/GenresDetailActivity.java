/*
 * Shows the songs of one genre: a collapsing toolbar titled with the genre name, artwork from the
 * first song's album, a shuffle button, search and sort. onCreate reads the genre id and name from
 * the intent extras and attaches an empty adapter. A one-task thread pool then loads the songs,
 * and the result is attached to the list back on the main thread. songList and songAdapter are
 * shared by search, shuffle, sort and update(), and both are null until the first load writes
 * them. update() refills the same adapter when the global refresh flag is set on resume or when a
 * sort option is confirmed.
 */
package com.melsatro.activity;

import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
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
import com.melsatro.adapter.SongDetailListAdapter;
import com.melsatro.custom_view.SimpleDividerItemDecoration;
import com.melsatro.dialog.DialogManager;
import com.melsatro.helper.ListHelper;
import com.melsatro.helper.ShuffleHelper;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.preferences.SortPreferences;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GenresDetailActivity extends PlaybackActivity implements SearchView.OnQueryTextListener {
    /**
     * Read once from the extras; every load, in onCreate and in update(), asks for songs by this
     * id.
     */
    private long genresId;
    /**
     * Full song list of the genre; search results are filtered from it and never stored back into
     * it.
     */
    private ArrayList<Song> songList;
    /**
     * Made once during the first load; later reloads swap data into this same instance.
     */
    private SongDetailListAdapter songAdapter;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Held so that onDestroy can destroy the ad.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Get the intent's extras
        genresId = getIntent().getExtras().getLong(Constant.GENRES_ID_KEY);
        String genresName = getIntent().getExtras().getString(Constant.GENRES_NAME_KEY);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Collapsing toolbar title
        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(genresName);

        // Push the toolbar below the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
            fl.setMargins(0, Utils.getStatusBarHeight(this), 0, 0);
        }

        /**
         * 1. Inflate song list, dat mac dinh
         * 2. Neu co ket qua, dat ket qua vao
         */
        // RecyclerView
        final RecyclerView songListView = findViewById(R.id.songList);
        songListView.setLayoutManager(new LinearLayoutManager(songListView.getContext()));
        // Nested scrolling is disabled, so the list sends no nested scroll events of its own to
        // its parent.
        songListView.setNestedScrollingEnabled(false);
        songListView.addItemDecoration(new SimpleDividerItemDecoration(this));
        songListView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // getItemCount is 0, so this method is never called for the placeholder.
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        // ImageView
        final ImageView artworkImageView = findViewById(R.id.imgArt);

        // Use AsyncTask to retrieve data in background
        final ThreadPoolExecutor executor;
        final LinkedBlockingQueue<Runnable> poolWorkQueue;
        poolWorkQueue = new LinkedBlockingQueue<>(80);
        // Up to 60 threads start before tasks queue. The queue holds 80 tasks, and only after it
        // fills does the pool grow to 80 threads. Later submissions are rejected. Each activity
        // creation builds a fresh pool for its one task and shuts it down after it.
        executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, poolWorkQueue);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on the pool thread; songList is assigned first, then the adapter is built
                // around it.
                songList = ListHelper.getInstance().getSongInGenres(getApplicationContext(), genresId);//get song list
                songAdapter = new SongDetailListAdapter(GenresDetailActivity.this, songList);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Swapping in the loaded adapter on the main thread replaces the empty
                // placeholder.
                songListView.setAdapter(songAdapter);
                // When the genre has no songs, the else branch loads default_art, since there is
                // no album id to use.
                if (songList.size() > 0) {
                    int height = (int) getResources().getDimension(R.dimen.detail_album_cover_image_height);

                    long albumId = songList.get(0).getAlbumId();
                    Uri albumArtUri = MusicPlayerUtils.getAlbumArtUriFromAlbumId(albumId);

                    // The album art is cached under a signature built from the stored modified
                    // time, so a new stored time forces a fresh load; the target size is screen
                    // width by the header height, center-cropped, with default_art shown while
                    // loading.
                    Glide.with(getApplicationContext())
                            .loadFromMediaStore(albumArtUri)
                            .signature(new MediaStoreSignature("", Preferences.getInstance().loadTimeModified(getApplicationContext()), 0))
                            .override(Resources.getSystem().getDisplayMetrics().widthPixels, height)
                            .crossFade()
                            .centerCrop()
                            .placeholder(R.drawable.default_art)
                            .into(artworkImageView);
                } else {
                    Glide.with(getApplicationContext())
                            .load(R.drawable.default_art)
                            .into(artworkImageView);
                }
            }
        }.executeOnExecutor(executor);
        executor.shutdown();

        FloatingActionButton fab = findViewById(R.id.fabShuffle);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands over songList as it is at tap time, which is still null if the load has
                // not finished.
                ShuffleHelper.shuffleOnClick(GenresDetailActivity.this, songList);
            }
        });

        // Create the ad view
        adView = new AdView(this, getString(R.string.fb_medium_rectangle_detail), AdSize.RECTANGLE_HEIGHT_250);

        // Find the ad container and add the ad to it.
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);

        // request a new ad
        adView.loadAd();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //send analytic
        // This logs an event named "GenresDetailActivity" with no parameters.
        mFirebaseAnalytics.logEvent(this.getClass().getSimpleName(), null);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            // Destroys the ad before super.onDestroy(); the null check covers the case where
            // onCreate never reached the ad view.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This activity never resets the global flag, so each resume triggers a reload while it
        // remains true.
        if (GlobalVariable.isShouldRefreshAllList)
            update();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Text changes in the search box are routed to onQueryTextChange below.
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }
        });
        // true lets the menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sort) {
            showSortDialog();
            return true;
        }

        // Anything but the sort item, the home arrow included, returns false without calling the
        // superclass implementation.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // false hands submission back to SearchView; results already update on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        /**
         * Lay ket qua search, chuyen doi qua dang ArrayList moi
         */
        if(songList != null) {
            // Filtering always starts from the full songList, so shortening the query brings songs
            // back.
            songAdapter.setFilter(MusicPlayerUtils.filterSongList(songList, newText));
        }
        return true;
    }

    @Override
    protected void onAddSongToPlaylistInPlayback() {
        super.onAddSongToPlaylistInPlayback();
        // The superclass handles the add first; then the shared playlist-refresh flag is raised,
        // which nothing in this class reads.
        GlobalVariable.isShouldRefreshPlaylist = true;
    }

    /**
     * Update song list
     */
    private void update() {
        // Nothing to refresh before the first load has made the adapter; that load reads the
        // current songs.
        if (songAdapter == null)
            return;
        // Debug log tagged "Refresh" naming this class.
        Log.d("Refresh", this.getClass().getSimpleName());

        // Use AsyncTask to retrieve data in background
        final ThreadPoolExecutor executor;
        final LinkedBlockingQueue<Runnable> poolWorkQueue;
        poolWorkQueue = new LinkedBlockingQueue<>(80);
        executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, poolWorkQueue);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // This reload passes the activity as context rather than the application context
                // and reuses the adapter from the first load.
                songList = ListHelper.getInstance().getSongInGenres(GenresDetailActivity.this, genresId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The adapter's data is swapped and notified on the main thread, after the
                // background load has finished.
                songAdapter.swap(songList);
                songAdapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(executor);
        executor.shutdown();
    }

    private void showSortDialog() {
        DialogManager.showSortSongDialog(this, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (songList != null && songList.size() > 0 && dialog.getSelectedIndex() != -1) {
                    // Requires a non-empty list and a chosen option (index not -1); it then saves
                    // sort type 1 followed by the chosen index, and update() reloads the list.
                    SortPreferences.getInstance().setSongInGenresSortType(GenresDetailActivity.this, 1);
                    SortPreferences.getInstance().setSongInGenresSort(GenresDetailActivity.this, dialog.getSelectedIndex());
                    update();
                }
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Identical checks and order to the first callback, except that sort type 2 is
                // saved.
                if (songList != null && songList.size() > 0 && dialog.getSelectedIndex() != -1) {
                    SortPreferences.getInstance().setSongInGenresSortType(GenresDetailActivity.this, 2);
                    SortPreferences.getInstance().setSongInGenresSort(GenresDetailActivity.this, dialog.getSelectedIndex());
                    update();
                }
            }
        });
    }
}
