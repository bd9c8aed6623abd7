/*
 * Shows the playback queue as a list that can be reordered by dragging, and keeps three things in
 * step when the user acts on it. Those three are the song list handed in, the current-song index
 * and playback state stored in Preferences, and the media session, which receives a custom command
 * through the Activity's MediaControllerCompat. Binding highlights the row at the stored index.
 * Moves, removals and deletions change the list in place, shift the stored index so it still
 * points at the same song, notify the RecyclerView, and then send the matching command. The
 * context has to be an Activity, because every command path casts it.
 */
package com.melsatro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.melsatro.Constant;
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.dialog.DialogManager;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.DrawableUtils;
import com.melsatro.utils.PlaylistUtils;
import com.melsatro.utils.SongUtils;
import com.melsatro.utils.TypeFaceProvider;
import com.melsatro.utils.Utils;
import com.melsatro.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;

public class SongQueueAdapter extends RecyclerView.Adapter<SongQueueAdapter.ViewHolder> implements DraggableItemAdapter<SongQueueAdapter.ViewHolder> {

    /**
     * Used for Preferences, theme lookups, dialogs and popups, and cast to Activity to reach the
     * media controller.
     */
    private Context context;
    /**
     * The constructor keeps the caller's list reference rather than a new list, so the moves and
     * removals made here also change the caller's list.
     */
    private ArrayList<Song> songArrayList;

    public SongQueueAdapter(Context context, ArrayList<Song> songs){
        // Dragging depends on stable ids. getItemId takes them from each song's getStableId, and
        // RecyclerView needs those ids to differ between rows.
        setHasStableIds(true);
        this.context = context;
        this.songArrayList = songs;
    }

    @Override
    public int getItemCount() {
        // A null list counts as an empty queue.
        return songArrayList == null ? 0 : songArrayList.size();
    }

    @Override
    public long getItemId(int position) {
        return songArrayList.get(position).getStableId();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_queue, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Song song = songArrayList.get(position);
        holder.setData(song, position);

        // The menu listener is replaced on every bind, so it captures the position of the latest
        // bind.
        setSongMenu(holder, position);

        // The background is reset only when the drag flags changed since the last bind. The active
        // row gets the dragging drawable, and its foreground state is cleared so a pressed ripple
        // does not stay visible while the row moves.
        final int dragState = holder.getDragStateFlags();

        if (((dragState & Draggable.STATE_FLAG_IS_UPDATED) != 0)) {
            int bgResId;

            if ((dragState & Draggable.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.drawable.queue_list_dragging_active_state;
                DrawableUtils.clearState(holder.container.getForeground());
            } else {
                bgResId = R.drawable.queue_list_normal_state;
            }

            holder.container.setBackgroundResource(bgResId);
        }
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // A drop at the same position changes nothing, so the stored index and the session are
        // left alone.
        if (fromPosition == toPosition) {
            return;
        }

        // Removing and then inserting shifts every item between the two positions by one. For
        // example, moving from 1 to 4 turns [A,B,C,D,E] into [A,C,D,E,B].
        final Song song = songArrayList.remove(fromPosition);
        songArrayList.add(toPosition, song);

        // Keep the stored index pointing at the same current song after the move
        final int currentSongIndex = Preferences.getInstance().loadSongIndex(context);
        // Traces with a current index of 3: a move from 3 to 0 stores 0, so the index follows the
        // song. A move from 5 to 2 stores 4, because a song was inserted ahead of it. A move from
        // 1 to 4 stores 2, because a song ahead of it left. A move from 5 to 6 stores nothing.
        if (fromPosition == currentSongIndex) {
            Preferences.getInstance().storeSongIndex(context, toPosition);
            Log.d(getClass().getSimpleName(), "fromPosition = currentSongIndex");
        } else if (fromPosition > currentSongIndex && toPosition <= currentSongIndex) {
            Preferences.getInstance().storeSongIndex(context, currentSongIndex + 1);
            Log.d(getClass().getSimpleName(), "fromPosition > currentSongIndex && toPosition <= currentSongIndex");
        } else if (fromPosition < currentSongIndex && toPosition >= currentSongIndex) {
            Preferences.getInstance().storeSongIndex(context, currentSongIndex - 1);
            Log.d(getClass().getSimpleName(), "fromPosition < currentSongIndex && toPosition >= currentSongIndex");
        }

        notifyItemMoved(fromPosition, toPosition);

        Bundle bundle = new Bundle();
        bundle.putInt(Constant.MOVE_FROM_POSITION_KEY, fromPosition);
        bundle.putInt(Constant.MOVE_TO_POSITION_KEY, toPosition);
        // The session gets both positions so it can reorder its own queue the same way. If no
        // controller is attached to the Activity, the command is skipped and only the local list
        // changes.
        if (MediaControllerCompat.getMediaController((Activity) context) != null)
            MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_MOVE_SONG, bundle, null);
    }

