/*
 * Supplies BaseListFragment's hooks for the playlist list. loadList fetches the playlists through
 * ListHelper, createAdapter builds a PlaylistAdapter with this fragment as its item listener, and
 * swap and setFilter hand new lists to that adapter. TabFragment.updatePlaylist asks this tab to
 * reload.
 */
package com.melsatro.fragment;

import android.content.Context;
import android.content.Intent;

import com.melsatro.Constant;
import com.melsatro.activity.PlaylistDetailActivity;
import com.melsatro.adapter.PlaylistAdapter;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Playlist;

import java.util.ArrayList;

/**
 * Playlists tab: the automatic "Recently added" entry (id -1) first, then the playlists by name;
 * it has no sort. A row opens the playlist screen.
 */
public class PlaylistFragment extends BaseListFragment<Playlist, PlaylistAdapter> implements PlaylistAdapter.ItemListener {

    @Override
    protected ArrayList<Playlist> loadList(Context context) {
        // false keeps the automatic playlist.
        return ListHelper.getInstance().getPlayList(context, false);
    }

    @Override
    protected PlaylistAdapter createAdapter(ArrayList<Playlist> list) {
        // Passing this as the listener routes row taps to onPlaylistClick.
        return new PlaylistAdapter(getActivity(), list, this);
    }

    @Override
    protected void swap(ArrayList<Playlist> list) {
        adapter.swap(list);
    }

    @Override
    protected void setFilter(ArrayList<Playlist> list) {
        adapter.setFilter(list);
    }

    @Override
    protected String getName(Playlist playlist) {
        return playlist.getPlaylistName();
    }

    @Override
    public void onPlaylistClick(Playlist playlist) {
        Intent intent = new Intent(getActivity(), PlaylistDetailActivity.class);
        // The detail screen receives the id and name under these two Constant keys; for the
        // automatic entry the id sent is -1.
        intent.putExtra(Constant.PLAYLIST_ID_KEY, playlist.getPlaylistId());
        intent.putExtra(Constant.PLAYLIST_NAME_KEY, playlist.getPlaylistName());
        startActivity(intent);
    }
}
