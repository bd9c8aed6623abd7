/*
 * Supplies BaseListFragment with folders from ListHelper's folder query, loaded on the base
 * class's background pool. Search matches the root folder name. Tapping a row sends the folder's
 * root name and path to FolderDetailActivity.
 */
package com.melsatro.fragment;

import android.content.Context;
import android.content.Intent;

import com.melsatro.Constant;
import com.melsatro.activity.FolderDetailActivity;
import com.melsatro.adapter.FolderAdapter;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Folder;

import java.util.ArrayList;

/**
 * Folders tab, ordered by folder name; it has no sort. A row opens the folder screen.
 */
public class FolderFragment extends BaseListFragment<Folder, FolderAdapter> implements FolderAdapter.ItemListener {

    @Override
    protected ArrayList<Folder> loadList(Context context) {
        // BaseListFragment.update calls this off the main thread.
        return ListHelper.getInstance().getFolderList(context);
    }

    @Override
    protected FolderAdapter createAdapter(ArrayList<Folder> list) {
        return new FolderAdapter(getActivity(), list, this);
    }

    @Override
    protected void swap(ArrayList<Folder> list) {
        // BaseListFragment.update calls notifyDataSetChanged after this.
        adapter.swap(list);
    }

    @Override
    protected void setFilter(ArrayList<Folder> list) {
        adapter.setFilter(list);
    }

    @Override
    protected String getName(Folder folder) {
        // The search matches against the root folder name, ignoring case; the path plays no part.
        return folder.getRootFolderName();
    }

    @Override
    public void onFolderClick(Folder folder) {
        Intent intent = new Intent(getActivity(), FolderDetailActivity.class);
        // The detail screen gets the root folder's name and path rather than an id.
        intent.putExtra(Constant.ROOT_FOLDER_NAME_KEY, folder.getRootFolderName());
        intent.putExtra(Constant.ROOT_FOLDER_PATH_KEY, folder.getRootFolderPath());
        startActivity(intent);
    }
}