    @Override
    public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
        final View containerView = holder.container;
        final View dragHandleView = holder.dragView;

        // Adds the container's position to its translation, rounded by adding 0.5 before
        // truncating, to turn the touch point into coordinates relative to the container. A drag
        // starts only when that point falls on the drag handle.
        final int offsetX = containerView.getLeft() + (int) (containerView.getTranslationX() + 0.5f);
        final int offsetY = containerView.getTop() + (int) (containerView.getTranslationY() + 0.5f);

        return ViewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(SongQueueAdapter.ViewHolder holder, int position) {
        // Returning null puts no range limit on where a dragged item may go.
        return null;
    }

    @Override
    public void onItemDragStarted(int position) {
        // Rebinds every row so that the drag state flags read in onBindViewHolder update each
        // background.
        notifyDataSetChanged();
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        // Rebinds every row so that the backgrounds return to normal and the current-song
        // highlight matches the index that onMoveItem stored.
        notifyDataSetChanged();
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }


    /**
     * Holds one queue row. Only the content area is a click target; the drag handle and the menu
     * icon are handled apart from it.
     */
    class ViewHolder extends AbstractDraggableItemViewHolder implements View.OnClickListener {

        private TextView textSongTitle, textArtist;
        private ImageView dragView, imgMenu, imgPlaying;
        private FrameLayout container;
        private LinearLayout llContent;

        /**
         * The position from the latest bind, which the click handler sends as the selected index.
         */
        private int position;

        ViewHolder(View itemView) {
            super(itemView);
            textSongTitle = itemView.findViewById(R.id.textTitle);
            textArtist = itemView.findViewById(R.id.textSubtitle);
            dragView = itemView.findViewById(R.id.dragView);
            imgMenu = itemView.findViewById(R.id.imgMenu);
            container = itemView.findViewById(R.id.container);
            llContent = itemView.findViewById(R.id.llContent);
            imgPlaying = itemView.findViewById(R.id.imgPlaying);

            llContent.setOnClickListener(this);

            textSongTitle.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
            textArtist.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
        }

        /**
         * Sets the texts, then colours the row from two values in Preferences: the stored song
         * index and the stored playback state.
         */
        void setData(Song song, int position) {
            this.position = position;
            textSongTitle.setText(song.getTitle());
            textArtist.setText(song.getArtistName());

            int state = Preferences.getInstance().loadState(context);
            int index = Preferences.getInstance().loadSongIndex(context);

            // The accent colour and the playing icon appear only when this row is the stored index
            // and the stored state is STATE_PLAYING. A current song that is paused or stopped
            // looks like any other row.
            if (position == index) {
                if (state == PlaybackStateCompat.STATE_PLAYING) {
                    textSongTitle.setTextColor(Utils.getThemeColor(context, R.attr.colorAccent));
                    textArtist.setTextColor(Utils.getThemeColor(context, R.attr.colorAccent));

                    imgPlaying.setVisibility(View.VISIBLE);
                } else {
                    // Looks up the theme's primary and secondary text colours. If the attribute
                    // cannot be read, getColor falls back to -1, which is opaque white as an ARGB
                    // int.
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = context.getTheme();
                    theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
                    TypedArray arr = context.obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.textColorPrimary});
                    int color = arr.getColor(0, -1);
                    arr.recycle();
                    textSongTitle.setTextColor(color);

                    theme.resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
                    arr = context.obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.textColorSecondary});
                    int subColor = arr.getColor(0, -1);
                    arr.recycle();
                    textArtist.setTextColor(subColor);

