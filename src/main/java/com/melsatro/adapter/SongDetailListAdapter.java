/*
 * Shows a list of songs, each row with its title and artist name, and lets the user act on any one
 * of them. A row tap sends the song's index, and the whole list when it differs from the stored
 * current list, to the media session as a song-selected command. Each row's popup menu either
 * sends queue or delete commands to the media session, opens another screen, or shows playlist
 * dialogs. The songIds array is rebuilt after every change to songArrayList, so the two stay in
 * the same order. Media commands are sent through the controller of the hosting Activity, so the
 * context passed in must be an Activity.
 */
package com.melsatro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.activity.AlbumDetailActivity;
import com.melsatro.activity.ArtistDetailActivity;
import com.melsatro.activity.SongTagEditorActivity;
import com.melsatro.dialog.DialogManager;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.PlaylistUtils;
import com.melsatro.utils.SongUtils;
import com.melsatro.utils.TypeFaceProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SongDetailListAdapter extends RecyclerView.Adapter<SongDetailListAdapter.ViewHolder> {

    /**
     * Set only by the three-argument constructor and null otherwise, so it is checked before use;
     * it is told about deletions only when the host is ArtistDetailActivity.
     */
    private ItemListener mListener;
    private ArrayList<Song> songArrayList;
    private Context context;
    /**
     * Song ids in the same order as songArrayList; songClick compares it with the stored
     * current-list ids to decide whether the player needs the whole list.
     */
    private long[] songIds;

    public SongDetailListAdapter(Context context, ArrayList<Song> songArrayList) {
        this.context = context;
        this.songArrayList = songArrayList;
        songIds = MusicPlayerUtils.getAllSongId(songArrayList);
    }
    /**
     * Refills the existing list object and rebuilds the ids, but unlike setFilter it does not
     * notify the RecyclerView itself.
     */
    public void swap(ArrayList<Song> list) {
        songArrayList.clear();
        songArrayList.addAll(list);
        songIds = MusicPlayerUtils.getAllSongId(songArrayList);
    }
    /**
     * Points songArrayList at a fresh list, so later swap or delete calls no longer change the
     * list given to the constructor.
     */
    public void setFilter(ArrayList<Song> list) {
        songArrayList = new ArrayList<>();
        songArrayList.addAll(list);
        songIds = MusicPlayerUtils.getAllSongId(songArrayList);
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return songArrayList.size();
    }

    @Override
    public SongDetailListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new SongDetailListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SongDetailListAdapter.ViewHolder holder, final int position) {
        // The position is stored in the holder for row taps and captured by the menu listener, so
        // both act on the item at that index when clicked.
        holder.setData(songArrayList.get(position), position);
        setSongMenu(holder, position);
    }

    /**
     * The listener is replaced at each bind; menu actions read songArrayList at click time using
     * the position captured here.
     */
    private void setSongMenu(ViewHolder holder, final int position) {
        holder.imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_add_to_playlist:
                                addSongToPlaylist(songArrayList.get(position));
                                break;
                            case R.id.menu_delete_song:
                                deleteSong(songArrayList.get(position), position);
                                break;
                            case R.id.menu_add_to_queue:
                                addToQueue(songArrayList.get(position));
                                break;
                            case R.id.menu_play_next:
                                playNext(songArrayList.get(position));
                                break;
                            case R.id.menu_edit_tags:
                                editTags(songArrayList.get(position));
                                break;
                            case R.id.menu_go_to_album:
                                gotoAlbum(songArrayList.get(position));
                                break;
                            case R.id.menu_go_to_artist:
                                gotoArtist(songArrayList.get(position));
                                break;
                            case R.id.menu_set_as_ringtone:
                                SongUtils.setAsRingtone(context, songArrayList.get(position));
                                break;
                            case R.id.menu_share:
                                share(songArrayList.get(position));
                                break;

                        }
                        return false;
                    }
                });
                // Items exist only after inflate, so the visibility changes below must come after
                // it.
                popupMenu.inflate(R.menu.song_menu);
                popupMenu.getMenu().findItem(R.id.menu_remove_from_playlist).setVisible(false);
                // Hosts are matched by simple class name: in AlbumDetailActivity the go-to-album
                // entry is hidden, in ArtistDetailActivity the go-to-artist entry, since the user
                // is already on that screen.
                if (context.getClass().getSimpleName().equalsIgnoreCase(AlbumDetailActivity.class.getSimpleName())) {
                    popupMenu.getMenu().findItem(R.id.menu_go_to_album).setVisible(false);
                } else if (context.getClass().getSimpleName().equalsIgnoreCase(ArtistDetailActivity.class.getSimpleName())) {
                    popupMenu.getMenu().findItem(R.id.menu_go_to_artist).setVisible(false);
                }
                popupMenu.show();
            }
        });

    }


    public SongDetailListAdapter(Context context, ArrayList<Song> songArrayList, ItemListener listener) {
        this.context = context;
        this.songArrayList = songArrayList;
        songIds = MusicPlayerUtils.getAllSongId(songArrayList);
        this.mListener = listener;
    }


    /**
     * Example: if the stored ids are [3, 7, 9] and songIds is [3, 7, 9], only SONG_INDEX_KEY is
     * sent; if songIds is [3, 9], the list is stored first and LIST_CHANGE_KEY is set true.
     * Arrays.equals checks both length and order.
     */
    private void songClick(int position) {
        Bundle bundle = new Bundle();
        long[] songIdArray = Preferences.getInstance().loadCurrentSongIdArray(context);
        if (!Arrays.equals(songIds, songIdArray)) {
            Preferences.getInstance().storeCurrentList(context, songArrayList);
            bundle.putBoolean(Constant.LIST_CHANGE_KEY, true);
        }
        bundle.putInt(Constant.SONG_INDEX_KEY, position);
        // With no media controller the command is not sent and the tap has no effect.
        if (MediaControllerCompat.getMediaController((Activity) context) != null)
            MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_SONG_SELECTED, bundle, null);
    }

    private void deleteSong(final Song song, final int position) {
        DialogManager.showDeleteSongDialog(context, song, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // The list and ids change before the notifications so the adapter reports the new
                // count; the range rebind then refreshes the positions captured in later rows.
                // Example: with 5 songs, deleting position 1 leaves 4 and rebinds positions 1 to
                // 3.
                songArrayList.remove(position);
                songIds = MusicPlayerUtils.getAllSongId(songArrayList);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, getItemCount() - position);
                SongUtils.deleteSong(context,song);

                Bundle bundle = new Bundle();
                // The player is told the deleted song's id so it can drop it from its own queue.
                bundle.putLong(Constant.SONG_ID_KEY, song.getSongId());
                if (MediaControllerCompat.getMediaController((Activity) context) != null)
                    MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_DELETE_SONG, bundle, null);
                // Raised so other song lists reload their data.
                GlobalVariable.isShouldRefreshAllList = true;

                if (context.getClass().getSimpleName().equalsIgnoreCase(ArtistDetailActivity.class.getSimpleName())) {
                    if (mListener != null)
                        mListener.onDeleteSong();
                }
            }
        });
    }


    private void addSongToPlaylist(final Song song) {
        // A marker entry is put at index 0, which shifts every real playlist down by one, so a
        // dialog position above 0 maps directly to playList.get(position).
        final ArrayList<Playlist> playList = ListHelper.getInstance().getPlayList(context, true);
        Playlist playlist = new Playlist(-101L, context.getString(R.string.dg_create_new_playlist_item), 0);
        playList.add(0, playlist);

        DialogManager.showAddSongToPlaylistDialog(context, playList, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                // Position 0 is the marker. This branch creates a playlist from the typed name and
                // adds the song to it.
                if (position == 0) {
                    DialogManager.showAddNewPlaylistDialog(context, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            // A returned -1 skips adding the song, but the playlist refresh flag
                            // is still raised.
                            long playlistId = PlaylistUtils.addNewPlaylist(context, input.toString());
                            if (playlistId != -1)
                                PlaylistUtils.addSongToPlaylist(context, song.getSongId(), playlistId);
                            GlobalVariable.isShouldRefreshPlaylist = true;
                        }
                    });
                } else {
                    // Index 0 is the marker, so this position always names a real playlist.
                    PlaylistUtils.addSongToPlaylist(context, song.getSongId(), playList.get(position).getPlaylistId());
                    GlobalVariable.isShouldRefreshPlaylist = true;

                }
            }
        });
    }

    private void addToQueue(Song song) {
        // The song is sent as a JSON string because the Bundle carries it to the media session,
        // which must parse it back into a Song.
        String json = new Gson().toJson(song);
        Bundle bundle = new Bundle();
        bundle.putString(Constant.SONG_OBJECT_KEY, json);
        if (MediaControllerCompat.getMediaController((Activity) context) != null)
            MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_ADD_TO_QUEUE, bundle, null);
    }


    /**
     * Builds the same JSON bundle as addToQueue; only the command differs.
     */
    private void playNext(Song song) {
        String json = new Gson().toJson(song);
        Bundle bundle = new Bundle();
        bundle.putString(Constant.SONG_OBJECT_KEY, json);
        if (MediaControllerCompat.getMediaController((Activity) context) != null)
            MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_PLAY_NEXT, bundle, null);
    }

    private void editTags(Song song) {
        Intent intent = new Intent(context, SongTagEditorActivity.class);
        // The tag editor is given only the file path and finds the song from it.
        intent.putExtra(Constant.SONG_PATH_KEY, song.getPath());
        context.startActivity(intent);
    }

    private void gotoAlbum(Song song) {
        Intent intent = new Intent(context, AlbumDetailActivity.class);
        // Both the album id and the album name are passed to the album screen.
        intent.putExtra(Constant.ALBUM_ID_KEY, song.getAlbumId());
        intent.putExtra(Constant.ALBUM_NAME_KEY, song.getAlbumName());
        context.startActivity(intent);
    }

    private void gotoArtist(Song song) {
        Intent intent = new Intent(context, ArtistDetailActivity.class);
        intent.putExtra(Constant.ARTIST_ID_KEY, song.getArtistId());
        intent.putExtra(Constant.ARTIST_NAME_KEY, song.getArtistName());
        context.startActivity(intent);
    }

    /**
     * The audio file is shared as a file URI through the system chooser; any exception thrown here
     * is printed and the share is dropped.
     */
    private void share(Song song) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            File audioFile = new File(song.getPath());
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(audioFile));
            context.startActivity(Intent.createChooser(shareIntent, "Share"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lets the host react after a song is removed from this list.
     */
    public interface ItemListener {
        void onDeleteSong();
    }

    /**
     * Inner class so it can reach context and songClick from the adapter.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView textSongTitle, textArtist;
        private ImageView imgMenu;
        /**
         * The adapter position given at the last bind; row taps use it.
         */
        private int position;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            textSongTitle = itemView.findViewById(R.id.textTitle);
            textArtist = itemView.findViewById(R.id.textSubtitle);
            imgMenu = itemView.findViewById(R.id.imgMenu);
            // Both text views use the same light typeface from the provider.
            textSongTitle.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
            textArtist.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
        }

        void setData(Song song, int position) {
            this.position = position;
            textSongTitle.setText(song.getTitle());
            textArtist.setText(song.getArtistName());
        }

        @Override
        public void onClick(View v) {
            // Sends the position stored by setData, so the holder must be bound before a tap is
            // handled.
            songClick(position);
        }
    }
}
