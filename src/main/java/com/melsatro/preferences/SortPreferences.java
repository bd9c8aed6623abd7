/*
 * Keeps one sort field and one sort direction per list as ints in a private shared-preferences
 * file. Each public getter and setter pair names its own key, "<List>Sort" or "<List>SortType",
 * and passes it to getInt or setInt. Those two helpers reopen the file from the Context given on
 * every call, so the single instance holds nothing between calls that matters. Reads fall back to
 * 0 for the field and 1 for the direction. Writes go through apply, so a read made right after a
 * write already sees the new value in memory.
 */
package com.melsatro.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sort choice of each list, in the "SortPreference" file. "Sort" is the field index chosen in the
 * sort dialog (songs: 0 title, 1 artist, 2 duration; albums: 0 name, 1 artist, 2 number of songs;
 * artists: 0 name, 1 number of tracks), default 0. "SortType" is 1 for ascending and 2 for
 * descending, default 1.
 */
public class SortPreferences {
    /**
     * The activities that read and write sort choices must use this same file name, or each of
     * them would see only defaults.
     */
    private static final String PREFERENCE_NAME = "SortPreference";

    /**
     * Overwritten by every getInt and setInt call and never read outside them, so it only ever
     * holds the file opened last.
     */
    private SharedPreferences pref;
    private static SortPreferences instance;

    /**
     * Lazily created single instance; it keeps no Context of its own, so every call must pass one.
     */
    public static SortPreferences getInstance() {
        if (instance == null) {
            instance = new SortPreferences();
        }
        return instance;
    }

    /**
     * Returns defValue when the key has never been stored, e.g. 1 for a fresh "AlbumSortType",
     * which means ascending.
     */
    private int getInt(Context context, String key, int defValue) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt(key, defValue);
    }

    /**
     * apply updates the in-memory map at once and writes to disk in the background, so a following
     * getInt returns value even before the disk write ends.
     */
    private void setInt(Context context, String key, int value) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Default 0 is the first field of the songs dialog, so an untouched songs list is ordered by
     * title.
     */
    public int getSongSort(Context context) {
        return getInt(context, "SongSort", 0);
    }

    public void setSongSort(Context context, int value) {
        setInt(context, "SongSort", value);
    }

    /**
     * Default 1 is ascending, so a fresh install sorts every list ascending until a setter stores
     * 2.
     */
    public int getSongSortType(Context context) {
        return getInt(context, "SongSortType", 1);
    }

    /**
     * The value is stored as given, with no check, so the getter returns whatever int was stored
     * last, even one outside 1 and 2.
     */
    public void setSongSortType(Context context, int value) {
        setInt(context, "SongSortType", value);
    }

    public int getAlbumSort(Context context) {
        return getInt(context, "AlbumSort", 0);
    }

    public void setAlbumSort(Context context, int value) {
        setInt(context, "AlbumSort", value);
    }

    public int getAlbumSortType(Context context) {
        return getInt(context, "AlbumSortType", 1);
    }

    public void setAlbumSortType(Context context, int value) {
        setInt(context, "AlbumSortType", value);
    }

    public int getArtistSort(Context context) {
        return getInt(context, "ArtistSort", 0);
    }

    public void setArtistSort(Context context, int value) {
        setInt(context, "ArtistSort", value);
    }

    public int getArtistSortType(Context context) {
        return getInt(context, "ArtistSortType", 1);
    }

    public void setArtistSortType(Context context, int value) {
        setInt(context, "ArtistSortType", value);
    }

    /**
     * The lists of songs inside an album, artist, genre or folder each have their own key pair, so
     * choosing a sort in one of them does not change the main songs list.
     */
    public int getSongInAlbumSort(Context context) {
        return getInt(context, "SongInAlbumSort", 0);
    }

    public void setSongInAlbumSort(Context context, int value) {
        setInt(context, "SongInAlbumSort", value);
    }

    public int getSongInAlbumSortType(Context context) {
        return getInt(context, "SongInAlbumSortType", 1);
    }

    public void setSongInAlbumSortType(Context context, int value) {
        setInt(context, "SongInAlbumSortType", value);
    }

    public int getSongInArtistSort(Context context) {
        return getInt(context, "SongInArtistSort", 0);
    }

    public void setSongInArtistSort(Context context, int value) {
        setInt(context, "SongInArtistSort", value);
    }

    public int getSongInArtistSortType(Context context) {
        return getInt(context, "SongInArtistSortType", 1);
    }

    public void setSongInArtistSortType(Context context, int value) {
        setInt(context, "SongInArtistSortType", value);
    }

    public int getSongInGenresSort(Context context) {
        return getInt(context, "SongInGenresSort", 0);
    }

    public void setSongInGenresSort(Context context, int value) {
        setInt(context, "SongInGenresSort", value);
    }

    public int getSongInGenresSortType(Context context) {
        return getInt(context, "SongInGenresSortType", 1);
    }

    public void setSongInGenresSortType(Context context, int value) {
        setInt(context, "SongInGenresSortType", value);
    }

    public int getSongInFolderSort(Context context) {
        return getInt(context, "SongInFolderSort", 0);
    }

    public void setSongInFolderSort(Context context, int value) {
        setInt(context, "SongInFolderSort", value);
    }

    public int getSongInFolderSortType(Context context) {
        return getInt(context, "SongInFolderSortType", 1);
    }

    public void setSongInFolderSortType(Context context, int value) {
        setInt(context, "SongInFolderSortType", value);
    }
}
