/*
 * Binds a list of Genre items to RecyclerView rows showing the genre name and a pluralized song
 * count, with an overflow menu whose actions apply to all songs of that genre. Taps on a row are
 * reported through ItemListener. Play, add-to-playlist and delete look up the genre's songs by id
 * through ListHelper at the moment of the action; play-next and queue send only the genre id to
 * the media session. The context must serve both as an Activity for MediaControllerCompat and as
 * MainActivity for the TabFragment that is refreshed after changes.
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
import com.melsatro.fragment.GenresFragment;
import com.melsatro.fragment.TabFragment;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Genre;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.PlaylistUtils;
import com.melsatro.utils.SongUtils;
import com.melsatro.utils.TypeFaceProvider;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

/**
 * Supplies first-letter section names to the fast scroller as well as rows to the RecyclerView.
 */
public class GenresAdapter extends RecyclerView.Adapter<GenresAdapter.ViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * The constructor shares the caller's list; setFilter swaps in a private copy instead.
     */
    private ArrayList<Genre> genresArrayList;
    private Context context;
    /**
     * Null means row taps do nothing.
     */
    private ItemListener mListener;

    public GenresAdapter(Context context, ArrayList<Genre> genresArrayList, ItemListener itemListener) {
        this.context = context;
        this.genresArrayList = genresArrayList;
        this.mListener = itemListener;
    }

    /**
     * Mutates the current list in place and issues no change notification.
     */
    public void swap(ArrayList<Genre> genresArrayList) {
        this.genresArrayList.clear();
        this.genresArrayList.addAll(genresArrayList);
    }

    /**
     * Builds a new list from the argument and redraws all rows, so the argument can change
     * afterwards without affecting the adapter.
     */
    public void setFilter(ArrayList<Genre> genresArrayList) {
        this.genresArrayList = new ArrayList<>();
        this.genresArrayList.addAll(genresArrayList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return genresArrayList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);
        // Uses the generic list_item layout, which gives genres a title and a subtitle but no
        // third text line.
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.setData(genresArrayList.get(position));
        setGenresMenu(holder, position);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // Guards charAt(0) against an empty genre name; "Jazz" gives the section "J".
        if (genresArrayList.get(position).getGenreName().length() == 0)
            return "";
        return Character.toString(genresArrayList.get(position).getGenreName().charAt(0));
    }

    /**
     * Keeps the Genre bound most recently so a tap reports the row's current item.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textGenres;
        private TextView textNumSong;
        private ImageView imgMenu;
        private Genre genres;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            textGenres = itemView.findViewById(R.id.textTitle);
            textNumSong = itemView.findViewById(R.id.textSubtitle);
            imgMenu = itemView.findViewById(R.id.imgMenu);

            textGenres.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
            textNumSong.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
        }

        void setData(final Genre genres) {
            this.genres = genres;
            int numberOfSong = genres.getCount();
            // The song count selects the plural form and fills the format, e.g. 1 and 12 can
            // produce different wording.
            String numSong = context.getResources().getQuantityString(R.plurals.numberOfSongs,
                    numberOfSong, numberOfSong);
            textGenres.setText(genres.getGenreName());
            textNumSong.setText(numSong);
        }

        @Override
        public void onClick(View v) {
            if (null != mListener)
                mListener.onGenresClick(genres);
        }
    }

    /**
     * Receives the tapped Genre; the menu icon is handled separately.
     */
    public interface ItemListener {
        void onGenresClick(Genre genre);
    }

    /**
     * Menu actions use the position captured at bind time; after a delete the following rows are
     * rebound so these positions stay current.
     */
    private void setGenresMenu(ViewHolder holder, final int position) {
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
                                delete(genresArrayList.get(position), position);
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.inflate(R.menu.list_menu);
                // The shared menu's edit-tags entry is hidden for genres.
                popupMenu.getMenu().findItem(R.id.menu_edit_tags).setVisible(false);
                popupMenu.show();
            }
        });
    }

    /**
     * Songs are looked up by genre id and stored as the current list before the session is told to
     * play from index 0; a null or empty result sends nothing.
     */
    private void play(int index) {
        long genresId = genresArrayList.get(index).getGenreId();
        ListHelper listHelper = ListHelper.getInstance();
        ArrayList<Song> genresSongList = listHelper.getSongInGenres(context, genresId);

        if (null != genresSongList && genresSongList.size() != 0) {
            Preferences.getInstance().storeCurrentList(context, genresSongList);
            Bundle bundle = new Bundle();
            bundle.putBoolean(Constant.LIST_CHANGE_KEY, true);
            bundle.putInt(Constant.SONG_INDEX_KEY, 0);
            final MediaControllerCompat controllerCompat = MediaControllerCompat
                    .getMediaController((Activity) context);
            controllerCompat.sendCommand(Constant.COMMAND_SONG_SELECTED, bundle, null);
        }
    }

    /**
     * Only the genre id travels in the bundle; the session's handler resolves the songs.
     */
    private void addSongListToPlayNext(int index) {
        Bundle bundle = new Bundle();
        // The list type tells the receiver to read GENRES_ID_KEY instead of a folder path.
        bundle.putString(Constant.LIST_TYPE_KEY, GenresAdapter.class.getSimpleName());
        bundle.putLong(Constant.GENRES_ID_KEY, genresArrayList.get(index).getGenreId());
        final MediaControllerCompat controllerCompat = MediaControllerCompat
                .getMediaController((Activity) context);

        controllerCompat.sendCommand(Constant.COMMAND_ADD_LIST_TO_PLAY_NEXT, bundle, null);
    }

    /**
     * Identical bundle to play-next, sent with the queue command instead.
     */
    private void addSongListToQueue(int index) {
        Bundle bundle = new Bundle();
        bundle.putString(Constant.LIST_TYPE_KEY, GenresAdapter.class.getSimpleName());
        bundle.putLong(Constant.GENRES_ID_KEY, genresArrayList.get(index).getGenreId());
        final MediaControllerCompat controllerCompat = MediaControllerCompat
                .getMediaController((Activity) context);

        controllerCompat.sendCommand(Constant.COMMAND_ADD_LIST_TO_QUEUE, bundle, null);
    }

    /**
     * Index 0 of the dialog is the create-new entry inserted below, so any other index selects
     * playlists.get(which) directly.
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
                            // The genre's songs go into the playlist just created.
                            long playlistId = PlaylistUtils.addNewPlaylist(context, input.toString());
                            // A result of -1 means creation failed and no songs are added; the tab
                            // is refreshed either way.
                            if (playlistId != -1)
                                for (Song song : ListHelper.getInstance().getSongInGenres(context, genresArrayList.get(position).getGenreId()))
                                    PlaylistUtils.addSongToPlaylist(context, song.getSongId(), playlistId);
                            TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager()
                                    .findFragmentByTag(TabFragment.class.getSimpleName());
                            tabFragment.updatePlaylist();
                        }
                    });
                } else {
                    // Existing playlist: the genre's songs are fetched now, at selection time.
                    long genresId = genresArrayList.get(position).getGenreId();
                    ArrayList<Song> songs = ListHelper.getInstance().getSongInGenres(context, genresId);
                    // With no songs, neither the playlist nor the tab is touched.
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
     * The Genre is captured so its id stays available after the row is removed from the list.
     */
    private void delete(final Genre genre, final int position) {
        DialogManager.showDeleteSongListDialog(context, genre.getGenreName(),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Runs on confirmation; the row goes first, then the songs are looked up
                        // by the captured genre's id.
                        genresArrayList.remove(position);
                        notifyItemRemoved(position);
                        // Refreshes the rows after the removed one, e.g. deleting position 0 of 3
                        // covers positions 0 and 1 of the 2 rows left.
                        notifyItemRangeChanged(position, getItemCount() - position);

                        ArrayList<Song> songs = ListHelper.getInstance()
                                .getSongInGenres(context, genre.getGenreId());
                        // An empty genre ends here with only the row removed.
                        if (null == songs || songs.size() == 0) return;

                        for (int i = 0; i < songs.size(); i++) {
                            Song song = songs.get(i);
                            SongUtils.deleteSong(context, song);
                        }

                        // The deleted songs go to the session as one Gson JSON string under
                        // SONG_LIST_KEY.
                        String songsJson = new Gson().toJson(songs);
                        Bundle bundle = new Bundle();
                        bundle.putString(Constant.SONG_LIST_KEY, songsJson);
                        final MediaControllerCompat controllerCompat = MediaControllerCompat
                                .getMediaController((Activity) context);

                        controllerCompat.sendCommand(Constant.COMMAND_DELETE_SONG_LIST, bundle, null);

                        TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager()
                                .findFragmentByTag(TabFragment.class.getSimpleName());
                        // The tab host reloads the genre tab, named by its fragment's simple class
                        // name.
                        tabFragment.update(GenresFragment.class.getSimpleName());
                    }
                });
    }
}
