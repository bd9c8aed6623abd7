/*
 * Builds and shows MaterialDialog instances for song, playlist, artist and album actions, each in
 * one static call that reads its text from string resources and shows the dialog at once. The
 * class keeps no state. Every outcome goes back to the caller through the callback it passes in,
 * so the caller owns what a delete, rename or sort actually does. Besides a playlist picker, three
 * shapes repeat: confirm dialogs where only the positive button is wired, single-line text input
 * dialogs, and sort dialogs whose two buttons stand for ascending and descending order.
 */
package com.melsatro.dialog;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.R;
import com.melsatro.model.Album;
import com.melsatro.model.Artist;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;

import java.util.ArrayList;

/**
 * Support for generating different dialogs used on app
 */
public class DialogManager {

    /**
     * Asks the user to confirm deleting one song, named by its title in the message. The listener
     * runs only for the delete button; cancel has no callback here, so nothing is deleted by this
     * method itself.
     */
    public static void showDeleteSongDialog(Context context,
                                            Song song,
                                            MaterialDialog.SingleButtonCallback listener) {
        String title = context.getString(R.string.dg_delete_song_title);
        String content = context.getString(R.string.dg_delete_song_subtitle, song.getTitle());
        String positiveButton = context.getString(R.string.delete);
        String negativeButton = context.getString(R.string.cancel);

        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText(positiveButton)
                .negativeText(negativeButton)
                .onPositive(listener)
                .show();
    }

    /**
     * Lists playlist names in the same order as playlists, so the position given to the listener
     * indexes straight into that list. An empty list shows a dialog with no items.
     */
    public static void showAddSongToPlaylistDialog(Context context,
                                                   ArrayList<Playlist> playlists,
                                                   MaterialDialog.ListCallback listener) {
        String title = context.getString(R.string.dg_choose_playlist_title);

        CharSequence[] items = new CharSequence[playlists.size()];
        for (int i = 0; i < playlists.size(); i++)
            items[i] = playlists.get(i).getPlaylistName();

        new MaterialDialog.Builder(context)
                .title(title)
                .items(items)
                .itemsCallback(listener)
                .show();
    }

    /**
     * Same confirmation shape as the song delete, with the playlist's name inserted into the
     * message. The actual delete is left to the listener on the positive button.
     */
    public static void showDeletePlaylistDialog(Context context,
                                                Playlist playlist,
                                                MaterialDialog.SingleButtonCallback listener) {
        String title = context.getString(R.string.dg_delete_playlist_title);
        String content = context.getString(R.string.dg_delete_playlist_subtitle, playlist.getPlaylistName());
        String positiveButton = context.getString(R.string.delete);
        String negativeButton = context.getString(R.string.cancel);

        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText(positiveButton)
                .negativeText(negativeButton)
                .onPositive(listener)
                .show();
    }

    /**
     * Asks for a new playlist name as plain text. The field starts empty and shows the placeholder
     * as a hint, and the typed text is handed to the listener as an InputCallback.
     */
    public static void showAddNewPlaylistDialog(Context context, MaterialDialog.InputCallback listener) {

        String title = context.getString(R.string.dg_add_new_playlist_title);
        String positiveButton = context.getString(R.string.save);
        String negativeButton = context.getString(R.string.cancel);
        String placeholder = context.getString(R.string.dg_add_new_playlist_placeholder);

        new MaterialDialog.Builder(context)
                .title(title)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(positiveButton)
                .negativeText(negativeButton)
                .input(placeholder, "", listener)
                .show();
    }

    public static void showRenamePlaylistDialog(Context context,
                                                Playlist playlist,
                                                MaterialDialog.InputCallback listener) {
        // The title already names the playlist being renamed, so the field starts empty with only
        // a placeholder hint rather than being prefilled with the old name.
        String title = context.getString(R.string.dg_rename_playlist_title, playlist.getPlaylistName());
        String positiveButton = context.getString(R.string.save);
        String negativeButton = context.getString(R.string.cancel);
        String placeholder = context.getString(R.string.dg_rename_playlist_placeholder);

        new MaterialDialog.Builder(context)
                .title(title)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(positiveButton)
                .negativeText(negativeButton)
                .input(placeholder, "", listener)
                .show();
    }

