/*
 * Displays songs in a RecyclerView with album art and turns row taps and the overflow menu into
 * playback commands, playlist edits, file actions and navigation. Alongside songArrayList it keeps
 * songIds, an array of the same songs' ids that is rebuilt on every list change. A row tap
 * compares songIds with the ids stored as the current list in Preferences to decide whether the
 * player needs a new list. Playback actions go to the Activity's MediaControllerCompat as custom
 * commands with Bundle arguments, dialogs go through DialogManager, and other screens open through
 * explicit intents. Menu handlers read songArrayList at the position captured when the row was
 * bound.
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.gson.Gson;
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.AlbumDetailActivity;
import com.melsatro.activity.ArtistDetailActivity;
import com.melsatro.activity.MainActivity;
import com.melsatro.activity.SongTagEditorActivity;
import com.melsatro.dialog.DialogManager;
import com.melsatro.fragment.TabFragment;
import com.melsatro.fragment.TrackFragment;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.PlaylistUtils;
import com.melsatro.utils.SongUtils;
import com.melsatro.utils.TypeFaceProvider;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Also supplies fast-scroll bubble text: the first letter of each song title.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Used for resources, dialogs, Glide and intents. It is also cast to Activity for the media
     * controller and to MainActivity for fragment lookup.
     */
    private Context context;
    private ArrayList<Song> songArrayList;
    /**
     * Song ids in the same order as songArrayList. songClick compares this array against the
     * stored current list, so it is rebuilt wherever the list changes.
     */
    private long[] songIds;

    /**
     * songIds is computed from the initial list here, so a tap works correctly before any swap or
     * filter.
     */
    public SongAdapter(Context context, ArrayList<Song> songArrayList) {
        this.context = context;
        this.songArrayList = songArrayList;
        this.songIds = MusicPlayerUtils.getAllSongId(this.songArrayList);
    }

    /**
     * Refills the held list in place and rebuilds songIds. Notifying the RecyclerView is left to
     * the caller.
     */
    public void swap(ArrayList<Song> songs) {
        songArrayList.clear();
        songArrayList.addAll(songs);
        this.songIds = MusicPlayerUtils.getAllSongId(this.songArrayList);
    }

    /**
     * Copies the songs into a new list, so the caller's list is never modified. songIds is rebuilt
     * before every row is redrawn.
     */
    public void setFilter(ArrayList<Song> songs) {
        songArrayList = new ArrayList<>();
        songArrayList.addAll(songs);
        this.songIds = MusicPlayerUtils.getAllSongId(this.songArrayList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return songArrayList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_song, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The holder stores the position for row taps, while setSongMenu captures it again for the
        // menu handlers.
        viewHolder.setData(songArrayList.get(position), position);
        setSongMenu(viewHolder, position);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // An empty title yields an empty label, because charAt(0) would throw on it.
        int length = songArrayList.get(position).getTitle().length();

        if (length == 0) {
            return "";
        }

        return Character.toString(songArrayList.get(position).getTitle().charAt(0));
    }

    /**
     * Builds a fresh PopupMenu on every click, anchored to the tapped icon. Each action reads the
     * song at the position captured when the row was bound.
     */
    private void setSongMenu(ViewHolder viewHolder, final int position) {
        viewHolder.imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(context, view);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_add_to_playlist: {
                                addSongToPlaylist(songArrayList.get(position));
                            }
                            break;
                            case R.id.menu_add_to_queue: {
                                addToQueue(songArrayList.get(position));
                            }
                            break;
                            case R.id.menu_delete_song: {
                                deleteSong(songArrayList.get(position), position);
                            }
                            break;
                            case R.id.menu_share: {
                                share(songArrayList.get(position));
                            }
                            break;
                            case R.id.menu_set_as_ringtone: {
                                SongUtils.setAsRingtone(context, songArrayList.get(position));
                            }
                            break;
                            case R.id.menu_edit_tags: {
                                editTags(songArrayList.get(position));
                            }
                            break;
                            case R.id.menu_play_next: {
                                playNext(songArrayList.get(position));

                            }
                            break;
                            case R.id.menu_go_to_album: {
                                gotoAlbum(songArrayList.get(position));
                            }
                            break;
                            case R.id.menu_go_to_artist: {
                                gotoArtist(songArrayList.get(position));
                            }
                            break;
                        }
                        return false;
                    }
                });

                popupMenu.inflate(R.menu.song_menu);
                // The shared song menu includes a remove-from-playlist item that does not apply to
                // this list, so it is hidden after inflation.
                popupMenu.getMenu().findItem(R.id.menu_remove_from_playlist).setVisible(false);
                popupMenu.show();
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView textSongTitle;
        private TextView textArtist;
        private ImageView imgArt;
        private ImageView imgMenu;
        /**
         * Position captured by setData and reported to songClick when the row is tapped.
         */
        private int position;

        ViewHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            textSongTitle = itemView.findViewById(R.id.textTitle);
            textArtist = itemView.findViewById(R.id.textSubtitle);
            imgArt = itemView.findViewById(R.id.imgTrackAlbumArt);
            imgMenu = itemView.findViewById(R.id.imgMenu);

            textSongTitle.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
            textArtist.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
        }

        void setData(final Song song, final int position) {
            this.position = position;
            String title = song.getTitle();
            String artistName = song.getArtistName();
            textSongTitle.setText(title);
            textArtist.setText(artistName);
            // Converts the dimension resource to whole pixels by truncating the float. The same
            // value is used for both width and height, so the image is loaded as a square.
            int dimen = (int) context.getResources().getDimension(R.dimen.track_image_size);
            Glide.with(context).
                    loadFromMediaStore(MusicPlayerUtils.getAlbumArtUriFromAlbumId(song.getAlbumId())).
                    signature(new MediaStoreSignature(
                            "", Preferences.getInstance().loadTimeModified(context), 0
                    )).
                    override(dimen, dimen).
                    crossFade().
                    centerCrop().
                    placeholder(R.drawable.default_art).
                    into(imgArt);
        }

        @Override
        public void onClick(View v) {
            songClick(position);
        }
    }

    /**
     * The current list is replaced only when its ids differ from this adapter's. For example, if
     * both hold ids [5, 9, 12], tapping row 1 sends only index 1 without LIST_CHANGE_KEY. If the
     * ids differ, the list is stored first and the flag is added.
     */
    private void songClick(int position) {
        Bundle bundle = new Bundle();

        long[] currentSongIds = Preferences.getInstance().loadCurrentSongIdArray(context);
        if (!Arrays.equals(songIds, currentSongIds)) {
            Preferences.getInstance().storeCurrentList(context, songArrayList);
            bundle.putBoolean(Constant.LIST_CHANGE_KEY, true);
        }

        bundle.putInt(Constant.SONG_INDEX_KEY, position);
        // If the Activity has no media controller yet, the tap is dropped. The stored list may
        // already have been replaced by this point.
        if (MediaControllerCompat.getMediaController((Activity)context) != null) {
            MediaControllerCompat.getMediaController((Activity)context).sendCommand(Constant.COMMAND_SONG_SELECTED, bundle, null);
        }
    }

    /**
     * After confirmation, the row is removed and songIds rebuilt before the file is deleted. This
     * keeps later tap comparisons in line with the shortened list.
     */
    private void deleteSong(final Song song, final int position) {
        DialogManager.showDeleteSongDialog(
                context,
                song,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        songArrayList.remove(position);
                        songIds = MusicPlayerUtils.getAllSongId(songArrayList);
                        notifyItemRemoved(position);
                        // Rebinds every row after the removed one, so their captured positions
                        // shift down by one. With 8 songs and a deletion at 2, rows 2 through 6 (5
                        // rows) are rebound.
                        notifyItemRangeChanged(position, getItemCount() - position);
                        SongUtils.deleteSong(context, song);

                        // tell the playback service about the deleted song
                        Bundle bundle = new Bundle();
                        // Only the id is sent, letting the playback side drop the song from
                        // whatever it is holding.
                        bundle.putLong(Constant.SONG_ID_KEY, song.getSongId());
                        if (MediaControllerCompat.getMediaController((Activity)context) != null)
                            MediaControllerCompat.getMediaController((Activity)context).sendCommand(Constant.COMMAND_DELETE_SONG, bundle, null);

                        // update song list in fragment
                        TabFragment tabFragment = (TabFragment) ((MainActivity)context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
                        // Requires the context to be a MainActivity holding a TabFragment tagged
                        // with that class's simple name. The refresh is scoped to the track tab.
                        tabFragment.update(TrackFragment.class.getSimpleName());
                    }
                }
        );
    }

    /**
     * Add a song to a selected playlist.
     *
     * @param song The song to be added.
     */
    private void addSongToPlaylist(final Song song) {
        // The fetched list is modified directly by adding an entry at the front. It must therefore
        // be a mutable list that no other code relies on.
        final ArrayList<Playlist> playlistArrayList = ListHelper
                .getInstance()
                .getPlayList(context, true);

        // Add "Create new playlist" item.
        playlistArrayList.add(0, new Playlist(
                -101,
                context.getString(R.string.dg_create_new_playlist_item),
                0
        ));

        DialogManager.showAddSongToPlaylistDialog(
                context,
                playlistArrayList,
                new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // User selected "Create new playlist" option.
                        if (which == 0) {
                            // The song goes into the playlist created here.
                            DialogManager.showAddNewPlaylistDialog(
                                    context,
                                    new MaterialDialog.InputCallback() {
                                        @Override
                                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                            long playlistId = PlaylistUtils.addNewPlaylist(context, input.toString());
                                            // A result of -1 from addNewPlaylist skips adding the
                                            // song, but the playlist tab is still refreshed.
                                            if (playlistId != -1)
                                                PlaylistUtils.addSongToPlaylist(context, song.getSongId(), playlistId);
                                            TabFragment tabFragment = (TabFragment) ((MainActivity)context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
                                            tabFragment.updatePlaylist();
                                        }
                                    }
                            );
                        } else {
                            // which indexes the same list that was shown, including the extra
                            // first entry, so no offset is needed.
                            PlaylistUtils.addSongToPlaylist(
                                    context,
                                    song.getSongId(),
                                    playlistArrayList.get(which).getPlaylistId()
                            );
                            TabFragment tabFragment = (TabFragment) ((MainActivity)context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
                            tabFragment.updatePlaylist();
                        }
                    }
                }
        );
    }

    /**
     * Add a song to Queue.
     *
     * @param song The song to be added.
     */
    private void addToQueue(Song song) {
        // The Song is sent as a Gson JSON string because the command Bundle carries it as text.
        // The receiver has to rebuild the Song from that string.
        Gson gson = new Gson();
        String json = gson.toJson(song);
        Bundle bundle = new Bundle();
        bundle.putString(Constant.SONG_OBJECT_KEY, json);
        if (MediaControllerCompat.getMediaController((Activity)context) != null)
            MediaControllerCompat.getMediaController((Activity)context).sendCommand(Constant.COMMAND_ADD_TO_QUEUE, bundle, null);
    }

    /**
     * Queue a song to play next.
     *
     * @param song The song to played next.
     */
    private void playNext(Song song) {
        // Same serialization as addToQueue, sent with the play-next command.
        Gson gson = new Gson();
        String json = gson.toJson(song);
        Bundle bundle = new Bundle();
        bundle.putString(Constant.SONG_OBJECT_KEY, json);
        if (MediaControllerCompat.getMediaController((Activity)context) != null)
            MediaControllerCompat.getMediaController((Activity)context).sendCommand(Constant.COMMAND_PLAY_NEXT, bundle, null);
    }

    /**
     * Edit metadata tags of a song.
     *
     * @param song The selected song.
     */
    private void editTags(Song song) {
        // Only the file path is passed, so the editor works on the file rather than on this
        // adapter's Song object.
        Intent intent = new Intent(context, SongTagEditorActivity.class);
        intent.putExtra(Constant.SONG_PATH_KEY, song.getPath());
        context.startActivity(intent);
    }

    /**
     * View the album of this song
     *
     * @param song Song to be viewed
     */
    private void gotoAlbum(Song song) {
        // Sends both the album id and the album name, under separate keys.
        Intent intent = new Intent(context, AlbumDetailActivity.class);
        intent.putExtra(Constant.ALBUM_ID_KEY, song.getAlbumId());
        intent.putExtra(Constant.ALBUM_NAME_KEY, song.getAlbumName());
        context.startActivity(intent);
    }

    /**
     * View the artist of this song
     *
     * @param song Song to be viewed
     */
    private void gotoArtist(Song song) {
        // Sends both the artist id and the artist name, under separate keys.
        Intent intent = new Intent(context, ArtistDetailActivity.class);
        intent.putExtra(Constant.ARTIST_ID_KEY, song.getArtistId());
        intent.putExtra(Constant.ARTIST_NAME_KEY, song.getArtistName());
        context.startActivity(intent);
    }

    /**
     * Opens share intent.
     *
     * @param song Song to be shared
     */
    private void share(Song song) {
        // Shares the song's file as a file Uri with a generic audio MIME type, through the system
        // chooser.
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            Uri soundUri = Uri.fromFile(new File(song.getPath()));
            intent.putExtra(Intent.EXTRA_STREAM, soundUri);
            context.startActivity(Intent.createChooser(intent, "Share"));
        } catch (Exception e) {
            // Any exception thrown while building or starting the intent is only printed, so the
            // menu action ends without any message to the user.
            e.printStackTrace();
        }
    }
}
