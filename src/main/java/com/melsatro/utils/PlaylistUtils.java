/*
 * Static helpers that create, rename and delete MediaStore audio playlists and add or remove their
 * member songs, all through the app's ContentResolver against external storage. The playlist id
 * that addNewPlaylist returns is the id the other methods take. Only addNewPlaylist checks the
 * storage write permission.
 */
package com.melsatro.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.melsatro.R;
import com.melsatro.helper.PermissionHelper;

public class PlaylistUtils {

    /**
     * Without storage write permission, only a warning toast is shown and no playlist is created.
     * Returns the new playlist's id, or -1 when none was created.
     */
    public static long addNewPlaylist(Context context, String playlistName) {
        if (!PermissionHelper.isHasWriteExternalStorage(context)) {
            Toast.makeText(context, context.getString(R.string.permission_allow_storage_warning_message), Toast.LENGTH_SHORT).show();
            return -1;
        }
        Uri playlistsUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.PlaylistsColumns.NAME, playlistName);
        Uri playlistUri = resolver.insert(playlistsUri, values);
        // parseId reads the numeric last path segment of the URI that the provider returns for the
        // new row.
        return playlistUri == null ? -1 : ContentUris.parseId(playlistUri);
    }

    public static void addSongToPlaylist(Context context, long songId, long playlistId) {
        ContentResolver resolver = context.getContentResolver();
        String[] cols = new String[]{"count(*)"};
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cur = resolver.query(uri, cols, null, null, null);
        if (cur != null) {
            cur.moveToFirst();
            // New members go to the end: the count of current member rows plus one, so a playlist
            // with 3 members gives the new song play order 4. If the query returns null, no row is
            // inserted and nothing reports it.
            final int playOrder = 1 + cur.getInt(0);
            cur.close();

            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
            // There is no check for an existing member row, so adding the same song twice stores
            // it twice.
            resolver.insert(uri, values);
        }
    }

    public static void deleteSongFromPlaylist(Context context, long songId, long playlistId) {
        ContentResolver resolver = context.getContentResolver();

        String[] cols = new String[]{"count(*)"};
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cur = resolver.query(uri, cols, null, null, null);
        cur.moveToFirst();
        cur.close();

        // The selection matches on audio id alone, so every row for this song in the playlist is
        // removed, duplicates included.
        resolver.delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + songId, null);
    }

    public static void renamePlaylist(Context context, String name, long playlistId) {
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // An id that matches no playlist updates zero rows without an error.
        context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Playlists._ID + "=" + playlistId, null);
    }

    public static void deletePlaylist(Context context, long playlistId) {
        Uri playlistUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId);
        context.getContentResolver().delete(playlistUri, null, null);
    }
}
