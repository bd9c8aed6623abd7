/*
 * Displays playlists in a RecyclerView and turns each row's overflow menu into playback and
 * playlist-editing actions. A tap on a row goes to the ItemListener. The menu button opens a popup
 * whose choices send custom commands to the Activity's MediaControllerCompat, show dialogs through
 * DialogManager, or change stored playlists through PlaylistUtils. The recently added playlist
 * gets the same menu with rename and delete hidden. Menu handlers capture the adapter position at
 * bind time and read playlistArrayList at that index when an item is chosen, so any change to the
 * list has to be followed by notifications that rebind the affected rows.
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
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.MainActivity;
import com.melsatro.dialog.DialogManager;
import com.melsatro.fragment.TabFragment;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.PlaylistUtils;
import com.melsatro.utils.TypeFaceProvider;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

/**
 * Besides binding rows, it supplies the fast-scroll bubble text through getSectionName, which uses
 * the first letter of each playlist name.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Used for inflating resources, building popups and dialogs, and as the Activity or
     * MainActivity that several actions cast it to.
     */
    private Context context;
    /**
     * Backing list for every row. swap edits it in place, setFilter replaces it with a new list,
     * and deletePlaylist removes entries from it.
     */
    private ArrayList<Playlist> playlistArrayList;
    /**
     * May be null, in which case row taps do nothing.
     */
    private ItemListener mListener;

    public PlaylistAdapter(Context context, ArrayList<Playlist> playlistArrayList, ItemListener itemListener) {
        this.context = context;
        this.playlistArrayList = playlistArrayList;
        this.mListener = itemListener;
    }

    /**
     * Empties and refills the list the adapter currently holds rather than replacing the
     * reference, so an outside reference to that same list sees the new contents. Notifying the
     * RecyclerView is left to the caller.
     */
    public void swap(ArrayList<Playlist> list) {
        playlistArrayList.clear();
        playlistArrayList.addAll(list);
    }

    /**
     * Copies the given playlists into a fresh list, so later swaps or deletions never modify the
     * caller's list. It then redraws every row.
     */
    public void setFilter(ArrayList<Playlist> playlists) {
        playlistArrayList = new ArrayList<>();
        playlistArrayList.addAll(playlists);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlistArrayList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.setData(playlistArrayList.get(position));

        // The recently added playlist is matched by its fixed id, not by its name. It gets the
        // menu without rename and delete.
        if (playlistArrayList.get(position).getPlaylistId() == Constant.RECENTLY_ADDED_PLAYLIST_ID) {
            // Auto playlist
            setAutoPlaylistMenu(viewHolder, position);
        } else {
            setPlaylistMenu(viewHolder, position);
        }
    }

    /**
     * Keeps the bound Playlist object, so a tap reports the playlist itself rather than a position
     * that may have shifted.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imgMenu;
        TextView textPlaylist;
        TextView textNumSong;
        Playlist playlist;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            textPlaylist = itemView.findViewById(R.id.textTitle);
            textNumSong = itemView.findViewById(R.id.textSubtitle);
            imgMenu = itemView.findViewById(R.id.imgMenu);
            // Both text views get the same typeface when the holder is created, not on each bind.
            textPlaylist.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
            textNumSong.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
        }

        void setData(Playlist playlist) {
            this.playlist = playlist;
            // The count is passed twice: once to choose the plural form and once as the format
            // argument. For example, a count of 1 and a count of 3 can pick different strings from
            // R.plurals.numberOfSongs.
            int numberOfSongs = playlist.getCount();
            String songNumber = context.getResources().
                    getQuantityString(R.plurals.numberOfSongs, numberOfSongs, numberOfSongs);
            textNumSong.setText(songNumber);
            textPlaylist.setText(playlist.getPlaylistName());
        }

        @Override
        public void onClick(View view) {
            // Without a listener the click is ignored instead of failing.
            if (mListener != null) {
                mListener.onPlaylistClick(playlist);
            }
        }
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // An empty name yields an empty label, because charAt(0) would throw on it.
        int length = playlistArrayList.get(position).getPlaylistName().length();
        if (length == 0)
            return "";
        return Character.toString(playlistArrayList.get(position).getPlaylistName().charAt(0));
    }

    public interface ItemListener {
        void onPlaylistClick(Playlist playlist);
    }

    /**
     * Builds a fresh PopupMenu on every click, anchored to the menu icon that was tapped. The
     * handler acts on the position captured when the row was bound.
     */
    private void setPlaylistMenu(ViewHolder viewHolder, final int position) {
        viewHolder.imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(context, view);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_play: {
                                play(position);
                            }
                            break;
                            case R.id.menu_add_to_playlist: {
                                addToPlaylist(position);
                            }
                            break;
                            case R.id.menu_rename_playlist: {
                                renamePlaylist(playlistArrayList.get(position), position);
                            }
                            break;
                            case R.id.menu_delete_playlist: {
                                deletePlaylist(playlistArrayList.get(position), position);
                            }
                            break;
                            case R.id.menu_add_to_queue: {
                                addSongListToQueue(position);
                            }
                            break;
                            case R.id.menu_play_next: {
                                addSongListToPlayNext(position);
                            }
                            break;
                        }
                        return false;
                    }
                });

                popupMenu.inflate(R.menu.playlist_menu);
                popupMenu.show();
            }
        });
    }

    /**
     * Uses the same menu resource and the same handlers as setPlaylistMenu. Rename and delete are
     * hidden here, and this switch has no case for them.
     */
    private void setAutoPlaylistMenu(ViewHolder viewHolder, final int position) {
        viewHolder.imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(context, view);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_play: {
                                play(position);
                            }
                            break;
                            case R.id.menu_add_to_playlist: {
                                addToPlaylist(position);
                            }
                            break;
                            case R.id.menu_add_to_queue: {
                                addSongListToQueue(position);
                            }
                            break;
                            case R.id.menu_play_next: {
                                addSongListToPlayNext(position);
                            }
                            break;
                        }
                        return false;
                    }
                });

                popupMenu.inflate(R.menu.playlist_menu);
                // Hiding these items must happen after inflate, because the items do not exist in
                // the menu before that.
                popupMenu.getMenu().findItem(R.id.menu_rename_playlist).setVisible(false);
                popupMenu.getMenu().findItem(R.id.menu_delete_playlist).setVisible(false);
                popupMenu.show();
            }
        });
    }

    /**
     * The new name is written to storage first, and then the in-memory Playlist is updated. Only
     * that one row is rebound, so its position in the list does not change.
     */
    private void renamePlaylist(Playlist playlist, final int position) {
        DialogManager.showRenamePlaylistDialog(
                context,
                playlist,
                new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        PlaylistUtils.renamePlaylist(
                                context,
                                input.toString(),
                                playlist.getPlaylistId()
                        );
                        playlist.setPlaylistName(input.toString());
                        notifyItemChanged(position);
                    }
                }
        );
    }

    private void deletePlaylist(final Playlist playlist, final int position) {
        DialogManager.showDeletePlaylistDialog(
                context,
                playlist,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The stored playlist is deleted before the in-memory entry is removed, so
                        // the row disappears only after the storage call returns.
                        PlaylistUtils.deletePlaylist(context, playlist.getPlaylistId());

                        playlistArrayList.remove(position);
                        notifyItemRemoved(position);
                        // Rebinds every row after the removed one, so their menu listeners capture
                        // their new positions. With 10 items and a deletion at position 3, the
                        // count becomes 9 and rows 3 through 8 (6 rows) are rebound.
                        notifyItemRangeChanged(position, getItemCount() - position);
                    }
                }
        );
    }

    /**
     * Loads the playlist's songs by id, saves them as the current list in Preferences, and asks
     * the media session to play the song at index 0 of that list.
     */
    private void play(int position) {
        long id = playlistArrayList.get(position).getPlaylistId();
        ArrayList<Song> songArrayList = ListHelper.getInstance().getSongInPlaylist(context, id);

        // An empty or missing song list returns early, before the stored current list is touched.
        if (songArrayList == null || songArrayList.size() == 0) {
            return;
        }

        Preferences.getInstance().storeCurrentList(context, songArrayList);

        Bundle bundle = new Bundle();
        // LIST_CHANGE_KEY set to true marks the stored list as new for the receiver of
        // COMMAND_SONG_SELECTED.
        bundle.putBoolean(Constant.LIST_CHANGE_KEY, true);
        bundle.putInt(Constant.SONG_INDEX_KEY, 0);
        MediaControllerCompat.getMediaController((Activity)context).sendCommand(Constant.COMMAND_SONG_SELECTED, bundle, null);

    }

    /**
     * Sends only the playlist id, plus the list type "PlaylistAdapter" taken from the class simple
     * name. Resolving the songs is left to the receiver of the command.
     */
    private void addSongListToPlayNext(int position) {
        Bundle bundle = new Bundle();
        bundle.putString(Constant.LIST_TYPE_KEY, PlaylistAdapter.class.getSimpleName());
        bundle.putLong(Constant.PLAYLIST_ID_KEY, playlistArrayList.get(position).getPlaylistId());
        MediaControllerCompat.getMediaController((Activity)context).sendCommand(Constant.COMMAND_ADD_LIST_TO_PLAY_NEXT, bundle, null);
    }

    /**
     * Same bundle as addSongListToPlayNext, sent with the queue command instead.
     */
    private void addSongListToQueue(int position) {
        Bundle bundle = new Bundle();
        bundle.putString(Constant.LIST_TYPE_KEY, PlaylistAdapter.class.getSimpleName());
        bundle.putLong(Constant.PLAYLIST_ID_KEY, playlistArrayList.get(position).getPlaylistId());
        MediaControllerCompat.getMediaController((Activity)context).sendCommand(Constant.COMMAND_ADD_LIST_TO_QUEUE, bundle, null);
    }

    /**
     * Offers every other playlist as a target, then copies all songs of the chosen source playlist
     * into the selected one.
     */
    private void addToPlaylist(final int position) {
        final ArrayList<Playlist> playlistDialog = ListHelper.getInstance().getPlayList(context, true);

        // The playlist itself is not offered as a target.
        if (playlistDialog != null && playlistDialog.size() > 0) {
            for (int i = 0; i < playlistDialog.size(); i++) {
                // Only the first entry with a matching id is removed. The break also stops the
                // loop before removal would shift the indices it walks over.
                if (playlistDialog.get(i).getPlaylistId()
                        == playlistArrayList.get(position).getPlaylistId()) {
                    playlistDialog.remove(i);
                    break;
                }
            }
        }

        // The dialog shows the filtered list, and the callback indexes that same list with which,
        // so the selection maps to the right target without any offset.
        DialogManager.showAddSongToPlaylistDialog(
                context,
                playlistDialog,
                new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The songs are read when a target is picked, not when the dialog opens.
                        // An empty result leaves the target unchanged and skips the tab refresh.
                        long id = playlistArrayList.get(position).getPlaylistId();
                        final ArrayList<Song> songArrayList = ListHelper.getInstance().getSongInPlaylist(context, id);

                        if (songArrayList == null || songArrayList.size() == 0) {
                            return;
                        }

                        // One PlaylistUtils call per song. For example, 12 songs produce 12
                        // separate additions.
                        for (int i = 0; i < songArrayList.size(); i++) {
                            Song song = songArrayList.get(i);

                            PlaylistUtils.addSongToPlaylist(
                                    context,
                                    song.getSongId(),
                                    playlistDialog.get(which).getPlaylistId()
                            );
                        }

                        // Refreshes the playlist tab. This requires the context to be a
                        // MainActivity that holds a TabFragment tagged with that class's simple
                        // name.
                        TabFragment tabFragment = (TabFragment) ((MainActivity)context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
                        tabFragment.updatePlaylist();
                    }
                }
        );
    }
}
