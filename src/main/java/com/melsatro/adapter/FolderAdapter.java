/*
 * Binds a list of Folder items to RecyclerView rows that show the folder name, its parent path and
 * a pluralized song count, and gives each row an overflow menu that acts on every song under that
 * folder. Row taps go out through ItemListener. Menu actions build the folder's full path from
 * root path plus name, then either resolve the songs here via ListHelper (play, add to playlist,
 * delete) or hand the path to the media session in a command bundle (play next, queue). The
 * context is cast to Activity for MediaControllerCompat and to MainActivity to reach the
 * TabFragment that is refreshed after playlist or delete changes.
 */
package com.melsatro.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.MainActivity;
import com.melsatro.dialog.DialogManager;
import com.melsatro.fragment.FolderFragment;
import com.melsatro.fragment.TabFragment;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Folder;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.PlaylistUtils;
import com.melsatro.utils.SongUtils;
import com.melsatro.utils.TypeFaceProvider;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

/**
 * Also acts as the fast scroller's section source, so getSectionName must answer for every valid
 * adapter position.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Backing list for all rows; the constructor keeps the caller's list object, while setFilter
     * replaces it with a private copy.
     */
    private ArrayList<Folder> folderArrayList;
    private Context context;
    /**
     * May be null, in which case row taps are ignored.
     */
    private ItemListener mListener;

    public FolderAdapter(Context context, ArrayList<Folder> folderArrayList, ItemListener itemListener) {
        this.context = context;
        this.folderArrayList = folderArrayList;
        this.mListener = itemListener;
    }

    /**
     * Replaces the contents in place, so the list object shared with the caller changes too; no
     * change notification is issued here.
     */
    public void swap(ArrayList<Folder> folderArrayList) {
        this.folderArrayList.clear();
        this.folderArrayList.addAll(folderArrayList);
    }

    /**
     * Copies into a fresh list before notifying, so later changes to the argument do not reach the
     * adapter.
     */
    public void setFilter(ArrayList<Folder> folderArrayList) {
        this.folderArrayList = new ArrayList<>();
        this.folderArrayList.addAll(folderArrayList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return folderArrayList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_folder, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.setData(folderArrayList.get(position));
        setFolderMenu(holder, position);
    }

    /**
     * The fast scroller shows this as the bubble text while dragging.
     */
    @NonNull
    @Override
    public String getSectionName(int position) {
        // An empty folder name would make charAt(0) throw, so it yields an empty section instead;
        // a name such as "Rock" yields "R".
        if (folderArrayList.get(position).getRootFolderName().length() == 0)
            return "";
        return Character.toString(folderArrayList.get(position).getRootFolderName().charAt(0));
    }

    /**
     * Holds one row's views and the Folder last bound to it, so a tap reports the item currently
     * shown rather than the one the holder was created for.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textTitle;
        private TextView textSubtitle;
        private TextView textOther;
        private ImageView imgMenu;
        private Folder folder;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            textTitle = itemView.findViewById(R.id.textTitle);
            textSubtitle = itemView.findViewById(R.id.textSubtitle);
            textOther = itemView.findViewById(R.id.textOther);
            imgMenu = itemView.findViewById(R.id.imgMenu);

            // Typefaces are set once per holder at creation, not on every bind.
            textTitle.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
            textSubtitle.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
            textOther.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));

        }

        void setData(final Folder folder) {
            this.folder = folder;
            int numberOfSong = folder.getCount();
            // The count is passed twice: once to pick the plural form and once as the format
            // argument, giving text such as "1 song" versus "3 songs" depending on the resources.
            String numSong = context.getResources().getQuantityString(R.plurals.numberOfSongs,
                    numberOfSong, numberOfSong);
            textTitle.setText(folder.getRootFolderName());
            textSubtitle.setText(folder.getRootFolderPath());
            textOther.setText(numSong);
        }

        @Override
        public void onClick(View v) {
            if (null != mListener)
                mListener.onFolderClick(folder);
        }
    }

    /**
     * Callback for a tap on the whole row; the overflow icon has its own listener set in
     * setFolderMenu.
     */
    public interface ItemListener {
        void onFolderClick(Folder folder);
    }

    /**
     * The position is captured when the row is bound, and every menu action uses it to index
     * folderArrayList; delete refreshes the following rows so their captured positions are rebound
     * after a removal.
     */
    private void setFolderMenu(ViewHolder holder, final int position) {
        holder.imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_play:
                                play(position);
                                break;
                            case R.id.menu_play_next:
                                addSongListToPlayNext(position);
                                break;
                            case R.id.menu_add_to_queue:
                                addSongListToQueue(position);
                                break;
                            case R.id.menu_add_to_playlist:
                                addToPlaylist(position);
                                break;
                            case R.id.menu_delete:
                                delete(folderArrayList.get(position), position);
                                break;
                        }
                        // Returning false leaves the click not consumed; each action has already
                        // run by then.
                        return false;
                    }
                });
                popupMenu.inflate(R.menu.list_menu);
                // The shared list_menu includes an edit-tags item, which is hidden for folder
                // rows.
                popupMenu.getMenu().findItem(R.id.menu_edit_tags).setVisible(false);
                popupMenu.show();
            }
        });
    }

    /**
     * Resolves the songs here, stores them as the current list in Preferences, then tells the
     * session the list changed and to start at index 0; a null or empty folder does nothing.
     */
    private void play(int index) {
        // Plain concatenation with no separator inserted, e.g. root path "/music/" and name "rock"
        // give "/music/rock".
        String folderPath = folderArrayList.get(index).getRootFolderPath() +
                folderArrayList.get(index).getRootFolderName();
        ListHelper listHelper = ListHelper.getInstance();
        ArrayList<Song> folderSongList = listHelper.getSongFromFolder(context, folderPath);

        if (null != folderSongList && folderSongList.size() != 0) {
            Preferences.getInstance().storeCurrentList(context, folderSongList);
            Bundle bundle = new Bundle();
            bundle.putBoolean(Constant.LIST_CHANGE_KEY, true);
            bundle.putInt(Constant.SONG_INDEX_KEY, 0);
            final MediaControllerCompat controllerCompat = MediaControllerCompat
                    .getMediaController((Activity) context);
            controllerCompat.sendCommand(Constant.COMMAND_SONG_SELECTED, bundle, null);
        }
    }

    /**
     * Unlike play, this sends only the path and the list type, so the receiver of
     * COMMAND_ADD_LIST_TO_PLAY_NEXT resolves the songs itself.
     */
    private void addSongListToPlayNext(int index) {
        String folderPath = folderArrayList.get(index).getRootFolderPath() +
                folderArrayList.get(index).getRootFolderName();
        Bundle bundle = new Bundle();
        // The adapter's simple class name tells the receiver to read FULL_FOLDER_PATH_KEY rather
        // than a genre id.
        bundle.putString(Constant.LIST_TYPE_KEY, FolderAdapter.class.getSimpleName());
        bundle.putString(Constant.FULL_FOLDER_PATH_KEY, folderPath);
        final MediaControllerCompat controllerCompat = MediaControllerCompat
                .getMediaController((Activity) context);

        controllerCompat.sendCommand(Constant.COMMAND_ADD_LIST_TO_PLAY_NEXT, bundle, null);
    }

    /**
     * Same bundle as addSongListToPlayNext; only the command differs, so the songs are appended to
     * the queue instead.
     */
    private void addSongListToQueue(int index) {
        String folderPath = folderArrayList.get(index).getRootFolderPath() +
                folderArrayList.get(index).getRootFolderName();
        Bundle bundle = new Bundle();
        bundle.putString(Constant.LIST_TYPE_KEY, FolderAdapter.class.getSimpleName());
        bundle.putString(Constant.FULL_FOLDER_PATH_KEY, folderPath);
        final MediaControllerCompat controllerCompat = MediaControllerCompat
                .getMediaController((Activity) context);

        controllerCompat.sendCommand(Constant.COMMAND_ADD_LIST_TO_QUEUE, bundle, null);
    }

    /**
     * Offers the existing playlists plus a leading create-new entry; because that entry sits at
     * index 0, a dialog index maps straight to playlists.get(which), e.g. which == 2 picks the
     * second real playlist.
     */
    private void addToPlaylist(final int position) {
        final ArrayList<Playlist> playlists = ListHelper.getInstance().getPlayList(context, true);
        // The first entry opens the dialog for creating a new playlist
        playlists.add(0, new Playlist(-101, context.getString(R.string.dg_create_new_playlist_item), 0));
        DialogManager.showAddSongToPlaylistDialog(context, playlists, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                if (which == 0) {
                    DialogManager.showAddNewPlaylistDialog(context, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            // The folder's songs go into the playlist just created.
                            long playlistId = PlaylistUtils.addNewPlaylist(context, input.toString());
                            // addNewPlaylist returning -1 means no playlist was made, so no songs
                            // are added, though the playlist tab is still refreshed.
                            if (playlistId != -1)
                                for (Song song : ListHelper.getInstance().getSongFromFolder(context,
                                        folderArrayList.get(position).getRootFolderPath() + folderArrayList.get(position).getRootFolderName()))
                                    PlaylistUtils.addSongToPlaylist(context, song.getSongId(), playlistId);
                            // The playlist tab is refreshed so the new playlist and its song count
                            // appear.
                            TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager()
                                    .findFragmentByTag(TabFragment.class.getSimpleName());
                            tabFragment.updatePlaylist();
                        }
                    });
                } else {
                    // Existing playlist chosen: the folder's songs are resolved again at selection
                    // time.
                    String songFolder = folderArrayList.get(position).getRootFolderPath() +
                            folderArrayList.get(position).getRootFolderName();
                    ArrayList<Song> songs = ListHelper.getInstance().getSongFromFolder(context, songFolder);
                    // Nothing to add, so the playlist tab is not refreshed either.
                    if (null == songs || songs.size() == 0) return;

                    for (int i = 0; i < songs.size(); i++) {
                        Song song = songs.get(i);
                        PlaylistUtils.addSongToPlaylist(context, song.getSongId(),
                                playlists.get(which).getPlaylistId());
                    }

                    TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager()
                            .findFragmentByTag(TabFragment.class.getSimpleName());

                    tabFragment.updatePlaylist();
                }
            }
        });
    }

    /**
     * The Folder is passed in separately because the row is removed from the list before its path
     * is needed for finding the songs.
     */
    private void delete(final Folder folder, final int position) {
        DialogManager.showDeleteSongListDialog(context, folder.getRootFolderName(),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Runs only after the user confirms; the row is removed from the list
                        // before any file is deleted.
                        folderArrayList.remove(position);
                        notifyItemRemoved(position);
                        // Rebinds every row after the removed one so their menu listeners capture
                        // the new positions, e.g. with 5 rows and position 1 removed this covers
                        // positions 1 to 3 of the 4 left.
                        notifyItemRangeChanged(position, getItemCount() - position);

                        String folderPath = folder.getRootFolderPath() +
                                folder.getRootFolderName();
                        ArrayList<Song> folderSongList = ListHelper.getInstance().getSongFromFolder(context, folderPath);
                        // For a folder with no songs, only the row is removed; the session and
                        // tabs are not told.
                        if (null == folderSongList || folderSongList.size() == 0) return;

                        for (int i = 0; i < folderSongList.size(); i++) {
                            Song song = folderSongList.get(i);
                            SongUtils.deleteSong(context, song);
                        }

                        // The deleted songs are sent to the session as Gson JSON, since the bundle
                        // carries them as one string.
                        String songsJson = new Gson().toJson(folderSongList);
                        Bundle bundle = new Bundle();
                        bundle.putString(Constant.SONG_LIST_KEY, songsJson);
                        final MediaControllerCompat controllerCompat = MediaControllerCompat
                                .getMediaController((Activity) context);

                        controllerCompat.sendCommand(Constant.COMMAND_DELETE_SONG_LIST, bundle, null);

                        TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager()
                                .findFragmentByTag(TabFragment.class.getSimpleName());
                        // Asks the tab host to reload the folder tab by its fragment's simple
                        // class name.
                        tabFragment.update(FolderFragment.class.getSimpleName());
                    }
                });
    }
}
