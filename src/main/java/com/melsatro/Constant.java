/*
 * Holds the string keys, command names, numeric codes and intent action names that the app's
 * classes share, so a sender and a receiver of a bundle, intent or broadcast use the same value.
 * The short groups are plain codes: list types run 0 to 5, repeat modes run 0 to 2, and the
 * recently added playlist has its own ID.
 */
package com.melsatro;

/**
 * Contain constants to use in Application
 */

public class Constant {
    /**
     * Keys under which song, session, shuffle and list values are stored or passed; each string is
     * distinct, so two keys never overwrite one another in the same bundle.
     */
    public static final String SONG_ID_KEY = "song_id_key";
    public static final String AUDIO_SESSION_ID_KEY = "audio_session_id_key";
    public static final String SHUFFLE_KEY = "shuffle_key";
    public static final String SONG_LIST_KEY = "song_list_key";
    public static final String SONG_INDEX_KEY = "song_index_key";
    public static final String SONG_PATH_KEY = "song_path_key";
    public static final String SONG_OBJECT_KEY = "song_object_key";
    public static final String LIST_CHANGE_KEY = "list_change_key";
    public static final String LIST_TYPE_KEY = "list_type_key";
    /**
     * Command names for song, queue, equalizer and shuffle requests; the move command pairs with
     * the from and to position keys below.
     */
    public static final String COMMAND_PLAY_NEXT = "command_play_next";
    public static final String COMMAND_MOVE_SONG = "command_move_song";
    public static final String COMMAND_START_EQUALIZER = "command_start_equalizer";
    public static final String COMMAND_SONG_SELECTED = "command_song_selected";
    public static final String COMMAND_ADD_TO_QUEUE = "command_add_to_queue";
    public static final String COMMAND_ADD_LIST_TO_QUEUE = "command_add_list_to_queue";
    public static final String COMMAND_ADD_LIST_TO_PLAY_NEXT = "command_add_list_to_play_next";
    public static final String COMMAND_REMOVE_FROM_QUEUE = "command_remove_from_queue";
    public static final String COMMAND_DELETE_SONG_LIST = "command_delete_song_list";
    public static final String COMMAND_DELETE_SONG = "command_delete_song";
    public static final String COMMAND_SHUFFLE_OFF = "command_shuffle_off";
    public static final String COMMAND_SHUFFLE_ON = "command_shuffle_on";
    public static final String MOVE_FROM_POSITION_KEY = "move_from_position_key";
    public static final String MOVE_TO_POSITION_KEY = "move_to_position_key";

    /**
     * The album detail screen reads its album ID as a long and its album name as a string from
     * intent extras under the two album keys.
     */
    public static final String ALBUM_ID_KEY = "album_id_key";
    public static final String ALBUM_NAME_KEY = "album_name_key";
    public static final String ARTIST_ID_KEY = "artist_id_key";
    public static final String ARTIST_NAME_KEY = "artist_name_key";
    public static final String GENRES_ID_KEY = "genres_id_key";
    public static final String GENRES_NAME_KEY = "genres_name_key";
    public static final String ROOT_FOLDER_NAME_KEY = "root_folder_name_key";
    public static final String ROOT_FOLDER_PATH_KEY = "root_folder_path_key";
    public static final String FULL_FOLDER_PATH_KEY = "full_folder_path_key";
    public static final String PLAYLIST_NAME_KEY = "playlist_name_key";
    public static final String PLAYLIST_ID_KEY = "playlist_id_key";

    /**
     * Playlist ID for the recently added list; it is negative, unlike every other short code in
     * this class.
     */
    public static final short RECENTLY_ADDED_PLAYLIST_ID = -1;

    //Define shared preferences list type
    public static final short TRACK_ID = 0;
    public static final short ALBUM_ID = 1;
    public static final short ARTIST_ID = 2;
    public static final short GENRE_ID = 3;
    public static final short PLAYLIST_ID = 4;
    public static final short FOLDER_ID = 5;

    //Define type of repeat
    public static final short NO_REPEAT = 0;
    public static final short REPEAT_ALL_SONG = 1;
    public static final short REPEAT_THIS_SONG = 2;

    public static final String ACTION_PLAY_PAUSE = "com.everplayer.ACTION_PLAY_PAUSE";
    public static final String ACTION_STOP = "com.everplayer.ACTION_STOP";
    public static final String ACTION_UPDATE_WIDGET_STATE = "com.everplayer.update.state";
    public static final String ACTION_UPDATE_WIDGET_METADATA = "com.everplayer.update.metadata";
    public static final String ACTION_PREVIOUS = "com.everplayer.ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "com.everplayer.ACTION_NEXT";

    /**
     * BaseActivity sends this broadcast with FOREGROUND_BACKGROUND_RESULT_KEY set to false when
     * the first started activity appears and to true when the last one stops, so true means the
     * app went to the background.
     */
    public static final String BROADCAST_FOREGROUND_BACKGROUND = "com.everplayer.broadcast_foreground_background";
    public static final String FOREGROUND_BACKGROUND_RESULT_KEY = "foreground_background_result_key";
}
