/*
 * Play-queue screen: it shows the current song list saved in preferences as a drag-and-drop list.
 * The list is read once in onCreate, and each song gets its index as stable id. The playback
 * callbacks redraw rows when the controller connects, when the playback state changes (only the
 * stored current index), or when the metadata changes. The button saves the whole queue into a
 * playlist chosen from a dialog, or into one newly created there. It then sets the shared
 * playlist-refresh flag.
 */
package com.melsatro.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.abstract_class.BaseActivity;
import com.melsatro.adapter.SongQueueAdapter;
import com.melsatro.custom_view.SimpleDividerItemDecoration;
import com.melsatro.dialog.DialogManager;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.PlaylistUtils;

import java.util.ArrayList;

public class QueueActivity extends BaseActivity {

    private SongQueueAdapter songAdapter;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue);

        // Set the support Action Bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The queue is read once here. Later changes to the stored queue only appear in redraws of
        // this adapter's list.
        ArrayList<Song> songList = Preferences.getInstance().loadCurrentSongList(this);

        //Put index to song
        if (songList != null && songList.size() > 0)
            for (int i = 0; i < songList.size(); i++)
                songList.get(i).setStableId(i);

        songAdapter = new SongQueueAdapter(this, songList);
        RecyclerViewDragDropManager dragMgr = new RecyclerViewDragDropManager();
        RecyclerView songListView = findViewById(R.id.songList);

        songListView.addItemDecoration(new SimpleDividerItemDecoration(this));
        songListView.setLayoutManager(new LinearLayoutManager(this));
        songListView.setAdapter(dragMgr.createWrappedAdapter(songAdapter));

        // The manager wraps the adapter and is attached to this one RecyclerView.
        dragMgr.attachRecyclerView(songListView);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddToPlaylistDialog();
            }
        });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent(this.getClass().getSimpleName(), null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home)
        {
            // The toolbar's up arrow just closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void serviceConnected(MediaControllerCompat mediaController)
    {
        super.serviceConnected(mediaController);

        // Once connected, all rows are redrawn so they can show the current playback.
        songAdapter.notifyDataSetChanged();
    }

    @Override
    protected void playbackStateChanged(PlaybackStateCompat playbackState)
    {
        super.playbackStateChanged(playbackState);

        if (playbackState == null)
            return;

        // Only the row at the stored current index is redrawn. A null state changes nothing.
        songAdapter.notifyItemChanged(Preferences.getInstance().loadSongIndex(this));
    }

    @Override
    protected void metadataChanged(MediaMetadataCompat metadata)
    {
        super.metadataChanged(metadata);

        if (metadata == null)
            return;

        // The current song may have changed, so every row is redrawn.
        songAdapter.notifyDataSetChanged();
    }

    private void showAddToPlaylistDialog()
    {
        final ArrayList<Playlist> playlistArrayList = ListHelper.getInstance().getPlayList(this, true);
        // A "create new" row with id -101 is put at index 0. Dialog positions therefore match the
        // list indexes directly. If the user taps position 2, get(2) is the second real playlist.
        playlistArrayList.add(0, new Playlist(-101L, getString(R.string.dg_create_new_playlist_item), 0));

        DialogManager.showAddSongToPlaylistDialog(this, playlistArrayList, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                if (which == 0)
                {
                    DialogManager.showAddNewPlaylistDialog(QueueActivity.this, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            long playlistId = PlaylistUtils.addNewPlaylist(QueueActivity.this, input.toString());
                            // -1 means no playlist was created, so no songs are saved. The refresh
                            // flag is set either way.
                            if (playlistId != -1)
                                songAdapter.saveAllSongToPlaylist(playlistId);
                            GlobalVariable.isShouldRefreshPlaylist = true;
                        }
                    });
                } else
                {
                    songAdapter.saveAllSongToPlaylist(playlistArrayList.get(which).getPlaylistId());
                }
            }
        });
    }


}
