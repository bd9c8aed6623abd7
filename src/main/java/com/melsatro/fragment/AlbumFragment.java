/*
 * Supplies BaseListFragment with albums. The list comes from ListHelper's album query, run on the
 * base class's shared background pool. Search matches album names, and a sort choice is written to
 * the album sort preferences before the base class reloads. Tapping a row sends the album's id and
 * name to AlbumDetailActivity.
 */
package com.melsatro.fragment;

import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.Constant;
import com.melsatro.activity.AlbumDetailActivity;
import com.melsatro.adapter.AlbumAdapter;
import com.melsatro.dialog.DialogManager;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Album;
import com.melsatro.preferences.SortPreferences;

import java.util.ArrayList;

/**
 * Albums tab. A row opens the album screen.
 */
public class AlbumFragment extends BaseListFragment<Album, AlbumAdapter> implements AlbumAdapter.ItemListener {

    @Override
    protected ArrayList<Album> loadList(Context context) {
        // BaseListFragment.update calls this off the main thread.
        return ListHelper.getInstance().getAlbumList(context);
    }

    @Override
    protected AlbumAdapter createAdapter(ArrayList<Album> list) {
        return new AlbumAdapter(getActivity(), list, this);
    }

    @Override
    protected void swap(ArrayList<Album> list) {
        // BaseListFragment.update calls notifyDataSetChanged after this.
        adapter.swap(list);
    }

    @Override
    protected void setFilter(ArrayList<Album> list) {
        adapter.setFilter(list);
    }

    @Override
    protected String getName(Album album) {
        // The search in BaseListFragment.filter matches against this name, ignoring case.
        return album.getAlbumName();
    }

    @Override
    protected boolean hasSort() {
        // Returning true makes the base class show the sort action and route its buttons to
        // showSortDialog and storeSort.
        return true;
    }

    @Override
    protected void showSortDialog(MaterialDialog.SingleButtonCallback listenerAscending,
                                  MaterialDialog.SingleButtonCallback listenerDescending) {
        DialogManager.showSortAlbumDialog(getActivity(), listenerAscending, listenerDescending);
    }

    @Override
    protected void storeSort(int sortType, int sortIndex) {
        // sortType is 1 for ascending and 2 for descending; sortIndex is the chosen field's
        // position in the dialog. For example, the second field with descending stores 2 and 1.
        SortPreferences.getInstance().setAlbumSortType(getActivity(), sortType);
        SortPreferences.getInstance().setAlbumSort(getActivity(), sortIndex);
    }

    @Override
    public void onAlbumClick(Album album) {
        // Uses the same id and name keys as ArtistDetailActivity.onAlbumClick.
        Intent intent = new Intent(getActivity(), AlbumDetailActivity.class);
        intent.putExtra(Constant.ALBUM_ID_KEY, album.getAlbumId());
        intent.putExtra(Constant.ALBUM_NAME_KEY, album.getAlbumName());
        startActivity(intent);
    }
}