    /**
     * Unlike the playlist inputs, the tag editors start with the current name filled in and no
     * hint, so the user edits the existing value. The person-name input variation only shapes the
     * keyboard, not what text is accepted.
     */
    public static void showArtistTagEditorDialog(Context context,
                                                 Artist artist,
                                                 MaterialDialog.InputCallback listener) {
        String title = context.getString(R.string.dg_edit_artist_tag_title);
        String positiveButton = context.getString(R.string.ok);
        String negativeButton = context.getString(R.string.cancel);
        String prefill = artist.getArtistName();

        new MaterialDialog.Builder(context)
                .title(title)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                .positiveText(positiveButton)
                .negativeText(negativeButton)
                .input("", prefill, listener)
                .show();
    }

    /**
     * Album counterpart of the artist tag editor, prefilled with the album's current name and
     * using the same person-name input type.
     */
    public static void showAlbumTagEditorDialog(Context context,
                                                Album album,
                                                MaterialDialog.InputCallback listener) {
        String title = context.getString(R.string.dg_edit_album_tag_title);
        String positiveButton = context.getString(R.string.ok);
        String negativeButton = context.getString(R.string.cancel);
        String prefill = album.getAlbumName();

        new MaterialDialog.Builder(context)
                .title(title)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                .positiveText(positiveButton)
                .negativeText(negativeButton)
                .input("", prefill, listener)
                .show();
    }

    /**
     * Shows the song sort options from a string array as radio choices, with none selected at
     * first (index -1). The two buttons carry the direction, ascending on the positive side and
     * descending on the negative side, each wired to its own listener.
     */
    public static void showSortSongDialog(Context context,
                                          MaterialDialog.SingleButtonCallback listenerAscending,
                                          MaterialDialog.SingleButtonCallback listenerDescending) {
        new MaterialDialog.Builder(context)
                .title(R.string.dg_sort_title)
                .items(R.array.dg_sort_song_choice)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    // Returning true lets the tapped radio button become the selection. The chosen
                    // option is not passed on from here; the button listeners receive only the
                    // dialog and the pressed action.
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Accept the newly selected radio button
                        return true;
                    }
                })
                .positiveText(R.string.dg_sort_by_ascending)
                .onPositive(listenerAscending)
                .negativeText(R.string.dg_sort_by_descending)
                .onNegative(listenerDescending)
                .show();
    }

    /**
     * Works exactly like the song sort dialog, differing only in the album choice array it lists.
     */
    public static void showSortAlbumDialog(Context context,
                                           MaterialDialog.SingleButtonCallback listenerAscending,
                                           MaterialDialog.SingleButtonCallback listenerDescending) {
        new MaterialDialog.Builder(context)
                .title(R.string.dg_sort_title)
                .items(R.array.dg_sort_album_choice)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Accept the newly selected radio button
                        return true;
                    }
                })
                .positiveText(R.string.dg_sort_by_ascending)
                .onPositive(listenerAscending)
                .negativeText(R.string.dg_sort_by_descending)
                .onNegative(listenerDescending)
                .show();
    }

    /**
     * Works exactly like the song sort dialog, differing only in the artist choice array it lists.
     */
    public static void showSortArtistDialog(Context context,
                                            MaterialDialog.SingleButtonCallback listenerAscending,
                                            MaterialDialog.SingleButtonCallback listenerDescending) {
        new MaterialDialog.Builder(context)
                .title(R.string.dg_sort_title)
                .items(R.array.dg_sort_artist_choice)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Accept the newly selected radio button
                        return true;
                    }
                })
                .positiveText(R.string.dg_sort_by_ascending)
                .onPositive(listenerAscending)
                .negativeText(R.string.dg_sort_by_descending)
                .onNegative(listenerDescending)
                .show();
    }

    /**
     * Confirms deleting a whole named list of songs, with listName inserted into the message as
     * given. As with the other confirmations, only the delete button reaches the listener.
     */
    public static void showDeleteSongListDialog(Context context, String listName, MaterialDialog.SingleButtonCallback listener) {
        String title = context.getString(R.string.dg_delete_song_list_title);
        String content = context.getString(R.string.dg_delete_song_list_subtitle, listName);
        String positiveButton = context.getString(R.string.delete);
        String negativeButton = context.getString(R.string.cancel);

        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText(positiveButton)
                .negativeText(negativeButton)
                .onPositive(listener)
                .show();
    }
}
