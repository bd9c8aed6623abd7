/*
 * Shows the songs found under one folder: a collapsing toolbar titled with the folder name,
 * artwork from the first song's album, a shuffle button, search and sort. onCreate builds the
 * folder path from the intent extras and attaches a placeholder adapter. It then loads the songs
 * on a one-task thread pool, and the main-thread step attaches the real adapter and picks the
 * artwork. The fields songList and songAdapter are shared by the loader, search, shuffle, sort and
 * update(), and stay null until that first load has written them. update() reloads into the same
 * adapter, either on resume while the shared refresh flag is set or after a sort choice.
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

/**
 * Xu ly hien thi danh sach bai nhac trong thu muc.
 */
public class FolderDetailActivity extends PlaybackActivity implements SearchView.OnQueryTextListener {
    /**
     * Built once in onCreate and reused by every reload in update().
     */
    private String fullPath;
    /**
     * Unfiltered songs of the folder, replaced by each background load; search always filters from
     * this list, never from a previous result.
     */
    private ArrayList<Song> songList;
    /**
     * Created by the first background load and kept for the activity's life; update() swaps new
     * data into it instead of replacing it.
     */
    private SongDetailListAdapter songAdapter;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Kept in a field so onDestroy can release it.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Get the intent's extras
        String rootFolderName = getIntent().getExtras().getString(Constant.ROOT_FOLDER_NAME_KEY);
        String rootFolderPath = getIntent().getExtras().getString(Constant.ROOT_FOLDER_PATH_KEY);
        // The two extras are joined with no separator added, so "/music/" and "rock" give
        // "/music/rock", while "/music" and "rock" give "/musicrock".
        fullPath = rootFolderPath + rootFolderName;// Tao full path folder

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Collapsing toolbar title
        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(rootFolderName);

        // Push the toolbar below the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
            // Only applied from Lollipop (API 21) on; older versions keep the margins from the
            // layout.
            fl.setMargins(0, Utils.getStatusBarHeight(this), 0, 0);
        }

        // RecyclerView: Inflate song list
        final RecyclerView songListView = findViewById(R.id.songList);
        songListView.setLayoutManager(new LinearLayoutManager(songListView.getContext()));
        // With nested scrolling off, the list does not pass its own nested scroll events to its
        // parent.
        songListView.setNestedScrollingEnabled(false);
        songListView.addItemDecoration(new SimpleDividerItemDecoration(this));
        // Empty adapter until the song list is loaded
        songListView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Never reached, because getItemCount returns 0 and so no holder is ever
                // requested.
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
        // At most 60 core threads run, then up to 80 tasks queue, then the pool grows to 80
        // threads. Past that, tasks are rejected. Idle extra threads end after 10 seconds. This
        // task is the only one submitted to this pool, which is then shut down so its thread ends.
        executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, poolWorkQueue);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Both fields are written here, off the main thread, and are first handed to views
                // in onPostExecute.
                songList = ListHelper.getInstance().getSongFromFolder(getApplicationContext(), fullPath);//get song list
                songAdapter = new SongDetailListAdapter(FolderDetailActivity.this, songList);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Replacing the placeholder adapter here, on the main thread, is what makes the
                // songs appear.
                songListView.setAdapter(songAdapter);

                // An empty folder gets the default artwork, since there is no first song to take
                // an album id from.
                if (songList.size() > 0) {
                    int height = (int) getResources().getDimension(R.dimen.detail_album_cover_image_height);

                    long albumId = songList.get(0).getAlbumId();
                    Uri albumArtUri = MusicPlayerUtils.getAlbumArtUriFromAlbumId(albumId);
                    // The MediaStoreSignature is built from the stored modified time, so when that
                    // stored value changes Glide does not reuse the cached artwork; the image is
                    // sized to the full screen width by the header height, center-cropped, and
                    // shows default_art until it loads.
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
                // songList is passed as it stands, which is null if the button is tapped before
                // the first load has finished.
                ShuffleHelper.shuffleOnClick(FolderDetailActivity.this, songList);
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
        // The event name is the simple class name, "FolderDetailActivity", with no parameters.
        mFirebaseAnalytics.logEvent(this.getClass().getSimpleName(), null);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            // adView is null only when onCreate did not get as far as creating it; the ad is
            // released before the superclass teardown.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is global and is not cleared here, so every resume reloads the list while it
        // stays set.
        if (GlobalVariable.isShouldRefreshAllList)
            update();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Each change to the search text then reaches onQueryTextChange in this class.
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
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sort) {
            showSortDialog();
            return true;
        }

        // Items other than sort, including the home arrow, return false without calling the
        // superclass implementation.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves a submitted query to the SearchView's default handling; filtering
        // already happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        /**
         * Lay ket qua search, chuyen doi qua dang ArrayList moi
         */
        if (songList != null) {
            // The filter always runs over the full songList, so deleting characters widens the
            // results again.
            songAdapter.setFilter(MusicPlayerUtils.filterSongList(songList, newText));
        }
        // Returning true tells the SearchView the text change was handled here.
        return true;
    }

    @Override
    protected void onAddSongToPlaylistInPlayback() {
        super.onAddSongToPlaylistInPlayback();
        // After the superclass has handled the add, this sets the shared playlist-refresh flag,
        // which this class never reads itself.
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
        // Logs under the tag "Refresh" with the class name as message.
        Log.d("Refresh", this.getClass().getSimpleName());

        // Use AsyncTask to retrieve data in background
        final ThreadPoolExecutor executor;
        final LinkedBlockingQueue<Runnable> poolWorkQueue;
        poolWorkQueue = new LinkedBlockingQueue<>(80);
        executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, poolWorkQueue);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Unlike onCreate, this passes the activity as context and keeps the existing
                // adapter instead of building a new one.
                songList = ListHelper.getInstance().getSongFromFolder(FolderDetailActivity.this, fullPath);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The data change and notifyDataSetChanged must run on the main thread, so they
                // wait for onPostExecute.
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
                    // Saves nothing when the list is null or empty or no option is selected (index
                    // -1); otherwise it stores sort type 1, then the selected index, then calls
                    // update() to reload.
                    SortPreferences.getInstance().setSongInFolderSortType(FolderDetailActivity.this, 1);
                    SortPreferences.getInstance().setSongInFolderSort(FolderDetailActivity.this, dialog.getSelectedIndex());
                    update();
                }
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Same guard and order as the first callback, but the stored sort type is 2.
                if (songList != null && songList.size() > 0 && dialog.getSelectedIndex() != -1) {
                    SortPreferences.getInstance().setSongInFolderSortType(FolderDetailActivity.this, 2);
                    SortPreferences.getInstance().setSongInFolderSort(FolderDetailActivity.this, dialog.getSelectedIndex());
                    update();
                }
            }
        });
    }
}
