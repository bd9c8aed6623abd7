/*
 * Lists the songs of one playlist in a RecyclerView, lets the user reorder them by dragging a
 * handle, and gives each row a popup menu of song actions. The adapter keeps songArrayList and the
 * id array songIds in step: every method that changes the list recomputes songIds, and songClick
 * compares that array with the stored current list before sending the chosen index. Moves and
 * removals are written back to the playlist through MediaStore and PlaylistUtils. Queue,
 * play-next, delete and selection go to the activity's media controller as commands with Bundle
 * arguments. When playlistId equals Constant.RECENTLY_ADDED_PLAYLIST_ID, rows hide the drag handle
 * and the menu hides the remove-from-playlist entry.
 */
package com.melsatro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.RecyclerView;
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
import com.google.gson.Gson;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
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
import com.melsatro.utils.DrawableUtils;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.PlaylistUtils;
import com.melsatro.utils.SongUtils;
import com.melsatro.utils.TypeFaceProvider;
import com.melsatro.utils.Utils;
import com.melsatro.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SongInPlaylistAdapter extends RecyclerView.Adapter<SongInPlaylistAdapter.ViewHolder>
		implements DraggableItemAdapter<SongInPlaylistAdapter.ViewHolder> {
	private ArrayList<Song> songArrayList;
	private Context context;
	/**
	 * Ids of songArrayList in the same order; recomputed after every change to the list so
	 * songClick can tell whether the stored current list still matches this one.
	 */
	private long[] songIds;
	/**
	 * Decides which row menu is used and whether the drag handle shows, and is the playlist that
	 * moves and removals are written to.
	 */
	private long playlistId;

	/**
	 * Each row listens for clicks both on the item view and on llContent, and both routes end in
	 * songClick with the position saved by setData.
	 */
	class ViewHolder extends AbstractDraggableItemViewHolder
			implements View.OnClickListener {
		private TextView textSongTitle;
		private TextView textArtist;
		private ImageView imgMenu;
		private ImageView dragView;
		private int position;

		private FrameLayout container;
		private LinearLayout llContent;

		ViewHolder(View view) {
			super(view);
			view.setOnClickListener(this);
			this.textSongTitle = view.findViewById(R.id.textTitle);
			this.textArtist = view.findViewById(R.id.textSubtitle);
			this.imgMenu = view.findViewById(R.id.imgMenu);
			this.dragView = view.findViewById(R.id.dragView);
			this.container = view.findViewById(R.id.container);
			this.llContent = view.findViewById(R.id.llContent);

			llContent.setOnClickListener(this);

			textSongTitle.setTypeface(TypeFaceProvider.getTypeFace(context,
					"Roboto-Light"));
			textArtist.setTypeface(TypeFaceProvider.getTypeFace(context,
					"Roboto-Light"));
		}

		/**
		 * Saves the bound position for onClick. For the recently-added list the drag handle is
		 * hidden and llContent gets a 16 dp left margin, converted to pixels, so the text does not
		 * start at the very edge.
		 */
		void setData(Song song, int position) {
			this.position = position;
			textSongTitle.setText(song.getTitle());
			textArtist.setText(song.getArtistName());
			if (playlistId == Constant.RECENTLY_ADDED_PLAYLIST_ID) {
				dragView.setVisibility(View.GONE);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(Utils.dpToPx(16), 0, 0, 0);
				llContent.setLayoutParams(params);
			}
		}

		@Override
		public void onClick(View view) {
			songClick(this.position);
		}
	}

	/**
	 * setHasStableIds(true) works together with getItemId, which returns each song's getStableId,
	 * so rows keep their identity while being dragged.
	 */
	public SongInPlaylistAdapter(Context context, ArrayList<Song> songArrayList,
	                             long playlistId) {
		setHasStableIds(true);
		this.context = context;
		this.songArrayList = songArrayList;
		this.songIds = MusicPlayerUtils.getAllSongId(songArrayList);
		this.playlistId = playlistId;
	}

	/**
	 * Refills the same list object in place and rebuilds songIds, but makes no notify call, so the
	 * caller must refresh the view itself.
	 */
	public void swap(ArrayList<Song> songArrayList) {
		this.songArrayList.clear();
		this.songArrayList.addAll(songArrayList);

		this.songIds = MusicPlayerUtils.getAllSongId(this.songArrayList);
	}

	/**
	 * Unlike swap, this replaces the list with a new copy and calls notifyDataSetChanged itself.
	 */
	public void setFilter(ArrayList<Song> songArrayList) {
		this.songArrayList = new ArrayList<>();
		this.songArrayList.addAll(songArrayList);

		this.songIds = MusicPlayerUtils.getAllSongId(this.songArrayList);
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return songArrayList.size();
	}

	@Override
	public long getItemId(int position) {
		return songArrayList.get(position).getStableId();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.list_item_playlist, parent, false);

		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The menu listeners capture this position when the row is bound, which is why removals
		// below rebind the rows that follow.
		holder.setData(songArrayList.get(position), position);

		if (playlistId == Constant.RECENTLY_ADDED_PLAYLIST_ID) {
			setSongInAutoPlaylistMenu(holder, position);
		} else {
			setSongInPlaylistMenu(holder, position);
		}

		// set background resource (target view ID: container)
		final int dragState = holder.getDragStateFlags();

		// The background is only replaced when the drag library marks the flags as updated;
		// otherwise a recycled row keeps its current background.
		if (((dragState & Draggable.STATE_FLAG_IS_UPDATED) != 0)) {
			int bgResId;

			if ((dragState & Draggable.STATE_FLAG_IS_ACTIVE) != 0) {
				bgResId = R.drawable.queue_list_dragging_active_state;

				// While the row is being dragged, the container's foreground drawable has its
				// state cleared through DrawableUtils, and the active-drag background is used.
				DrawableUtils.clearState(holder.container.getForeground());
			} else {
				bgResId = R.drawable.queue_list_normal_state;
			}

			holder.container.setBackgroundResource(bgResId);
		}
	}

	@Override
	public void onMoveItem(int fromPosition, int toPosition) {
		// Equal positions leave both the list and the stored playlist untouched.
		if (fromPosition == toPosition) {
			return;
		}

		Song song = songArrayList.remove(fromPosition);
		songArrayList.add(toPosition, song);

		songIds = MusicPlayerUtils.getAllSongId(songArrayList);

		notifyItemMoved(fromPosition, toPosition);

		MediaStore.Audio.Playlists.Members.moveItem(context.getContentResolver()
				, playlistId, fromPosition, toPosition);
	}

	/**
	 * Allows a drag only when the touch lands on the drag handle. Touch x and y are relative to
	 * the item, so the container's left and top plus its translation are subtracted. Adding 0.5f
	 * before the int cast rounds a non-negative translation: 2.6 becomes 3.
	 */
	@Override
	public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
		final View containerView = holder.container;
		final View dragHandleView = holder.dragView;

		final int offsetX = containerView.getLeft() + (int) (containerView.getTranslationX() + 0.5f);
		final int offsetY = containerView.getTop() + (int) (containerView.getTranslationY() + 0.5f);

		return ViewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
	}

	@Override
	public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
		return true;
	}

	@Override
	public ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
		return null;
	}

	/**
	 * Rebinding every row lets onBindViewHolder apply the drag-state backgrounds and refresh the
	 * stored positions.
	 */
	@Override
	public void onItemDragStarted(int position) {
		notifyDataSetChanged();
	}

	@Override
	public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
		notifyDataSetChanged();
	}

	/**
	 * Builds the full song menu for a normal playlist, including removal from this playlist. The
	 * menu listener returns false for every item.
	 */
	private void setSongInPlaylistMenu(final ViewHolder holder,
	                                   final int position) {
		holder.imgMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				PopupMenu popupMenu = new PopupMenu(context, view);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.menu_add_to_playlist:
								addSongToPlaylist(songArrayList.get(position));
								break;
							case R.id.menu_add_to_queue:
								addToQueue(songArrayList.get(position));
								break;
							case R.id.menu_delete_song:
								deleteSong(songArrayList.get(position),
										position);
								break;
							case R.id.menu_edit_tags:
								editTags(songArrayList.get(position));
								break;
							case R.id.menu_play_next:
								playNext(songArrayList.get(position));
								break;
							case R.id.menu_go_to_album:
								gotoAlbum(songArrayList.get(position));
								break;
							case R.id.menu_go_to_artist:
								gotoArtist(songArrayList.get(position));
								break;
							case R.id.menu_set_as_ringtone:
								SongUtils.setAsRingtone(context,
										songArrayList.get(position));
								break;
							case R.id.menu_share:
								share(songArrayList.get(position));
								break;
							case R.id.menu_remove_from_playlist:
								removeSongFromPlaylist(songArrayList.get(position),
										position);
						}
						return false;
					}
				});
				popupMenu.inflate(R.menu.song_menu);
				popupMenu.show();
			}
		});
	}

	/**
	 * Same actions as setSongInPlaylistMenu, except the remove-from-playlist entry is hidden after
	 * inflation and has no case in the switch.
	 */
	private void setSongInAutoPlaylistMenu(final ViewHolder holder,
	                                   final int position) {
		holder.imgMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				PopupMenu popupMenu = new PopupMenu(context, view);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.menu_add_to_playlist:
								addSongToPlaylist(songArrayList.get(position));
								break;
							case R.id.menu_add_to_queue:
								addToQueue(songArrayList.get(position));
								break;
							case R.id.menu_delete_song:
								deleteSong(songArrayList.get(position),
										position);
								break;
							case R.id.menu_edit_tags:
								editTags(songArrayList.get(position));
								break;
							case R.id.menu_play_next:
								playNext(songArrayList.get(position));
								break;
							case R.id.menu_go_to_album:
								gotoAlbum(songArrayList.get(position));
								break;
							case R.id.menu_go_to_artist:
								gotoArtist(songArrayList.get(position));
								break;
							case R.id.menu_set_as_ringtone:
								SongUtils.setAsRingtone(context,
										songArrayList.get(position));
								break;
							case R.id.menu_share:
								share(songArrayList.get(position));
								break;
						}
						return false;
					}
				});
				popupMenu.inflate(R.menu.song_menu);
				popupMenu.getMenu().findItem(R.id.menu_remove_from_playlist).setVisible(false);
				popupMenu.show();
			}
		});
	}

	/**
	 * If songIds differs from the stored current list, this list is stored as the new current list
	 * and LIST_CHANGE_KEY is set to true. The command with SONG_INDEX_KEY is sent only when a
	 * media controller is attached. context must be an Activity, or the cast throws.
	 */
	private void songClick(int position) {
		Bundle bundle = new Bundle();
		long[] currentSongIds = Preferences
				.getInstance().loadCurrentSongIdArray(context);

		if (!Arrays.equals(this.songIds, currentSongIds)) {
			Preferences.getInstance().storeCurrentList(context,
					songArrayList);
			bundle.putBoolean(Constant.LIST_CHANGE_KEY, true);
		}

		bundle.putInt(Constant.SONG_INDEX_KEY, position);
		if (MediaControllerCompat.getMediaController((Activity) context) != null) {
			MediaControllerCompat.getMediaController((Activity) context)
					.sendCommand(Constant.COMMAND_SONG_SELECTED, bundle,
							null);
		}
	}

	/**
	 * Nothing changes until the dialog callback runs. The callback then removes the row, rebuilds
	 * songIds, deletes the song through SongUtils, sends COMMAND_DELETE_SONG with the song id, and
	 * sets the global refresh flag.
	 */
	private void deleteSong(final Song song, final int position) {
		DialogManager.showDeleteSongDialog(context, song, new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				songArrayList.remove(position);
				songIds = MusicPlayerUtils.getAllSongId(songArrayList);

				notifyItemRemoved(position);
				// Rebinds the rows that shifted up so their saved positions and menu closures
				// match the new indices. With 5 rows and a delete at 2, the count becomes 4 and
				// rows 2 and 3 are rebound.
				notifyItemRangeChanged(position, getItemCount() - position);

				SongUtils.deleteSong(context, song);

				Bundle bundle = new Bundle();
				bundle.putLong(Constant.SONG_ID_KEY, song.getSongId());
				if (MediaControllerCompat.getMediaController((Activity) context) != null)
					MediaControllerCompat.getMediaController((Activity) context)
							.sendCommand(Constant.COMMAND_DELETE_SONG, bundle, null);

				GlobalVariable.isShouldRefreshAllList = true;
			}
		});
	}

	/**
	 * Offers every playlist except this one, with an extra entry placed first so that choosing
	 * index 0 opens the new-playlist dialog and any other index adds the song to that playlist.
	 */
	private void addSongToPlaylist(final Song song) {
		final ArrayList<Playlist> playlistArrayList = ListHelper.getInstance()
				.getPlayList(context, true);
		// remove current playlist from the playlistArrayList
		if (playlistArrayList != null && playlistArrayList.size() > 0) {
			for (int i = 0; i < playlistArrayList.size(); i++){
				if (playlistArrayList.get(i).getPlaylistId() == playlistId){
					playlistArrayList.remove(i);
					break;
				}
			}
		}

		playlistArrayList.add(0, new Playlist(
				-101, context.getString(R.string.dg_create_new_playlist_item), 0));
		DialogManager.showAddSongToPlaylistDialog(context,
				playlistArrayList, new MaterialDialog.ListCallback() {

					@Override
					public void onSelection(MaterialDialog dialog, View view,
											int which, CharSequence text) {
						if (which == 0) {
							DialogManager.showAddNewPlaylistDialog
									(context, new MaterialDialog.InputCallback() {
										@Override
										public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
											// The song goes into the playlist just created.
											long playlistId = PlaylistUtils.addNewPlaylist(context, input.toString());
											// addNewPlaylist returning -1 means no playlist was
											// made, so no song is added, though the refresh flag
											// is still set.
											if (playlistId != -1)
												PlaylistUtils.addSongToPlaylist(context, song.getSongId(), playlistId);

											GlobalVariable.isShouldRefreshPlaylist = true;
										}
									});
						} else {
							// Index which matches playlistArrayList because the extra entry was
							// inserted into that same list at position 0.
							PlaylistUtils.addSongToPlaylist(context,
									song.getSongId(), playlistArrayList
											.get(which).getPlaylistId());

							GlobalVariable.isShouldRefreshPlaylist = true;
						}
					}
				});

	}

	/**
	 * The Song is serialised to JSON with Gson under SONG_OBJECT_KEY and sent as
	 * COMMAND_ADD_TO_QUEUE; with no media controller attached, nothing is sent.
	 */
	private void addToQueue(Song song) {
		Gson gson = new Gson();
		String json = gson.toJson(song);

		Bundle bundle = new Bundle();
		bundle.putString(Constant.SONG_OBJECT_KEY, json);

		if (MediaControllerCompat.getMediaController((Activity) context) != null)
			MediaControllerCompat.getMediaController((Activity) context)
					.sendCommand(Constant.COMMAND_ADD_TO_QUEUE, bundle, null);
	}

	/**
	 * Same JSON bundle as addToQueue, sent as COMMAND_PLAY_NEXT.
	 */
	private void playNext(Song song) {
		Gson gson = new Gson();
		String json = gson.toJson(song);

		Bundle bundle = new Bundle();
		bundle.putString(Constant.SONG_OBJECT_KEY, json);

		if (MediaControllerCompat.getMediaController((Activity) context) != null)
			MediaControllerCompat.getMediaController((Activity) context)
					.sendCommand(Constant.COMMAND_PLAY_NEXT, bundle, null);
	}

	/**
	 * Updates the adapter, songIds and the rows after position before deleting the song from the
	 * stored playlist, then flags the playlists for refresh.
	 */
	private void removeSongFromPlaylist(Song song, int position) {
		songArrayList.remove(position);
		songIds = MusicPlayerUtils.getAllSongId(songArrayList);

		notifyItemRemoved(position);
		notifyItemRangeChanged(position, getItemCount() - position);

		PlaylistUtils.deleteSongFromPlaylist(context, song.getSongId(), playlistId);

		GlobalVariable.isShouldRefreshPlaylist = true;
	}

	/**
	 * Hands only the song's file path to the tag editor.
	 */
	private void editTags(Song song) {
		Intent in = new Intent(context, SongTagEditorActivity.class);
		in.putExtra(Constant.SONG_PATH_KEY, song.getPath());
		context.startActivity(in);
	}

	/**
	 * Opens the album screen with the song's album id and name.
	 */
	private void gotoAlbum(Song song) {
		Intent in = new Intent(context, AlbumDetailActivity.class);
		in.putExtra(Constant.ALBUM_ID_KEY, song.getAlbumId());
		in.putExtra(Constant.ALBUM_NAME_KEY, song.getAlbumName());
		context.startActivity(in);
	}

	/**
	 * Opens the artist screen with the song's artist id and name.
	 */
	private void gotoArtist(Song song) {
		Intent in = new Intent(context, ArtistDetailActivity.class);
		in.putExtra(Constant.ARTIST_ID_KEY, song.getArtistId());
		in.putExtra(Constant.ARTIST_NAME_KEY, song.getArtistName());
		context.startActivity(in);
	}

	/**
	 * Shares the song's file as an audio stream through a chooser. Any exception is caught and
	 * printed, so a failed share does not reach the menu listener.
	 */
	private void share(Song song) {
		try {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("audio/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(song.getPath())));
			context.startActivity(Intent.createChooser(shareIntent, "Share"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives short access to the DraggableItemConstants flags read in onBindViewHolder.
	 */
	private interface Draggable extends DraggableItemConstants {
	}
}
