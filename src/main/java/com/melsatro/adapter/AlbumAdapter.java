/*
 * Binds a list of albums to RecyclerView rows, each showing title, artist, a pluralized song count
 * and cover art loaded through Glide, and gives the first letter of each album name as the
 * fast-scroll section label. A row tap goes to the ItemListener. The overflow menu and the play
 * icon act on the row's list position. Playback, play-next and queue requests are sent as custom
 * commands to the activity's media controller. Playlist, tag-editing and delete actions open
 * dialogs whose callbacks fetch the album's songs through ListHelper and then refresh the
 * TabFragment found under its class-name tag.
 */
package com.melsatro.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.gson.Gson;
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.MainActivity;
import com.melsatro.dialog.DialogManager;
import com.melsatro.fragment.AlbumFragment;
import com.melsatro.fragment.TabFragment;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Album;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.PlaylistUtils;
import com.melsatro.utils.SongUtils;
import com.melsatro.utils.TypeFaceProvider;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagException;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Used for layouts, fonts, dialogs and Glide; the play, queue, tag and delete paths cast it to
     * Activity, and the refresh paths cast it to MainActivity, so those actions need the adapter
     * to be created with such a context.
     */
    private Context context;
    /**
     * Backing list for every row. swap changes this object in place, so it stays the caller's
     * list, while setFilter replaces the reference with a fresh copy.
     */
    private ArrayList<Album> albumArrayList;
    /**
     * May be null; row taps then do nothing.
     */
    private ItemListener mListener;

    public interface ItemListener {

        /**
         * Receives the Album bound to the tapped row.
         */
        void onAlbumClick(Album album);
    }

    public AlbumAdapter(Context context, ArrayList<Album> albumArrayList, ItemListener listener) {

        this.context = context;
        this.albumArrayList = albumArrayList;
        this.mListener = listener;
    }

    /**
     * Clears and refills the held list in place and sends no change notification, so rows redraw
     * only when the caller notifies the adapter. If the argument is the same object already held,
     * clear empties it before addAll, and the list ends up empty.
     */
    public void swap(ArrayList<Album> albumArrayList) {

        this.albumArrayList.clear();
        this.albumArrayList.addAll(albumArrayList);
    }

    /**
     * Copies the given albums into a new ArrayList and redraws every row; from then on the adapter
     * no longer shares its list with the constructor's caller, and later swap calls refill this
     * copy.
     */
    public void setFilter(ArrayList<Album> newAlbumArrayList) {

        albumArrayList = new ArrayList<>();
        albumArrayList.addAll(newAlbumArrayList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        return albumArrayList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View cellView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_album, parent, false);

        return new ViewHolder(cellView);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Sets the row's text and art, then rewires the menu and play icons so their listeners
        // capture this bind-time position.
        holder.setData(albumArrayList.get(position));
        setAlbumAction(holder, position);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {

        // The first character of the name becomes the fast-scroll bubble label, e.g. "Abbey Road"
        // gives "A"; an empty name gives an empty label.
        if (albumArrayList.get(position).getAlbumName().length() == 0)
            return "";

        else
            return Character.toString(albumArrayList.get(position).getAlbumName().charAt(0));
    }

    /**
     * Keeps the Album last bound to it, so a row tap reports the album currently shown rather than
     * looking it up by position.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView textAlbumTitle;
        private TextView textArtist;
        private ImageView imgAlbum;
        private TextView textNumSong;
        private ImageView btnPlay;
        private ImageView imgMenu;

        private Album album;

        /**
         * Views are looked up once per holder; the whole row is the tap target, while the menu and
         * play icons get their own listeners in setAlbumAction.
         */
        ViewHolder(View rowView) {

            super(rowView);
            rowView.setOnClickListener(this);
            textAlbumTitle = rowView.findViewById(R.id.textTitle);
            textArtist = rowView.findViewById(R.id.textSubtitle);
            imgAlbum = rowView.findViewById(R.id.imgAlbumArt);
            imgMenu = rowView.findViewById(R.id.imgMenu);
            textNumSong = rowView.findViewById(R.id.textNumSong);
            btnPlay = rowView.findViewById(R.id.btnPlayAll);

            // The same light typeface from TypeFaceProvider is applied to all three text views.
            textAlbumTitle.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
            textArtist.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
            textNumSong.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
        }

        void setData(Album album) {

            this.album = album;

            textAlbumTitle.setText(album.getAlbumName());
            textArtist.setText(album.getArtistName());

            // The count picks the plural form and is also substituted into it, e.g. 1 selects the
            // singular string and 12 the plural one with "12" filled in.
            int numberOfSongs = album.getNumberOfSong();
            String stringNumberOfSongs = context.getResources()
                    .getQuantityString(R.plurals.numberOfSongs, numberOfSongs, numberOfSongs);

            textNumSong.setText(stringNumberOfSongs);

            // The dimension resource is converted to whole pixels and used for both sides, so
            // Glide decodes a small square image rather than the full cover.
            int artSize = (int) context.getResources()
                    .getDimension(R.dimen.list_item_album_image_size);

            // The signature carries the stored modified-time preference, so when that value
            // changes Glide treats the cover as a new cache entry and reloads it. dontAnimate
            // shows the image with no transition when a recycled row rebinds.
            Glide.with(context)
                    .loadFromMediaStore(MusicPlayerUtils.getAlbumArtUriFromAlbumId(album.getAlbumId()))
                    .signature(new MediaStoreSignature("", Preferences.getInstance().loadTimeModified(context), 0))
                    .override(artSize, artSize)
                    .dontAnimate()
                    .centerCrop()
                    .placeholder(R.drawable.default_art)
                    .into(imgAlbum);
        }

        /**
         * Reports the bound album object, not a position.
         */
        @Override
        public void onClick(View view) {

            if (mListener != null) {
                mListener.onAlbumClick(album);
            }
        }
    }

    /**
     * Both handlers capture the position given at bind time and index albumArrayList with it when
     * clicked; edit and delete read the album from the list at click time too.
     */
    private void setAlbumAction(ViewHolder holder, final int position) {

        holder.imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new popup is built on each tap and anchored to the tapped icon; the switch
                // maps each list_menu item to the action for this row.
                PopupMenu popup = new PopupMenu(context, view);
                popup.setOnMenuItemClickListener(
                        new PopupMenu.OnMenuItemClickListener() {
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
                                    case R.id.menu_edit_tags:
                                        editTags(albumArrayList.get(position));
                                        break;
                                    case R.id.menu_delete:
                                        delete(albumArrayList.get(position), position);
                                        break;
                                }

                                // False tells PopupMenu the item click was not consumed.
                                return false;
                            }
                        });

                popup.inflate(R.menu.list_menu);
                popup.show();
            }
        });

        holder.btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                play(position);
            }
        });
    }

    /**
     * Starts the album from its first song: fetches its songs, stores them as the current list in
     * Preferences, then asks the media session to select index 0 with the list-changed flag set. A
     * null or empty song list returns before anything is stored.
     */
    private void play(final int position) {

        long albumID = albumArrayList.get(position).getAlbumId();
        ArrayList<Song> songArrayList = ListHelper.getInstance().getSongInAlbum(context, albumID);
        if (songArrayList == null || songArrayList.size() == 0)
            return;

        // Stored before the command is sent; the command itself carries only the change flag and
        // index 0, not the songs.
        Preferences.getInstance().storeCurrentList(context, songArrayList);

        Bundle args = new Bundle();
        args.putBoolean(Constant.LIST_CHANGE_KEY, true);
        args.putInt(Constant.SONG_INDEX_KEY, 0);

        MediaControllerCompat.getMediaController((Activity) context)
                .sendCommand(Constant.COMMAND_SONG_SELECTED, args, null);
    }

    /**
     * Sends only the album id plus this adapter's class name as the list type, leaving the songs
     * to be found by the command's receiver; unlike play, nothing is fetched here.
     */
    private void addSongListToPlayNext(final int position) {

        Bundle args = new Bundle();
        args.putString(Constant.LIST_TYPE_KEY, AlbumAdapter.class.getSimpleName());
        args.putLong(Constant.ALBUM_ID_KEY, albumArrayList.get(position).getAlbumId());

        MediaControllerCompat.getMediaController((Activity) context)
                .sendCommand(Constant.COMMAND_ADD_LIST_TO_PLAY_NEXT, args, null);
    }

    /**
     * Same payload as addSongListToPlayNext; only the command name differs.
     */
    private void addSongListToQueue(final int position) {

        Bundle args = new Bundle();
        args.putString(Constant.LIST_TYPE_KEY, AlbumAdapter.class.getSimpleName());
        args.putLong(Constant.ALBUM_ID_KEY, albumArrayList.get(position).getAlbumId());

        MediaControllerCompat.getMediaController((Activity) context)
                .sendCommand(Constant.COMMAND_ADD_LIST_TO_QUEUE, args, null);
    }

    /**
     * Shows the playlist picker with a created "new playlist" entry put first, so the dialog's
     * selection index means create at 0 and indexes the fetched playlists from 1 up.
     */
    private void addToPlaylist(final int albumPosition) {

        final ArrayList<Playlist> playlistArrayList = ListHelper.getInstance().getPlayList(context, true);
        Playlist playlistNewItem = new Playlist(-101L, context.getString(R.string.dg_create_new_playlist_item), 0);

        // Inserting at 0 shifts every real playlist up by one; which indexes this same list, e.g.
        // which 2 picks the second real playlist.
        playlistArrayList.add(0, playlistNewItem);

        DialogManager.showAddSongToPlaylistDialog(
                context, playlistArrayList,
                new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, final int which, CharSequence text) {

                        // Index 0 is the entry inserted above.
                        if (which == 0) {

                            //Create new playlist item

                            DialogManager.showAddNewPlaylistDialog(
                                    context,
                                    new MaterialDialog.InputCallback() {
                                        @Override
                                        public void onInput(@NonNull MaterialDialog dialog, CharSequence text) {

                                            // When addNewPlaylist returns -1 the loop is skipped,
                                            // but the playlist tab is still refreshed below.
                                            long playlistId = PlaylistUtils.addNewPlaylist(context, text.toString());
                                            // The album's songs go into the playlist just created.
                                            if (playlistId != -1)
                                                for (Song song : ListHelper.getInstance().getSongInAlbum(context, albumArrayList.get(albumPosition).getAlbumId()))
                                                    PlaylistUtils.addSongToPlaylist(context, song.getSongId(), playlistId);

                                            // The refresh finds TabFragment by its class-name tag;
                                            // the cast needs context to be a MainActivity.
                                            TabFragment homeFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager()
                                                    .findFragmentByTag(TabFragment.class.getSimpleName());

                                            homeFragment.updatePlaylist();
                                        }
                                    });
                        } else {

                            //Add album songs to the selected playlist

                            long albumID = albumArrayList.get(albumPosition).getAlbumId();
                            // Songs are fetched here at selection time and added one by one to the
                            // chosen playlist's id.
                            ArrayList<Song> songArrayList = ListHelper.getInstance().getSongInAlbum(context, albumID);

                            // An empty album returns before the refresh, so the tab is not
                            // updated.
                            if (songArrayList == null || songArrayList.size() == 0)
                                return;

                            for (int i = 0; i < songArrayList.size(); i++) {

                                Song song = songArrayList.get(i);
                                PlaylistUtils.addSongToPlaylist(context, song.getSongId(), playlistArrayList.get(which).getPlaylistId());
                            }

                            TabFragment homeFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager()
                                    .findFragmentByTag(TabFragment.class.getSimpleName());

                            homeFragment.updatePlaylist();
                        }
                    }
                });
    }

    /**
     * Opens the album tag dialog; on input, rewrites the ALBUM tag of each song file in the album
     * on a background task, rescans the files, and refreshes the album tab once the last path has
     * been scanned.
     */
    private void editTags(Album album) {

        DialogManager.showAlbumTagEditorDialog(
                context, album,
                new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                        //Compare new album name with current one

                        String oldAlbumName = album.getAlbumName().trim();
                        // Both names are trimmed and compared ignoring case, so changing "rock" to
                        // " Rock " counts as no change; the blank test uses the untrimmed input.
                        String newAlbumName = input.toString().trim();

                        if (newAlbumName.equalsIgnoreCase(oldAlbumName) || input.toString().equalsIgnoreCase("")) {

                            Toast.makeText(context, context.getString(R.string.et_no_song_update_message), Toast.LENGTH_LONG).show();
                            return;
                        }

                        //Get song list in album

                        ArrayList<Song> songArrayList = ListHelper.getInstance()
                                .getSongInAlbum(context, album.getAlbumId());

                        // An album with no songs gets the same no-update toast.
                        if (songArrayList == null || songArrayList.size() == 0) {

                            Toast.makeText(context, context.getString(R.string.et_no_song_update_message), Toast.LENGTH_LONG).show();
                            return;
                        }

                        //Move to background thread to update song tag

                        final ProgressDialog pd = new ProgressDialog(context);
                        // Not cancelable, so it stays until the error branch or the last scan
                        // callback dismisses it.
                        pd.setMessage(context.getString(R.string.et_saving_progress));
                        pd.setCancelable(false);
                        pd.show();

                        // Filled in by the background loop; on success every slot holds a path
                        // before the scan starts.
                        final String[] songPathArray = new String[songArrayList.size()];

                        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(80);
                        // A new pool is built on each edit, and this task is its only job; it is
                        // shut down after it.
                        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, queue);

                        // isError is set on the background thread and read in onPostExecute after
                        // doInBackground has returned.
                        new AsyncTask<Void, Void, Void>() {

                            boolean isError = false;

                            @Override
                            protected Void doInBackground(Void... voids) {

                                try {

                                    // Each file is read, given a default tag if it has none, set
                                    // to the untrimmed input and committed. The first exception
                                    // ends the loop, so files before it keep the new name and the
                                    // rest keep the old one.
                                    for (int i = 0; i < songArrayList.size(); i++) {

                                        songPathArray[i] = songArrayList.get(i).getPath();
                                        AudioFile f = AudioFileIO.read(new File(songPathArray[i]));
                                        f.getTagOrCreateAndSetDefault().setField(FieldKey.ALBUM, input.toString());
                                        f.commit();
                                    }
                                } catch (CannotReadException | IOException | ReadOnlyFileException | TagException | InvalidAudioFrameException | CannotWriteException e) {
                                    e.printStackTrace();
                                    isError = true;
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {

                                // On error the dialog is dismissed right away and nothing is
                                // rescanned.
                                if (isError) {

                                    Toast.makeText(context, context.getString(R.string.et_write_tag_error_message), Toast.LENGTH_LONG).show();
                                    pd.dismiss();
                                } else {

                                    // The callback runs once per scanned path; only the one whose
                                    // path matches the last array entry, compared ignoring case,
                                    // finishes up, e.g. with three songs the third path's callback
                                    // refreshes the tab and shows the count.
                                    final String lastPath = songPathArray[songPathArray.length - 1];
                                    MediaScannerConnection.scanFile(
                                            context, songPathArray, null,
                                            new MediaScannerConnection.OnScanCompletedListener() {

                                                public void onScanCompleted(final String path, Uri uri) {

                                                    Log.d("Scan", "Finished scanning " + path);
                                                    if (path.equalsIgnoreCase(lastPath)) {

                                                        ((Activity) context).runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {

                                                                TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager()
                                                                        .findFragmentByTag(TabFragment.class.getSimpleName());
                                                                tabFragment.updateAlbum();

                                                                // The quantity is the album's song count, which is
                                                                // also the number of files written, since the error
                                                                // branch never reaches here.
                                                                int quantity = songPathArray.length;
                                                                String message = context.getResources()
                                                                        .getQuantityString(R.plurals.et_song_tag_updated_message, quantity, quantity);

                                                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                                                pd.dismiss();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                }
                            }

                        }.executeOnExecutor(threadPoolExecutor);
                        // Called right after the task is submitted; work already handed to the
                        // pool still runs.
                        threadPoolExecutor.shutdown();
                    }
                });
    }

    /**
     * Asks for confirmation, then removes the row, deletes each of the album's songs through
     * SongUtils, sends the deleted songs as JSON to the media session and refreshes the album tab.
     */
    private void delete(final Album album, final int position) {

        DialogManager.showDeleteSongListDialog(
                context, album.getAlbumName(),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // The row goes first; the album id later comes from the captured Album, so
                        // the index shift does not affect which songs are deleted.
                        albumArrayList.remove(position);

                        notifyItemRemoved(position);
                        // Rebinds rows from position to the end, so their menu and play listeners
                        // capture the shifted positions, e.g. removing row 2 of 5 rebinds the
                        // three rows from 2 on.
                        notifyItemRangeChanged(position, getItemCount() - position);

                        //Delete the album's songs and send the list to the media session

                        ArrayList<Song> songArrayList = ListHelper.getInstance()
                                .getSongInAlbum(context, album.getAlbumId());

                        // With no songs found the row stays removed, but no command or tab refresh
                        // is sent.
                        if (songArrayList == null || songArrayList.size() == 0)
                            return;

                        for (int i = 0; i < songArrayList.size(); i++) {

                            SongUtils.deleteSong(context, songArrayList.get(i));
                        }

                        // Gson turns the song list into one string so it fits in the command's
                        // Bundle.
                        Gson gson = new Gson();
                        String songArrayListJson = gson.toJson(songArrayList);

                        Bundle args = new Bundle();
                        args.putString(Constant.SONG_LIST_KEY, songArrayListJson);

                        MediaControllerCompat.getMediaController((Activity) context)
                                .sendCommand(Constant.COMMAND_DELETE_SONG_LIST, args, null);

                        // Passing AlbumFragment's class name tells TabFragment which tab to
                        // update.
                        TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager()
                                .findFragmentByTag(TabFragment.class.getSimpleName());

                        tabFragment.update(AlbumFragment.class.getSimpleName());
                    }
                });
    }

}
