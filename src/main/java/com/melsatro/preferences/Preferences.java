package com.melsatro.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melsatro.Constant;
import com.melsatro.model.Song;
import com.melsatro.utils.MusicPlayerUtils;

import java.util.ArrayList;

/**
 * Playback state shared by the activities, the service, the widget and the sleep timer, all in the
 * "Preference" file: the current list and active song (as Gson JSON), the song index and position,
 * shuffle and repeat modes, the playback state and the sleep timer. Every component reads the same
 * file, so a value stored by an activity is seen at once by the service.
 */
public class Preferences {
    private static final String PREFERENCE_NAME = "Preference";

    private SharedPreferences pref;
    private Gson gson = new Gson();
    private static Preferences instance;

    /**
     * Lazily created single instance; it keeps no Context of its own, so every call must pass one.
     */
    public static Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    private SharedPreferences.Editor edit(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.edit();
    }

    private SharedPreferences load(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref;
    }

    public boolean loadShuffle(Context context) {
        return load(context).getBoolean("Shuffle", false);
    }

    public void storeShuffle(Context context, boolean shuffle) {
        edit(context).putBoolean("Shuffle", shuffle).apply();
    }

    /**
     * 0 = no repeat, 1 = repeat all, 2 = repeat this song (see Constant).
     */
    public int loadRepeat(Context context) {
        return load(context).getInt("Repeat", Constant.NO_REPEAT);
    }

    public void storeRepeat(Context context, int repeat) {
        edit(context).putInt("Repeat", repeat).apply();
    }

    /**
     * The last active song, or null when none was stored or null was stored.
     */
    public Song loadSongObject(Context context) {
        return gson.fromJson(load(context).getString("SongObject", null), Song.class);
    }

    public void storeSongObject(Context context, Song song) {
        edit(context).putString("SongObject", gson.toJson(song)).apply();
    }

    public int loadSongIndex(Context context) {
        return load(context).getInt("SongIndex", 0);
    }

    public void storeSongIndex(Context context, int index) {
        edit(context).putInt("SongIndex", index).apply();
    }

    /**
     * Playback position of the active song in milliseconds.
     */
    public int loadSongPosition(Context context) {
        return load(context).getInt("SongPosition", 0);
    }

    public void storeSongPosition(Context context, int position) {
        edit(context).putInt("SongPosition", position).apply();
    }

    /**
     * The list is kept as JSON, stableId included, so a shuffled list can later be put back in its
     * original order.
     */
    public void storeCurrentList(Context context, ArrayList<Song> songList) {
        edit(context).putString("CurrentList", gson.toJson(songList)).apply();
    }

    /**
     * The stored list, or null when none was stored.
     */
    public ArrayList<Song> loadCurrentSongList(Context context) {
        return gson.fromJson(load(context).getString("CurrentList", null),
                new TypeToken<ArrayList<Song>>() {}.getType());
    }

    /**
     * Song ids of the stored list, in order, read from the same stored list (empty when none).
     */
    public long[] loadCurrentSongIdArray(Context context) {
        return MusicPlayerUtils.getAllSongId(loadCurrentSongList(context));
    }

    /**
     * Signature value for cached album art: art loaded with another value is loaded again. Nothing
     * stores it yet, so it stays 0.
     */
    public long loadTimeModified(Context context) {
        return load(context).getLong("TimeModified", 0L);
    }

    /**
     * A PlaybackStateCompat.STATE_* value; 0 (STATE_NONE) before the first store.
     */
    public int loadState(Context context) {
        return load(context).getInt("State", PlaybackStateCompat.STATE_NONE);
    }

    public void storeState(Context context, int state) {
        edit(context).putInt("State", state).apply();
    }

    /**
     * The sleep time chosen last, in minutes: 10, 20, 30, 60, 90 or 120, -1 for a custom time,
     * 0 for none.
     */
    public int loadDefaultSleepTimer(Context context) {
        return load(context).getInt("DefaultSleepTimer", 0);
    }

    public void storeDefaultSleepTimer(Context context, int minutes) {
        edit(context).putInt("DefaultSleepTimer", minutes).apply();
    }

    /**
     * Time (epoch milliseconds) at which playback stops; 0 when no timer is set.
     */
    public long loadSleepTimer(Context context) {
        return load(context).getLong("SleepTimer", 0L);
    }

    public void storeSleepTimer(Context context, long time) {
        edit(context).putLong("SleepTimer", time).apply();
    }
}
