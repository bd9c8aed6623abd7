/*
 * Supplies BaseListFragment with genres from ListHelper's genre query, loaded on the base class's
 * background pool. Search matches genre names. Tapping a row sends the genre's id and name to
 * GenresDetailActivity.
 */
package com.melsatro.fragment;

import android.content.Context;
import android.content.Intent;

import com.melsatro.Constant;
import com.melsatro.activity.GenresDetailActivity;
import com.melsatro.adapter.GenresAdapter;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Genre;

import java.util.ArrayList;

/**
 * Genres tab, ordered by name; it has no sort. A row opens the genre screen.
 */
public class GenresFragment extends BaseListFragment<Genre, GenresAdapter> implements GenresAdapter.ItemListener {

    @Override
    protected ArrayList<Genre> loadList(Context context) {
        // BaseListFragment.update calls this off the main thread.
        return ListHelper.getInstance().getGenresList(context);
    }

    @Override
    protected GenresAdapter createAdapter(ArrayList<Genre> list) {
        return new GenresAdapter(getActivity(), list, this);
    }

    @Override
    protected void swap(ArrayList<Genre> list) {
        // BaseListFragment.update calls notifyDataSetChanged after this.
        adapter.swap(list);
    }

    @Override
    protected void setFilter(ArrayList<Genre> list) {
        adapter.setFilter(list);
    }

    @Override
    protected String getName(Genre genre) {
        // BaseListFragment.filter matches the search text against this name, ignoring case.
        return genre.getGenreName();
    }

    @Override
    public void onGenresClick(Genre genre) {
        Intent intent = new Intent(getActivity(), GenresDetailActivity.class);
        // Both the genre id and the genre name are passed to the genre screen.
        intent.putExtra(Constant.GENRES_ID_KEY, genre.getGenreId());
        intent.putExtra(Constant.GENRES_NAME_KEY, genre.getGenreName());
        startActivity(intent);
    }
}
