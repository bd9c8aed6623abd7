/*
 * Supplies BaseListFragment with artists. The list comes from ListHelper's artist query on the
 * base class's background pool. Search matches artist names, and the sort dialog's choice is
 * written to the artist sort preferences before the base class reloads the list. Tapping a row
 * sends the artist's id and name to ArtistDetailActivity, which needs both extras.
 */
package com.melsatro.fragment;

import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.Constant;
import com.melsatro.activity.ArtistDetailActivity;
import com.melsatro.adapter.ArtistAdapter;
import com.melsatro.dialog.DialogManager;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Artist;
import com.melsatro.preferences.SortPreferences;

import java.util.ArrayList;

/**
 * Artists tab. A row opens the artist screen.
 */
public class ArtistFragment extends BaseListFragment<Artist, ArtistAdapter> implements ArtistAdapter.ItemListener {

    @Override
    protected ArrayList<Artist> loadList(Context context) {
        // BaseListFragment.update calls this off the main thread.
        return ListHelper.getInstance().getArtistList(context);
    }

    @Override
    protected ArtistAdapter createAdapter(ArrayList<Artist> list) {
        return new ArtistAdapter(getActivity(), list, this);
    }

    @Override
    protected void swap(ArrayList<Artist> list) {
        // BaseListFragment.update calls notifyDataSetChanged after this.
        adapter.swap(list);
    }

    @Override
    protected void setFilter(ArrayList<Artist> list) {
        adapter.setFilter(list);
    }

    @Override
    protected String getName(Artist artist) {
        // BaseListFragment.filter matches the search text against this name, ignoring case.
        return artist.getArtistName();
    }

    @Override
    protected boolean hasSort() {
        // Returning true shows the sort action and routes its buttons to showSortDialog and
        // storeSort.
        return true;
    }

    @Override
    protected void showSortDialog(MaterialDialog.SingleButtonCallback listenerAscending,
                                  MaterialDialog.SingleButtonCallback listenerDescending) {
        DialogManager.showSortArtistDialog(getActivity(), listenerAscending, listenerDescending);
    }

    @Override
    protected void storeSort(int sortType, int sortIndex) {
        // sortType is 1 for ascending and 2 for descending, and sortIndex is the dialog position;
        // for example, the first field with ascending stores 1 and 0.
        SortPreferences.getInstance().setArtistSortType(getActivity(), sortType);
        SortPreferences.getInstance().setArtistSort(getActivity(), sortIndex);
    }

    @Override
    public void onArtistClick(Artist artist) {
        // ArtistDetailActivity reads both extras without a null check, so both must be put here.
        Intent intent = new Intent(getActivity(), ArtistDetailActivity.class);
        intent.putExtra(Constant.ARTIST_ID_KEY, artist.getArtistId());
        intent.putExtra(Constant.ARTIST_NAME_KEY, artist.getArtistName());
        startActivity(intent);
    }
}
