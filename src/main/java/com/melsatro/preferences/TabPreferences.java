/*
 * Persists, for each library tab (track, album, artist, genre, playlist, folder), whether the tab
 * is shown and its position, in a private SharedPreferences file named by PREFERENCE_NAME. Callers
 * reach it through one lazily created instance and pass a Context on every call, because the
 * instance keeps no context of its own. Each getter reads one key with a fixed default, and each
 * setter writes that key with apply. Nothing ties the position values together, so keeping them
 * distinct and in range is up to callers.
 */
package com.melsatro.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class TabPreferences {
    private static final String PREFERENCE_NAME = "TabPreference";

    /**
     * Reassigned from the passed context at the start of every method, so it only holds the last
     * fetched preferences and no method depends on an earlier call having set it.
     */
    private SharedPreferences pref;
    private static TabPreferences instance;

    /**
     * Created on the first call and reused afterwards; flags and positions are read from storage
     * on each call, not cached in the instance.
     */
    public static TabPreferences getInstance() {
        if (instance == null) {
            instance = new TabPreferences();
        }
        return instance;
    }

    public boolean isTrackOpen(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so the track tab is shown until a caller stores false.
        return pref.getBoolean("TrackOpen", true);
    }

    public void setTrackOpen(Context context, boolean trackOpen) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("TrackOpen", trackOpen);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following read through any getter here already sees the new value.
        editor.apply();
    }

    public boolean isAlbumOpen(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("AlbumOpen", true);
    }

    public void setAlbumOpen(Context context, boolean albumOpen) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("AlbumOpen", albumOpen);
        editor.apply();
    }

    public boolean isArtistOpen(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("ArtistOpen", true);
    }

    public void setArtistOpen(Context context, boolean artistOpen) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("ArtistOpen", artistOpen);
        editor.apply();
    }

    public boolean isGenreOpen(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Unlike the other five flags, genre defaults to false, so on a fresh install the genre
        // tab is hidden while the rest are shown.
        return pref.getBoolean("GenreOpen", false);
    }

    public void setGenreOpen(Context context, boolean genreOpen) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("GenreOpen", genreOpen);
        editor.apply();
    }

    public boolean isPlaylistOpen(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("PlaylistOpen", true);
    }

    public void setPlaylistOpen(Context context, boolean playlistOpen) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("PlaylistOpen", playlistOpen);
        editor.apply();
    }

    public boolean isFolderOpen(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("FolderOpen", true);
    }

    public void setFolderOpen(Context context, boolean folderOpen) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("FolderOpen", folderOpen);
        editor.apply();
    }

    public int loadTrackIndex(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Position defaults run 0 to 5 in the order track, album, artist, genre, playlist, folder,
        // which gives the initial tab order before anything is stored.
        return pref.getInt("TrackIndex", 0);
    }

    /**
     * Stores the index as given, with no range or duplicate check; writing 2 here while the artist
     * index is still 2 leaves two tabs claiming position 2.
     */
    public void setTrackIndex(Context context, int index) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("TrackIndex", index);
        editor.apply();
    }

    public int loadAlbumIndex(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("AlbumIndex", 1);
    }

    public void setAlbumIndex(Context context, int index) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("AlbumIndex", index);
        editor.apply();
    }

    public int loadArtistIndex(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("ArtistIndex", 2);
    }

    public void setArtistIndex(Context context, int index) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("ArtistIndex", index);
        editor.apply();
    }

    public int loadGenreIndex(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Genre keeps its default slot 3 even though its visibility flag defaults to off.
        return pref.getInt("GenreIndex", 3);
    }

    public void setGenreIndex(Context context, int index) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("GenreIndex", index);
        editor.apply();
    }

    public int loadPlaylistIndex(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("PlaylistIndex", 4);
    }

    public void setPlaylistIndex(Context context, int index) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("PlaylistIndex", index);
        editor.apply();
    }

    public int loadFolderIndex(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("FolderIndex", 5);
    }

    public void setFolderIndex(Context context, int index) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("FolderIndex", index);
        editor.apply();
    }
}
