package com.melsatro.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.R;
import com.melsatro.custom_view.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Common part of the library tabs hosted by TabFragment: a fast-scroll list filled from the media
 * store off the main thread, a search box and, on tabs that have a sort preference, a sort dialog.
 * The adapters are given the hosting MainActivity as context, because they cast it.
 *
 * @param <T> item type of the list
 * @param <A> adapter type of the list
 */
public abstract class BaseListFragment<T, A extends RecyclerView.Adapter> extends Fragment
        implements SearchView.OnQueryTextListener {

    /**
     * One pool for the media store queries of all tabs. Core 60, max 80, queue 80, as the detail
     * screens use.
     */
    private static final ThreadPoolExecutor mDiskIO = new ThreadPoolExecutor(60, 80, 10,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(80));

    /**
     * The whole list as last loaded. The adapter holds this same list until a search gives it a
     * filtered copy, so rows the adapter removes are gone from here too.
     */
    protected ArrayList<T> list = new ArrayList<>();
    /**
     * Null until the view is created.
     */
    protected A adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycleList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        adapter = createAdapter(list);
        recyclerView.setAdapter(adapter);
        update();
        return view;
    }

    /**
     * Reloads the list in the background and refreshes the rows on the main thread. Does nothing
     * before the view exists or after the tab is detached; onCreateView loads the list itself.
     */
    public void update() {
        final Context context = getActivity();
        if (adapter == null || context == null)
            return;
        Log.d("Refresh", getClass().getSimpleName());

        new AsyncTask<Void, Void, ArrayList<T>>() {
            @Override
            protected ArrayList<T> doInBackground(Void... voids) {
                return loadList(context);
            }

            @Override
            protected void onPostExecute(ArrayList<T> result) {
                list.clear();
                list.addAll(result);
                // swap gets the new list, not list itself: swap clears the adapter's list first,
                // which is list while no search is active.
                swap(result);
                adapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(mDiskIO);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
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
        // Only tabs with a sort preference show the sort action.
        menu.findItem(R.id.action_sort).setVisible(hasSort());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sort) {
            showSortDialog(sortCallback(1), sortCallback(2));
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Results already follow the text as it changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter != null) {
            // Each query filters the whole list, so an empty query shows everything again.
            setFilter(filter(newText));
        }
        return true;
    }

    /**
     * Items of the whole list whose name contains the query, ignoring case.
     */
    protected ArrayList<T> filter(String query) {
        String lowerQuery = query.toLowerCase();
        ArrayList<T> result = new ArrayList<>();
        for (T item : list) {
            if (getName(item).toLowerCase().contains(lowerQuery))
                result.add(item);
        }
        return result;
    }

    /**
     * Sort dialog button: stores the chosen field with sortType (1 ascending, 2 descending) and
     * reloads. Nothing happens on an empty list or when no field was chosen (index -1).
     */
    private MaterialDialog.SingleButtonCallback sortCallback(final int sortType) {
        return new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (list.size() > 0 && dialog.getSelectedIndex() != -1) {
                    storeSort(sortType, dialog.getSelectedIndex());
                    update();
                }
            }
        };
    }

    /**
     * Tabs with a sort preference return true and override showSortDialog and storeSort.
     */
    protected boolean hasSort() {
        return false;
    }

    protected void showSortDialog(MaterialDialog.SingleButtonCallback listenerAscending,
                                  MaterialDialog.SingleButtonCallback listenerDescending) {
    }

    protected void storeSort(int sortType, int sortIndex) {
    }

    /**
     * Runs off the main thread.
     */
    protected abstract ArrayList<T> loadList(Context context);

    protected abstract A createAdapter(ArrayList<T> list);

    /**
     * adapter.swap(list); the caller notifies.
     */
    protected abstract void swap(ArrayList<T> list);

    /**
     * adapter.setFilter(list).
     */
    protected abstract void setFilter(ArrayList<T> list);

    /**
     * The text the search matches.
     */
    protected abstract String getName(T item);
}