                    imgPlaying.setVisibility(View.GONE);
                }
            } else {
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = context.getTheme();
                theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
                TypedArray arr = context.obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.textColorPrimary});
                int color = arr.getColor(0, -1);
                arr.recycle();
                textSongTitle.setTextColor(color);

                theme.resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
                arr = context.obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.textColorSecondary});
                int subColor = arr.getColor(0, -1);
                arr.recycle();
                textArtist.setTextColor(subColor);

                imgPlaying.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            songClick(position);
        }
    }

    /**
     * A new popup is built on each tap. Each action reads the song from the list by the position
     * captured at bind time, at the moment the item is chosen.
     */
    private void setSongMenu(final ViewHolder holder, final int position) {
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
                            case R.id.menu_share:
                                share(songArrayList.get(position));
                                break;
                            case R.id.menu_set_as_ringtone:
                                SongUtils.setAsRingtone(context, songArrayList.get(position));
                                break;
                            case R.id.menu_remove_from_queue:
                                removeFromQueue(position);
                                break;
                            case R.id.menu_delete_song:
                                deleteSong(songArrayList.get(position), position);
                                break;
                        }
                        return false;
                    }
                });

                popupMenu.inflate(R.menu.song_queue_menu);
                popupMenu.show();
            }
        });
    }

    /**
     * Only the index is sent; the media session does the switch. The stored index is not changed
     * here, so the highlight changes only when that index or the state is stored again.
     */
    private void songClick(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt(Constant.SONG_INDEX_KEY, position);
        if (MediaControllerCompat.getMediaController((Activity) context) != null) {
            MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_SONG_SELECTED, bundle, null);
        }
    }

    /**
     * Everything happens inside the dialog callback, so the list, the file and the stored index
     * change only when DialogManager calls it back.
     */
    private void deleteSong(final Song song, final int position) {
        DialogManager.showDeleteSongDialog(context, song, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                songArrayList.remove(position);
                SongUtils.deleteSong(context, song);

                final int currentSongIndex = Preferences.getInstance().loadSongIndex(context);
                int newSongIndex = currentSongIndex;
                // Removing at or before the current index moves it back by one. With a current
                // index of 5: removing 2 gives 4, and removing 5 itself also gives 4. Removing 0
                // when the current index is 0 gives -1.
                if (position <= currentSongIndex) {
                    newSongIndex =  currentSongIndex - 1;
                }
                Preferences.getInstance().storeSongIndex(context, newSongIndex);

                notifyItemRemoved(position);
                // Rebinds every row after the removed one so that its stored position and
                // highlight match the shifted indices. For example, with 9 rows left after
                // removing index 3, rows 3 to 8 are rebound.
                notifyItemRangeChanged(position, getItemCount() - position);

                Bundle bundle = new Bundle();
                // This command gives the session the song id rather than a position.
                bundle.putLong(Constant.SONG_ID_KEY, song.getSongId());

                if (MediaControllerCompat.getMediaController((Activity) context) != null)
                    MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_DELETE_SONG, bundle, null);

                // Raises the global flag so that other song lists reload after the file is
                // deleted.
                GlobalVariable.isShouldRefreshAllList = true;
            }
        });
    }

    private void addSongToPlaylist(final Song song) {
        // The placeholder at index 0 shifts every real playlist down by one. The same list goes to
        // the dialog, so the dialog position maps straight back through
        // playlistArrayList.get(position).
        final ArrayList<Playlist> playlistArrayList = ListHelper.getInstance().getPlayList(context, true);
        // First entry opens the "create new playlist" dialog
        playlistArrayList.add(0, new Playlist(-101L, context.getString(R.string.dg_create_new_playlist_item), 0));

        DialogManager.showAddSongToPlaylistDialog(context, playlistArrayList, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {

                if (position == 0) {
                    DialogManager.showAddNewPlaylistDialog(context, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            long playlistId = PlaylistUtils.addNewPlaylist(context, input.toString());
                            // A result of -1 skips adding the song, but the refresh flag is still
                            // set.
                            if (playlistId != -1)
                                PlaylistUtils.addSongToPlaylist(context, song.getSongId(), playlistId);
                            GlobalVariable.isShouldRefreshPlaylist = true;
                        }
                    });
                } else {
                    PlaylistUtils.addSongToPlaylist(context, song.getSongId(), playlistArrayList.get(position).getPlaylistId());
                    GlobalVariable.isShouldRefreshPlaylist = true;
                }
            }
        });
    }

    /**
     * Uses the same index adjustment as deleteSong, but tells the session the removed position
     * instead of a song id, and leaves the file in place.
     */
    private void removeFromQueue(int position) {
        songArrayList.remove(position);

        final int currentSongIndex = Preferences.getInstance().loadSongIndex(context);
        int newSongIndex = currentSongIndex;
        if (position <= currentSongIndex) {
            newSongIndex =  currentSongIndex - 1;
        }
        Preferences.getInstance().storeSongIndex(context, newSongIndex);

        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount() - position);

        Bundle bundle = new Bundle();
        bundle.putInt(Constant.SONG_INDEX_KEY, position);

        if (MediaControllerCompat.getMediaController((Activity) context) != null)
            MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_REMOVE_FROM_QUEUE, bundle, null);
    }

    /**
     * Adds the songs one call at a time, in queue order. A null or empty queue returns before the
     * refresh flag is set.
     */
    public void saveAllSongToPlaylist(long playlistId) {
        if (songArrayList == null || songArrayList.size() == 0) {
            return;
        }

        for (int i = 0; i < songArrayList.size(); i++) {
            Song song = songArrayList.get(i);
            PlaylistUtils.addSongToPlaylist(context, song.getSongId(), playlistId);
        }

        GlobalVariable.isShouldRefreshPlaylist = true;
    }

    /**
     * Shares the song file through a system chooser as a generic audio stream. Any exception from
     * building or starting the intent is printed and swallowed, so a failed share shows nothing to
     * the user.
     */
    private void share(Song song){
        try {

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(song.getPath())));
            context.startActivity(Intent.createChooser(intent, "Share"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * An empty interface that lets onBindViewHolder name the library's STATE_FLAG constants
     * through a short prefix.
     */
    private interface Draggable extends DraggableItemConstants {
    }
}
