package com.melsatro.activity;

import android.content.res.Resources;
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
 * Class implement view detail of album when user click on item in albums list
 */

public class AlbumDetailActivity extends PlaybackActivity implements SearchView.OnQueryTextListener{

    /**
     * songAdapter and songList stay null until the first background load finishes. Any code that
     * reads them earlier must allow for that.
     */
    private SongDetailListAdapter songAdapter;
    private long albumId;
    private ArrayList<Song> songList;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // The starting intent must carry extras. A missing album id reads as 0.
        albumId = getIntent().getExtras().getLong(Constant.ALBUM_ID_KEY);
        final String albumName = getIntent().getExtras().getString(Constant.ALBUM_NAME_KEY);
        //Init xml layout components
        final RecyclerView songListView = findViewById(R.id.songList);
        final ImageView imgAlbum = findViewById(R.id.imgArt);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        //Set navigation back icon and click listener
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Set title
        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(albumName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
            int statusBarHeight = Utils.getStatusBarHeight(this);
            //Set margin top value for toolbar to prevent it overlap status bar when use translucent navigation bar
            params.setMargins(0, statusBarHeight ,0,0);
        }

        //Turn off nested scroll view
        songListView.setNestedScrollingEnabled(false);
        //Set layout manager for song list view
        songListView.setLayoutManager(new LinearLayoutManager(songListView.getContext()));
        //Add divider between songs in DetailAlbum
        songListView.addItemDecoration(new SimpleDividerItemDecoration(this));
        //Set default empty adapter to avoid message from console when running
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

        // Core 60, max 80, queue 80. Tasks 1 to 60 each get a new thread, tasks 61 to 140 wait in
        // the queue, tasks 141 to 160 add threads up to 80, and the 161st is rejected. Only one
        // task is submitted here, and the pool is then shut down so its thread ends after it.
        LinkedBlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>(80);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(60, 80, 10,
                TimeUnit.SECONDS, poolWorkQueue);

        // The media store query runs off the main thread. The adapter is built here and attached
        // in onPostExecute, which runs on the main thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                songList = ListHelper.getInstance().getSongInAlbum(AlbumDetailActivity.this, albumId);
                songAdapter = new SongDetailListAdapter(AlbumDetailActivity.this, songList);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Replaces the empty placeholder adapter set above.
                songListView.setAdapter(songAdapter);

                //Load album art with calculator size
                int height = (int) getResources()
                        .getDimension(R.dimen.detail_album_cover_image_height);
                // Full screen width in pixels by the fixed cover height. Passing this to
                // override() makes Glide decode the art at that size, not at its full size.
                int width = Resources.getSystem().getDisplayMetrics().widthPixels;

                Glide.with(getApplicationContext())
                        .loadFromMediaStore(MusicPlayerUtils.getAlbumArtUriFromAlbumId(albumId))
                        .signature(new MediaStoreSignature("", Preferences.getInstance()
                                .loadTimeModified(getApplicationContext()), 0))
                        .override(width, height)
                        .crossFade()
                        .centerCrop()
                        .placeholder(R.drawable.default_art)
                        .into(imgAlbum);
            }
        }.executeOnExecutor(executor);
        executor.shutdown();

        FloatingActionButton fabShuffle = findViewById(R.id.fabShuffle);
        fabShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // songList is read at click time, so the button uses the most recent load.
                ShuffleHelper.shuffleOnClick(AlbumDetailActivity.this, songList);
            }
        });

        //Init fb ads banner
        String placementId = getString(R.string.fb_medium_rectangle_detail);

        // Instantiate an BannerView object
        adView = new AdView(this, placementId, AdSize.RECTANGLE_HEIGHT_250);

        // Find the Banner Container Layout
        LinearLayout adContainer = findViewById(R.id.banner_container);

        // Add the BannerView object to your activity layout
        adContainer.addView(adView);

        // Request an ad
        adView.loadAd();

        //Firebase analytics, get instance and log event for usage state of device
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The event name is the class's simple name, so renaming the class changes the logged
        // event.
        mFirebaseAnalytics.logEvent(getClass().getSimpleName(),null);
    }

    @Override
    protected void onDestroy() {
        //Destroy fb banner/interstitial ad
        if (adView != null){
            // Destroyed before super.onDestroy() while the view still exists.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is not cleared here, so every resume reloads the list while it stays true.
        if (GlobalVariable.isShouldRefreshAllList){
            update();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        //Init search view
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        //Set event listener
        searchView.setOnQueryTextListener(this);
        //Set event listener for back button on searchView clicked
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search view expand. False would keep it collapsed.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                //Do accept event
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:{
                finish();
                return true;
            }

            case R.id.action_sort:{
                showSortDialog();
                return true;
            }

            default:{
                // Returning false passes unhandled items on to other handlers.
                return false;
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query){
        //Don't need event. Handle event when text change
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText){
        //Filter song list when search text change
        if (songList != null){
            songAdapter.setFilter(MusicPlayerUtils.filterSongList(songList, newText));
        }
        return true;
    }

    @Override
    protected void onAddSongToPlaylistInPlayback() {
        super.onAddSongToPlaylistInPlayback();
        GlobalVariable.isShouldRefreshPlaylist = true;
    }

    /**
     * Reloads the album's songs in the background and refreshes the list on the main thread.
     */
    private void update(){
        // Nothing to refresh before the first load has made the adapter; that load reads the
        // current songs.
        if (songAdapter == null)
            return;
        Log.d("Refresh", getClass().getSimpleName());
        LinkedBlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>(80);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(60, 80, 10,
                TimeUnit.SECONDS, poolWorkQueue);

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                songList = ListHelper.getInstance().getSongInAlbum(AlbumDetailActivity.this, albumId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // RecyclerView data must change and be told of it on the main thread, which is
                // where onPostExecute runs.
                songAdapter.swap(songList);
                songAdapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(executor);
        // The pool runs its one task and then lets its thread end.
        executor.shutdown();
    }

    private void showSortDialog(){
        DialogManager.showSortSongDialog(this, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Does nothing when there is nothing to sort or no option was chosen. A selected
                // index of -1 means no selection.
                if (songList != null && songList.size() > 0 && dialog.getSelectedIndex() != -1){
                    // This button stores sort type 1 and the other stores type 2. Both preference
                    // writes happen before update() starts the reload.
                    SortPreferences.getInstance().setSongInAlbumSortType(AlbumDetailActivity.this, 1);
                    SortPreferences.getInstance().setSongInAlbumSort(AlbumDetailActivity.this, dialog.getSelectedIndex());
                    update();
                }
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (songList != null && songList.size() > 0 && dialog.getSelectedIndex() != -1){
                    SortPreferences.getInstance().setSongInAlbumSortType(AlbumDetailActivity.this, 2);
                    SortPreferences.getInstance().setSongInAlbumSort(AlbumDetailActivity.this, dialog.getSelectedIndex());
                    update();
                }
            }
        });
    }
}
