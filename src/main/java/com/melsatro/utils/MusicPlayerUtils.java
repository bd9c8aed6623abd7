package com.melsatro.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.melsatro.model.Song;

import java.util.ArrayList;
import java.util.Locale;

public class MusicPlayerUtils {
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * Album-art content Uri of an album, as the media store serves it. Never null.
     */
    public static Uri getAlbumArtUriFromAlbumId(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
    }

    /**
     * Album-art Uri of the album the song belongs to, looked up in the media store. An unknown
     * song gives the Uri of album 0, which has no art.
     */
    public static Uri getAlbumArtUriFromSongId(Context context, long songId) {
        long albumId = 0;
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ALBUM_ID},
                MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(songId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                albumId = cursor.getLong(0);
            }
            cursor.close();
        }
        return getAlbumArtUriFromAlbumId(albumId);
    }

    /**
     * Songs whose title or artist contains the query, ignoring case, in list order. An empty query
     * keeps every song. The given list is not changed.
     */
    public static ArrayList<Song> filterSongList(ArrayList<Song> songList, String query) {
        ArrayList<Song> filteredList = new ArrayList<>();
        String lowerQuery = query == null ? "" : query.toLowerCase(Locale.getDefault());
        for (Song song : songList) {
            if (contains(song.getTitle(), lowerQuery) || contains(song.getArtistName(), lowerQuery)) {
                filteredList.add(song);
            }
        }
        return filteredList;
    }

    private static boolean contains(String text, String lowerQuery) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(lowerQuery);
    }

    /**
     * Song ids of the list, in order; empty for a null list.
     */
    public static long[] getAllSongId(ArrayList<Song> songList) {
        if (songList == null) {
            return new long[0];
        }
        long[] songIds = new long[songList.size()];
        for (int i = 0; i < songList.size(); i++) {
            songIds[i] = songList.get(i).getSongId();
        }
        return songIds;
    }
}
