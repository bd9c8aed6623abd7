/*
 * Binds a list of artists to RecyclerView rows, each showing the artist name and a pluralised song
 * count, and gives the fast-scroll bar the first letter of the name as its section label. Tapping
 * a row goes to the ItemListener, while the row's menu icon opens a popup whose actions apply to
 * all of that artist's songs, looked up by artist id through ListHelper. Playback actions send
 * commands to the activity's MediaControllerCompat, playlist additions go through PlaylistUtils,
 * tag edits rewrite each file's ARTIST field on a background task, and deletion removes both the
 * row and the files. Those paths cast the context to Activity and MainActivity, so it must be a
 * MainActivity.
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
import com.google.gson.Gson;
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.MainActivity;
import com.melsatro.dialog.DialogManager;
import com.melsatro.fragment.ArtistFragment;
import com.melsatro.fragment.FolderFragment;
import com.melsatro.fragment.GenresFragment;
import com.melsatro.fragment.PlaylistFragment;
import com.melsatro.fragment.TabFragment;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Artist;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.PlaylistUtils;
import com.melsatro.utils.SongUtils;
import com.melsatro.utils.TypeFaceProvider;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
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
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
    /**
     * The list being rendered. The constructor stores the caller's reference, swap mutates that
     * same list in place, and setFilter replaces it with a fresh copy, after which the caller's
     * list is no longer shared.
     */
    private ArrayList<Artist> artistArrayList;
    /**
     * Used for resources, typefaces, dialogs and toasts, and cast to Activity or MainActivity for
     * media commands and fragment lookup.
     */
    private Context context;
    /**
     * May be null; row taps are then ignored.
     */
    private ItemListener mListener;

    public ArtistAdapter(Context context, ArrayList<Artist> artistArrayList, ItemListener itemListener) {
        this.context = context;
        this.artistArrayList = artistArrayList;
        this.mListener = itemListener;
    }

    /**
     * Copies the new entries into the existing list but does not notify the adapter, so the caller
     * must trigger a redraw.
     */
    public void swap(ArrayList<Artist> artistArrayList) {
        this.artistArrayList.clear();
        this.artistArrayList.addAll(artistArrayList);
    }

    /**
     * Copying into a new list keeps later changes to the argument from reaching the adapter;
     * notifyDataSetChanged then rebinds every row.
     */
    public void setFilter(ArrayList<Artist> arrayList) {
        this.artistArrayList = new ArrayList<>();
        this.artistArrayList.addAll(arrayList);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return artistArrayList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.setData(artistArrayList.get(position));
        // The menu listener is replaced on every bind so that it captures the position this holder
        // currently shows.
        setArtistMenu(holder, position);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // An empty name yields an empty label; otherwise the label is the first character, so
        // "Adele" gives "A".
        if (artistArrayList.get(position).getArtistName().length() == 0)
            return "";
        else
            return Character.toString(artistArrayList.get(position).getArtistName().charAt(0));
    }

    /**
     * Inner, not static, so rows can reach the adapter's context and listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView textArtist, textNumberOfTrack;
        private ImageView imgMenu;
        private Artist artist;

        ViewHolder(View itemView) {
            super(itemView);
            // The whole row is clickable and reports whichever artist setData last stored.
            itemView.setOnClickListener(this);

            textArtist        = itemView.findViewById(R.id.textTitle);
            textNumberOfTrack = itemView.findViewById(R.id.textSubtitle);
            imgMenu           = itemView.findViewById(R.id.imgMenu);

            textArtist.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
            textNumberOfTrack.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
        }

        void setData(Artist artist) {
            this.artist             = artist;
            this.textArtist.setText(artist.getArtistName());
            int noOfTrack           = artist.getNumberOfTrack();
            // The count both selects the plural form and fills its placeholder, so 1 gives the
            // singular string with "1" and 12 the plural with "12".
            String strNoOfTrack     = context.getResources().getQuantityString(R.plurals.numberOfSongs, noOfTrack, noOfTrack);
            this.textNumberOfTrack.setText(strNoOfTrack);
        }

        @Override
        public void onClick(View view) {
            if(mListener!=null) mListener.onArtistClick(artist);
        }
    }

    /**
     * The position captured here is read only when a menu item is clicked. It indexes
     * artistArrayList at that moment, which is why delete rebinds the rows that follow.
     */
    private void setArtistMenu(final ViewHolder holder, final int position) {
        holder.imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(context, view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_play:
                                play(position);
                                break;
                            case R.id.menu_add_to_queue:
                                addSongListToQueue(position);
                                break;
                            case R.id.menu_play_next:
                                addSongListToPlayNext(position);
                                break;
                            case R.id.menu_add_to_playlist:
                                addToPlaylist(position);
                                break;
                            case R.id.menu_delete:
                                delete(artistArrayList.get(position), position);
                                break;
                            case R.id.menu_edit_tags:
                                editTags(artistArrayList.get(position));
                                break;
                        }
                        return false;
                    }
                });
                popup.inflate(R.menu.list_menu);
                popup.show();
            }
        });
    }

    /**
     * Stores the artist's songs as the current list, then sends COMMAND_SONG_SELECTED with the
     * list-changed flag and index 0, so playback starts at the first song. A null or empty song
     * list does nothing.
     */
    private void play(int position) {
        long artistId = artistArrayList.get(position).getArtistId();
        ArrayList<Song> songList = ListHelper.getInstance().getSongInArtist(context, artistId);
        if(songList==null || songList.size()==0) return;

        Preferences.getInstance().storeCurrentList(context, songList);
        Bundle bundle = new Bundle();
        bundle.putBoolean(Constant.LIST_CHANGE_KEY, true);
        bundle.putInt(Constant.SONG_INDEX_KEY, 0);
        MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_SONG_SELECTED, bundle, null);
    }

    /**
     * Unlike play, this sends only this class's simple name as the list type plus the artist id,
     * leaving the receiver to resolve the songs. addSongListToQueue differs only in its command
     * constant.
     */
    private void addSongListToPlayNext(int position) {
        Bundle bundle = new Bundle();
        bundle.putString(Constant.LIST_TYPE_KEY, ArtistAdapter.class.getSimpleName());
        bundle.putLong(Constant.ARTIST_ID_KEY, artistArrayList.get(position).getArtistId());
        MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_ADD_LIST_TO_PLAY_NEXT, bundle, null);
    }

    private void addSongListToQueue(int position) {
        Bundle bundle = new Bundle();
        bundle.putString(Constant.LIST_TYPE_KEY, ArtistAdapter.class.getSimpleName());
        bundle.putLong(Constant.ARTIST_ID_KEY, artistArrayList.get(position).getArtistId());
        MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_ADD_LIST_TO_QUEUE, bundle, null);
    }

    /**
     * Because the create entry is inserted at index 0, a dialog position maps directly onto
     * listPlaylist; position 3, for example, is listPlaylist.get(3), the third stored playlist.
     */
    private void addToPlaylist(final int artistPosition) {
        final ArrayList<Playlist> listPlaylist = ListHelper.getInstance().getPlayList(context, true);
        // First entry opens the "create new playlist" dialog
        listPlaylist.add(0, new Playlist(-101L, context.getString(R.string.dg_create_new_playlist_item), 0));
        DialogManager.showAddSongToPlaylistDialog(context, listPlaylist, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                if(position==0) {
                    DialogManager.showAddNewPlaylistDialog(context, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            // When this returns -1, no songs are added, but the playlist tab is
                            // still refreshed below.
                            long playlistId = PlaylistUtils.addNewPlaylist(context, input.toString());
                            // The artist's songs go into the playlist just created.
                            if (playlistId != -1)
                                for (Song song : ListHelper.getInstance().getSongInArtist(context, artistArrayList.get(artistPosition).getArtistId()))
                                    PlaylistUtils.addSongToPlaylist(context, song.getSongId(), playlistId);
                            ((TabFragment)((MainActivity)context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName())).updatePlaylist();
                        }
                    });
                } else {
                    // The artist is looked up again by the captured row position when a playlist
                    // is chosen, not when the dialog opened.
                    long artistId = artistArrayList.get(artistPosition).getArtistId();
                    ArrayList<Song> listSong = ListHelper.getInstance().getSongInArtist(context, artistId);
                    // With no songs, this returns before the playlist tab is refreshed.
                    if(listSong == null || listSong.size() == 0) return;

                    for(int i=0;i<listSong.size();i++) {
                        Song song = listSong.get(i);
                        PlaylistUtils.addSongToPlaylist(context, song.getSongId(), listPlaylist.get(position).getPlaylistId());
                    }
                    ((TabFragment)((MainActivity)context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName())).updatePlaylist();
                }
            }
        });
    }

    private void editTags(final Artist artist) {
        DialogManager.showArtistTagEditorDialog(context, artist, new MaterialDialog.InputCallback() {
            @Override public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                // Input that matches the current name, ignoring case and surrounding spaces, or
                // input that is exactly empty, counts as no change. Only the first comparison
                // trims, so whitespace-only input passes unless the name itself is blank.
                if(input.toString().trim().equalsIgnoreCase(artist.getArtistName().trim()) || input.toString().equalsIgnoreCase("")) {
                    Toast.makeText(context, context.getString(R.string.et_no_song_update_message), Toast.LENGTH_LONG).show();
                    return;
                }
                final ArrayList<Song> songArrayList = ListHelper.getInstance().getSongInArtist(context, artist.getArtistId());
                // Without songs there are no files to retag, so the same no-change toast is shown.
                if(songArrayList==null || songArrayList.size()==0) {
                    Toast.makeText(context, context.getString(R.string.et_no_song_update_message), Toast.LENGTH_LONG).show();
                    return;
                }
                final ProgressDialog pd = new ProgressDialog(context);
                pd.setMessage(context.getString(R.string.et_saving_progress));
                // The dialog can't be dismissed by the user. Only pd.dismiss() on either result path
                // removes it.
                pd.setCancelable(false);
                pd.show();
                // Filled by the background loop; onPostExecute and the scan callback read it
                // later. Entries stay null past any file that fails.
                final String[] songPathArray = new String[songArrayList.size()];
                BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(80);
                // A private pool with 60 core threads and a queue of 80 runs this single task
                // instead of AsyncTask's default executor.
                ThreadPoolExecutor executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, queue);
                new AsyncTask<Void, Void, Void>() {
                    // Set on the background thread and read in onPostExecute on the main thread
                    // once the task has finished.
                    boolean isError = false;
                    @Override protected Void doInBackground(Void... voids) {
                        try {
                            // The first exception ends the loop, so files before the failing one
                            // keep the new artist tag and later ones are left untouched.
                            for (int i = 0; i < songArrayList.size(); i++) {
                                songPathArray[i] = songArrayList.get(i).getPath();
                                AudioFile audioFile = AudioFileIO.read(new File(songPathArray[i]));
                                Tag artistTag = audioFile.getTagOrCreateAndSetDefault();
                                // The raw input is written, without the trimming used in the
                                // comparison above.
                                artistTag.setField(FieldKey.ARTIST, input.toString());
                                audioFile.commit();
                            }
                        } catch (CannotReadException | IOException | ReadOnlyFileException | TagException | InvalidAudioFrameException | CannotWriteException e) {
                            e.printStackTrace();
                            isError = true;
                        }
                        return null;
                    }
                    @Override protected void onPostExecute(Void result) {
                        if(isError) {
                            Toast.makeText(context, context.getString(R.string.et_write_tag_error_message), Toast.LENGTH_LONG).show();
                            pd.dismiss();
                        } else {
                            // MediaScannerConnection reports each path separately; only the
                            // callback for the last path in the array refreshes the UI.
                            final String lastPath = songPathArray[songPathArray.length - 1];
                            MediaScannerConnection.scanFile(context, songPathArray, null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override public void onScanCompleted(String path, Uri uri) {
                                    Log.d("Scan", "Finished scanning " + path);
                                    // The match ignores case. If the last path finishes scanning
                                    // before the others, the refresh and dismissal happen while
                                    // earlier scans are still pending.
                                    if(path.equalsIgnoreCase(lastPath)) {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            // runOnUiThread puts the fragment update, toast and
                                            // dismissal on the main thread, whatever thread
                                            // delivers the scan callback. The three fragment class
                                            // names are concatenated into a single update
                                            // argument.
                                            @Override public void run() {
                                                ((TabFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName()))
                                                        .update(GenresFragment.class.getSimpleName() + PlaylistFragment.class.getSimpleName() + FolderFragment.class.getSimpleName());

                                                // The reported count is the number of paths scanned,
                                                // so three retagged songs give the plural message
                                                // with "3".
                                                int size = songPathArray.length;
                                                String message = context.getResources().getQuantityString(R.plurals.et_song_tag_updated_message, size, size);
                                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                                pd.dismiss();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }.executeOnExecutor(executor);
                // Called after executeOnExecutor has submitted the task, so the task still runs.
                // The pool accepts no further work and its threads end once the task completes.
                executor.shutdown();

            }
        });
    }

    private void delete(final Artist artist, final int position) {
        DialogManager.showDeleteSongListDialog(context, artist.getArtistName(), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // The row is removed before any songs are looked up; the artist object, not the
                // position, drives the rest of the method.
                artistArrayList.remove(position);
                notifyItemRemoved(position);
                // Rebinds the rows after the removed one so their menus capture shifted positions;
                // with 5 rows and index 2 removed, getItemCount is 4 and rows 2 and 3 are rebound.
                notifyItemRangeChanged(position, getItemCount() - position);

                ArrayList<Song> songArrayList = ListHelper.getInstance().getSongInArtist(context, artist.getArtistId());
                // If no songs are found, the row stays removed, but no command is sent and the
                // artist tab is not refreshed.
                if(songArrayList==null || songArrayList.size()==0) return;
                for (int i = 0; i < songArrayList.size(); i++) {
                    SongUtils.deleteSong(context, songArrayList.get(i));
                }
                // The deleted songs travel to the media session as a Gson JSON string under
                // SONG_LIST_KEY, because the command carries only a Bundle.
                String songArrayListJson = new Gson().toJson(songArrayList);
                Bundle bundle = new Bundle();
                bundle.putString(Constant.SONG_LIST_KEY, songArrayListJson);
                MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_DELETE_SONG_LIST, bundle, null);
                ((TabFragment)((MainActivity)context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName())).update(ArtistFragment.class.getSimpleName());
            }
        });
    }

    /**
     * Callback for a tap anywhere on a row outside the menu icon, given the artist bound to that
     * row.
     */
    public interface ItemListener { void onArtistClick(Artist artist); }
}
