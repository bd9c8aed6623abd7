/*
 * Detail screen for one playlist, whose id and name come from the intent extras. A background task
 * reads the playlist's songs and gives each an index as stable id. It builds a
 * SongInPlaylistAdapter, which the UI thread then wraps for drag and drop and attaches. Album art
 * comes from the first song. update() repeats the read and swaps the new list into the same
 * adapter. It runs on resume when either shared refresh flag is set, and after a song is added
 * from the playback controls. Search filters the loaded songList through the adapter, and the
 * shuffle button shuffles that same list.
 */
package com.melsatro.activity;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.melsatro.Constant;
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.abstract_class.PlaybackActivity;
import com.melsatro.adapter.SongInPlaylistAdapter;
import com.melsatro.custom_view.SimpleDividerItemDecoration;
import com.melsatro.helper.ListHelper;
import com.melsatro.helper.ShuffleHelper;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PlaylistDetailActivity extends PlaybackActivity implements SearchView.OnQueryTextListener {

    /**
     * Read once from the extras and used by both loads and by the adapter.
     */
    private long playlistId;
    /**
     * Written on a background thread and read on the UI thread by search, shuffle and
     * onPostExecute. It stays null until the first load ends.
     */
    private ArrayList<Song> songList;
    private SongInPlaylistAdapter songAdapter;
    private AdView adView;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Bundle.getLong returns 0 when the key is absent, so a missing id reads as playlist 0.
        playlistId = getIntent().getExtras().getLong(Constant.PLAYLIST_ID_KEY);
        String playlistName = getIntent().getExtras().getString(Constant.PLAYLIST_NAME_KEY);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(playlistName);

        // Keep the toolbar below the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The cast relies on the toolbar's layout params being FrameLayout params. The top
            // margin equals the status bar height.
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
            p.setMargins(0, Utils.getStatusBarHeight(this), 0, 0);
        }

        //Init variable
        final RecyclerView songListView = findViewById(R.id.songList);
        // One drag manager serves the list for its whole life. It is attached here and wraps the
        // real adapter once the load finishes.
        final RecyclerViewDragDropManager dragMgr = new RecyclerViewDragDropManager();

        songListView.addItemDecoration(new SimpleDividerItemDecoration(this));
        songListView.setNestedScrollingEnabled(false);
        songListView.setLayoutManager(new LinearLayoutManager(this));
        dragMgr.attachRecyclerView(songListView);
        // An adapter with zero items is set until the load finishes. With a count of 0, no view
        // holder is ever created or bound.
        songListView.setAdapter(new RecyclerView.Adapter() {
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
        });

        final ImageView imgAlbum = findViewById(R.id.imgArt);

        // Each load builds its own pool: 60 core threads, up to 80 threads and a queue of 80
        // tasks. Threads above the core count stop after 10 s idle. The pool is shut down once
        // its one task is in, so its thread ends after it.
        final LinkedBlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>(80);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, poolWorkQueue);

        // The song read and adapter build run off the UI thread. Views are only touched in
        // onPostExecute.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                songList = ListHelper.getInstance().getSongInPlaylist(getApplicationContext(), playlistId);

                //Put index to song
                if (songList != null && songList.size() > 0)
                    for (int i = 0; i < songList.size(); i++)
                        songList.get(i).setStableId(i);

                songAdapter = new SongInPlaylistAdapter(PlaylistDetailActivity.this, songList, playlistId);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                songListView.setAdapter(dragMgr.createWrappedAdapter(songAdapter));

                // The cover shows the first song's album art, scaled to the screen width and the
                // dimen height. The signature uses the stored modified time, so cached art is
                // loaded again when that value changes.
                if (songList.size() > 0) {
                    int height = (int)getResources().getDimension(R.dimen.detail_album_cover_image_height);

                    Glide.with(getApplicationContext()).loadFromMediaStore(MusicPlayerUtils.getAlbumArtUriFromAlbumId(songList.get(0).getAlbumId()))
                            .signature(new MediaStoreSignature("", Preferences.getInstance().loadTimeModified(getApplicationContext()), 0))
                            .override(Resources.getSystem().getDisplayMetrics().widthPixels, height)
                            .crossFade().centerCrop().placeholder(R.drawable.default_art).into(imgAlbum);

                } else {
                    // An empty playlist shows the default art.
                    Glide.with(getApplicationContext()).load(R.drawable.default_art).into(imgAlbum);
                }
            }
        };
        task.executeOnExecutor(executor);
        executor.shutdown();

        FloatingActionButton fab = findViewById(R.id.fabShuffle);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shuffles whatever songList holds at tap time. It is null if the load hasn't
                // finished yet.
                ShuffleHelper.shuffleOnClick(PlaylistDetailActivity.this, songList);
            }
        });

        // A medium rectangle ad goes into the banner container. onDestroy destroys it.
        adView = new AdView(this, getString(R.string.fb_medium_rectangle_detail), AdSize.RECTANGLE_HEIGHT_250);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);

        // Request an ad
        adView.loadAd();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent(this.getClass().getSimpleName(), null);
    }

    @Override
    protected void onDestroy()
    {
        // The ad view is destroyed before super.onDestroy runs.
        if (adView != null)
            adView.destroy();

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // This screen only reads the flags and never clears them. The main screen clears them on
        // its own resume.
        if (GlobalVariable.isShouldRefreshAllList || GlobalVariable.isShouldRefreshPlaylist)
            update();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);

        //Hide sort menu
        menu.findItem(R.id.action_sort).setVisible(false);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);

        // Both callbacks return true, so the search action can expand and collapse.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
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
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit to the SearchView's default handling. Filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Each change filters the full songList, not the last result. Deleting characters
        // therefore brings rows back. For example, "ro" after "rock" shows every match for "ro"
        // again.
        if (songList != null)
            songAdapter.setFilter(MusicPlayerUtils.filterSongList(songList, s));

        return true;
    }

    @Override
    protected void onAddSongToPlaylistInPlayback()
    {
        super.onAddSongToPlaylistInPlayback();

        // This list is reloaded here. The flag tells other screens, such as the main screen's
        // playlist tab, to refresh when they resume.
        update();
        GlobalVariable.isShouldRefreshPlaylist = true;
    }

    private void update()
    {
        // Nothing to refresh before the first load has made the adapter; that load reads the
        // current songs.
        if (songAdapter == null)
            return;
        Log.d("Refresh", this.getClass().getSimpleName());

        // A new pool is built for each refresh, with the same sizes and shutdown as the first
        // load.
        final LinkedBlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>(80);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, poolWorkQueue);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Only the list is replaced. The adapter from the first load is kept and given the
                // new list below.
                songList = ListHelper.getInstance().getSongInPlaylist(getApplicationContext(), playlistId);

                //Put index to song
                if (songList != null && songList.size() > 0)
                    for (int i = 0; i < songList.size(); i++)
                        songList.get(i).setStableId(i);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The list is swapped and the rows redrawn on the UI thread.
                songAdapter.swap(songList);
                songAdapter.notifyDataSetChanged();
            }
        };
        task.executeOnExecutor(executor);
        executor.shutdown();
    }


}
