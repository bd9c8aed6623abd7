/*
 * Fills BaseListFragment's hooks for the song list: ListHelper loads every song, SongAdapter shows
 * them, and filter is overridden to search through MusicPlayerUtils.filterSongList. Unlike
 * PlaylistFragment it turns sorting on: hasSort returns true, showSortDialog shows the song sort
 * dialog with the ascending and descending callbacks it is given, and storeSort saves the chosen
 * type and index.
 */
package com.melsatro.fragment;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.adapter.SongAdapter;
import com.melsatro.dialog.DialogManager;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Song;
import com.melsatro.preferences.SortPreferences;
import com.melsatro.utils.MusicPlayerUtils;

import java.util.ArrayList;

/**
 * Tracks tab: every song. A tap plays the song through SongAdapter itself.
 */
public class TrackFragment extends BaseListFragment<Song, SongAdapter> {

    @Override
    protected ArrayList<Song> loadList(Context context) {
        return ListHelper.getInstance().getAllSongList(context);
    }

    @Override
    protected SongAdapter createAdapter(ArrayList<Song> list) {
        return new SongAdapter(getActivity(), list);
    }

    @Override
    protected void swap(ArrayList<Song> list) {
        adapter.swap(list);
    }

    @Override
    protected void setFilter(ArrayList<Song> list) {
        adapter.setFilter(list);
    }

    @Override
    protected ArrayList<Song> filter(String query) {
        // list is the field held by BaseListFragment; the query is matched against it, not against
        // the adapter's rows.
        return MusicPlayerUtils.filterSongList(list, query);
    }

    @Override
    protected String getName(Song song) {
        return song.getTitle();
    }

    @Override
    protected boolean hasSort() {
        return true;
    }

    @Override
    protected void showSortDialog(MaterialDialog.SingleButtonCallback listenerAscending,
                                  MaterialDialog.SingleButtonCallback listenerDescending) {
        DialogManager.showSortSongDialog(getActivity(), listenerAscending, listenerDescending);
    }

    @Override
    protected void storeSort(int sortType, int sortIndex) {
        // The sort type and the sort index are saved as two separate song sort settings in
        // SortPreferences.
        SortPreferences.getInstance().setSongSortType(getActivity(), sortType);
        SortPreferences.getInstance().setSongSort(getActivity(), sortIndex);
    }
}
