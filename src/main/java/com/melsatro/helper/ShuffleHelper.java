package com.melsatro.helper;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;

import com.melsatro.Constant;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;

import java.util.ArrayList;
import java.util.Collections;

/**
 * "Shuffle all" button of the detail screens: plays the given songs in a random order with
 * shuffle mode on.
 */
public class ShuffleHelper {

    /**
     * Each song gets its position as stable id first, so turning shuffle off can restore the
     * list's order. A shuffled copy is stored as the current list and the service is told to play
     * its first song with shuffle on. A null or empty list (not loaded yet) does nothing; with no
     * media controller, the list is stored but nothing is sent.
     */
    public static void shuffleOnClick(Activity activity, ArrayList<Song> songList) {
        if (songList == null || songList.size() == 0) {
            return;
        }
        for (int i = 0; i < songList.size(); i++) {
            songList.get(i).setStableId(i);
        }
        ArrayList<Song> shuffledList = new ArrayList<>(songList);
        Collections.shuffle(shuffledList);
        Preferences.getInstance().storeCurrentList(activity, shuffledList);

        Bundle bundle = new Bundle();
        bundle.putBoolean(Constant.LIST_CHANGE_KEY, true);
        bundle.putBoolean(Constant.SHUFFLE_KEY, true);
        bundle.putInt(Constant.SONG_INDEX_KEY, 0);
        if (MediaControllerCompat.getMediaController(activity) != null) {
            MediaControllerCompat.getMediaController(activity).sendCommand(Constant.COMMAND_SONG_SELECTED, bundle, null);
        }
    }
}
