package com.melsatro.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.EqualizerActivity;
import com.melsatro.adapter.AlbumAdapter;
import com.melsatro.adapter.ArtistAdapter;
import com.melsatro.adapter.FolderAdapter;
import com.melsatro.adapter.GenresAdapter;
import com.melsatro.adapter.PlaylistAdapter;
import com.melsatro.helper.ListHelper;
import com.melsatro.helper.NotificationHelper;
import com.melsatro.model.Song;
import com.melsatro.preferences.EqualizerPreferences;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.StringUtils;
import com.melsatro.widget.StandardWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MusicService extends MediaBrowserServiceCompat
        implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private String TAG = "MusicService";
    private MediaPlayer mediaPlayer;
    private MediaSessionCompat mediaSessionCompat;
    private MediaMetadataCompat.Builder metadataBuilder;
    private PlaybackStateCompat.Builder playbackStateBuilder;
    private Equalizer mEqualizer;
    private BassBoost mBassBoost;
    private Virtualizer mVirtualizer;
    private boolean isAppInBackground = false;//updated by foregroundBackgroundReceiver and passed to NotificationHelper to change notification style

    //Callback for transport controls and custom commands of the MediaSession
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            playSong();
        }

        @Override
        public void onPause() {
            super.onPause();
            pauseSong();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            skipToNextSong();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            skipToPreviousSong();
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            seekTo(pos);
        }

        @Override
        public void onStop() {
            super.onStop();
            stopSong();
        }

        @Override
        public void onCommand(String command, Bundle args, ResultReceiver cb) {
            super.onCommand(command, args, cb);
            //handle command sent from activity
            if (command.equalsIgnoreCase(Constant.COMMAND_SONG_SELECTED)) {
                songSelectedCommand(args);
            } else if (command.equalsIgnoreCase(Constant.COMMAND_DELETE_SONG)) {
                deleteSongCommand(args);
            } else if (command.equalsIgnoreCase(Constant.COMMAND_DELETE_SONG_LIST)) {
                deleteSongListCommand(args);
            } else if (command.equalsIgnoreCase(Constant.COMMAND_SHUFFLE_ON)) {
                shuffleOnCommand();
            } else if (command.equalsIgnoreCase(Constant.COMMAND_SHUFFLE_OFF)) {
                shuffleOffCommand();
            } else if (command.equalsIgnoreCase(Constant.COMMAND_MOVE_SONG)) {
                moveSongCommand(args);
            } else if (command.equalsIgnoreCase(Constant.COMMAND_ADD_TO_QUEUE)) {
                addToQueueCommand(args);
            } else if (command.equalsIgnoreCase(Constant.COMMAND_PLAY_NEXT)) {
                playNextCommand(args);
            } else if (command.equalsIgnoreCase(Constant.COMMAND_ADD_LIST_TO_QUEUE)) {
                addListToQueueCommand(args);
            } else if (command.equalsIgnoreCase(Constant.COMMAND_ADD_LIST_TO_PLAY_NEXT)) {
                addListToPlayNextCommand(args);
            } else if (command.equalsIgnoreCase(Constant.COMMAND_REMOVE_FROM_QUEUE)) {
                removeFromQueueCommand(args);
            } else if (command.equalsIgnoreCase(Constant.COMMAND_START_EQUALIZER)) {
                Intent equalizerIntent = new Intent(MusicService.this, EqualizerActivity.class);
                // The equalizer screen gets this player's audio session id, so its effects apply
                // to the same output.
                equalizerIntent.putExtra(Constant.AUDIO_SESSION_ID_KEY, mediaPlayer.getAudioSessionId());
                equalizerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(equalizerIntent);
            }
        }
    };

    /*handle situation when user unplug headphone
     * Broadcast to get notify when media becoming noisy
     * In this case, music is playing through headphone, unplug headphone
     * all audio will transfer to speaker => noisy => Pause music */
    private BroadcastReceiver headPhoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive in headPhoneReceiver called");
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                Log.d(TAG, "Pause music");
                // Pausing goes through the transport controls, so state, notification and widget
                // update the same way as a user pause.
                mediaSessionCompat.getController().getTransportControls().pause();
            }
        }
    };

    /*Broadcast telling whether the app went to background (show notification)
     * or came back to foreground (stop notification)*/
    private BroadcastReceiver foregroundBackgroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive in foregroundBackgroundReceiver called");
            isAppInBackground = intent.getBooleanExtra(Constant.FOREGROUND_BACKGROUND_RESULT_KEY, false);
            // In the background, a notification is kept only while music plays. Otherwise stop
            // ends the session and calls stopSelf.
            if (isAppInBackground) {
                if (mediaPlayer.isPlaying()) {
                    Log.d(TAG, "App is in background and music is playing. Show notification...");
                    NotificationHelper.updateNotification(MusicService.this, mediaSessionCompat, PlaybackStateCompat.STATE_PLAYING, isAppInBackground);
                } else {//music not being played => stop playback
                    Log.d(TAG, "App is in background but music in not playing. Stop media session...");
                    mediaSessionCompat.getController().getTransportControls().stop();
                }
            } else {
                Log.d(TAG, "App is in foreground. Stop notification.....");
                // In the foreground, the notification is removed and the service leaves the
                // foreground state.
                stopForeground(true);
            }
        }
    };

    //handle situation correctly that Media playback stop forever if it was lose audio focus => add delay
    private boolean shouldPlayAfterReceivedFocusAgain = false;
    private Handler mHandlerInAudioFocus = new Handler();

    //use "currentStateToUpdateInOnPrepared" to check condition to start MediaPlayer
    // after MediaPlayer call onPrepared
    private int currentStateToUpdateInOnPrepared = PlaybackStateCompat.STATE_PAUSED;

    //delays preparing a new song in playNewSong
    private Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate service");
        initMediaPlayer();
        initMediaSession();
        initList();
        registerNoisyReceiver();
        registerForegroundBackgroundReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand service");
        //Handle command from notification
        MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
        // MediaButtonReceiver.handleIntent has already routed any ACTION_MEDIA_BUTTON intent to
        // the session callback. Only the notification's own actions are matched below.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(Constant.ACTION_PREVIOUS)) {
                //command comes from the notification, so keep showing the notification
                isAppInBackground = true;
                // Marking the app as backgrounded makes the following notification update keep the
                // background style.
                mediaSessionCompat.getController().getTransportControls().skipToPrevious();
            } else if (action.equalsIgnoreCase(Constant.ACTION_PLAY_PAUSE)) {
                //command comes from the notification, so keep showing the notification
                if (mediaPlayer.isPlaying()) {
                    mediaSessionCompat.getController().getTransportControls().pause();
                } else {
                    isAppInBackground = true;
                    mediaSessionCompat.getController().getTransportControls().play();
                }
            } else if (action.equalsIgnoreCase(Constant.ACTION_NEXT)) {
                //command comes from the notification, so keep showing the notification
                isAppInBackground = true;
                mediaSessionCompat.getController().getTransportControls().skipToNext();
            } else if (action.equalsIgnoreCase(Constant.ACTION_STOP)) {
                mediaSessionCompat.getController().getTransportControls().stop();
            }
        }
        //don't retry when service is killed by system
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the app away stops playback and the service through the same path as a stop
        // command.
        mediaSessionCompat.getController().getTransportControls().stop();
    }

    @Override
    public void onDestroy() {
        // The pending playNewSong runnable is removed before the player is released, so it cannot
        // run against a released player.
        Log.d(TAG, "onDestroy service");
        //remove handler
        handler.removeCallbacksAndMessages(null);
        //release mediaPlayer
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        //release mediaSession
        if (mediaSessionCompat != null) {
            mediaSessionCompat.release();
            mediaSessionCompat = null;
        }
        //release audio effects
        if (mEqualizer != null) {
            mEqualizer.release();
            mEqualizer = null;
        }
        if (mVirtualizer != null) {
            mVirtualizer.release();
            mVirtualizer = null;
        }
        if (mBassBoost != null) {
            mBassBoost.release();
            mBassBoost = null;
        }
        // Both receivers are registered in onCreate, and each is unregistered exactly once here.
        unregisterReceiver(headPhoneReceiver);
        unregisterReceiver(foregroundBackgroundReceiver);
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        stopForeground(true);
    }

    private void initMediaPlayer() {
        // A partial wake lock keeps the CPU running while the screen is off. This needs the
        // WAKE_LOCK permission.
        mediaPlayer = new MediaPlayer();
        //Keep the CPU awake while playing
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        //Set Audio stream for media player
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        //register Event Listener for MediaPlayer
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    private void initMediaSession() {
        mediaSessionCompat = new MediaSessionCompat(this, "Create MediaSessionCompat");
        //Tell media session that support MEDIA_SESSION_FLAG_HANDLES_MEDIA_BUTTONS and MEDIA_SESSION_FLAG_HANDLES_TRANSPORT_CONTROLS
        mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        //Set mediaSessionCallback for MediaSession
        mediaSessionCompat.setCallback(mediaSessionCallback);

        //Intent to handle command from headset buttons
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Headset button intents are delivered to this service's onStartCommand, which passes them
        // to the session.
        mediaButtonIntent.setClass(this, MusicService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, mediaButtonIntent, 0);
        mediaSessionCompat.setMediaButtonReceiver(pendingIntent);

        //pass the session token to the service
        //this is the binding logic between MediaControllerCompat and MediaSessionCompat
        setSessionToken(mediaSessionCompat.getSessionToken());
    }

    private void initList() {
        // The last list, index and position are restored at creation. The song is prepared
        // synchronously and sought to its saved position, but it is not started.
        activeSongList = Preferences.getInstance().loadCurrentSongList(this);
        if (isNoSongInList()) {
            Log.d(TAG, "No song found in list");
            return;
        }
        //get song from index
        activeSongIndex = Preferences.getInstance().loadSongIndex(this);
        // A saved index outside the restored list is ignored, leaving no active song.
        if (activeSongIndex >= 0 && activeSongIndex <= activeSongList.size() - 1) {
            activeSong = activeSongList.get(activeSongIndex);
            long songId = activeSong.getSongId();
            //set data source for media player
            Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            try {
                mediaPlayer.setDataSource(getApplicationContext(), songUri);
                //prepare mediaplayer
                mediaPlayer.prepare();
                //start from last position
                mediaPlayer.seekTo(Preferences.getInstance().loadSongPosition(this));
            } catch (IOException e) {
                // A failed load publishes STATE_ERROR, which makes playSong and seekTo refuse
                // until another song loads.
                e.printStackTrace();
                updateState(PlaybackStateCompat.STATE_ERROR);
                updateMetaData();
            }
        }
    }

    private void registerNoisyReceiver() {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(headPhoneReceiver, intentFilter);
    }

    private void registerForegroundBackgroundReceiver() {
        IntentFilter intentFilter = new IntentFilter(Constant.BROADCAST_FOREGROUND_BACKGROUND);
        registerReceiver(foregroundBackgroundReceiver, intentFilter);
    }

    @Nullable
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
                                                           @Nullable Bundle rootHints) {
        // Only this app's own package may browse. Returning null refuses the connection for every
        // other client.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The service has no browsable content, so every parent gets a null child list.
        result.sendResult(null);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange call: " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "AUDIOFOCUS_GAIN");
                //resume mediaPlayer
                if (mediaPlayer != null) {
                    // Playback resumes only if it was paused by a transient loss. Volume is reset
                    // in every case to undo any ducking.
                    if (!mediaPlayer.isPlaying() && shouldPlayAfterReceivedFocusAgain) {
                        shouldPlayAfterReceivedFocusAgain = false;
                        mediaSessionCompat.getController().getTransportControls().play();
                    }
                    //set volume back to 1f
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "AUDIOFOCUS_LOSS");
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // After a permanent focus loss, playback pauses right away and fully stops 30
                    // seconds later. Play, skip, select and stop all clear this pending stop, so
                    // it only fires if the user does nothing.
                    mediaSessionCompat.getController().getTransportControls().pause();
                    //Delay stop to check if music lose focus -> stop music forever
                    //or calling, or music have focus again.
                    mHandlerInAudioFocus.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mediaSessionCompat.getController().getTransportControls().stop();
                        }
                    }, 30000);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT://phone call, video...
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                //pause mediaPlayer
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // Only a transient loss sets the flag, so a permanent loss is never
                    // auto-resumed on regain.
                    mediaSessionCompat.getController().getTransportControls().pause();
                    //resume playback when focus is gained again
                    shouldPlayAfterReceivedFocusAgain = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK://notification from other app
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                //temporarily lower the volume
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // Ducking lowers volume to 30%. AUDIOFOCUS_GAIN restores it to full.
                    mediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onCompletion MediaPlayer call");
        switch (Preferences.getInstance().loadRepeat(this)) {
            case Constant.NO_REPEAT:
                // Repeat mode 0 stops after the last song instead of wrapping. Every other song
                // advances through the transport controls, which reach skipToNextSong.
                if (activeSongIndex == activeSongList.size() - 1) {//last song, stop playback
                    updateState(PlaybackStateCompat.STATE_STOPPED);
                    NotificationHelper.updateNotification(this, mediaSessionCompat, PlaybackStateCompat.STATE_STOPPED, isAppInBackground);
                } else {//not last song
                    currentStateToUpdateInOnPrepared = PlaybackStateCompat.STATE_PLAYING;
                    mediaSessionCompat.getController().getTransportControls().skipToNext();
                }
                break;
            // Repeat mode 1 always skips, and skipToNextSong wraps from the last index back to 0.
            case Constant.REPEAT_ALL_SONG://play next song, wrapping around at the end
                currentStateToUpdateInOnPrepared = PlaybackStateCompat.STATE_PLAYING;
                mediaSessionCompat.getController().getTransportControls().skipToNext();
                break;
            case Constant.REPEAT_THIS_SONG://play current song again
                currentStateToUpdateInOnPrepared = PlaybackStateCompat.STATE_PLAYING;
                //minus active song index so skipping to next lands on the same song
                activeSongIndex--;
                // Repeat-one works by stepping back one so the skip lands on the same song. For
                // example, index 4 becomes 3 and the skip brings it back to 4. Index 0 becomes -1
                // and the skip brings it back to 0.
                mediaSessionCompat.getController().getTransportControls().skipToNext();
                break;
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        Log.e(TAG, "onError MediaPlayer call");
        // The player is left in its error state: reset it and publish the error, as a failed load
        // does.
        mediaPlayer.reset();
        updateState(PlaybackStateCompat.STATE_ERROR);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onPrepared MediaPlayer call");
        //When MediaPlayer ready, update metaData for lock screen view
        updateMetaData();
        //Update audio effects
        initEqualizer();
        // The state stored by the caller decides whether a prepared song starts or waits paused.
        if (currentStateToUpdateInOnPrepared == PlaybackStateCompat.STATE_PLAYING) {
            Log.d(TAG, "Start music after onPrepared call");
            //start song
            mediaPlayer.start();
            updateState(PlaybackStateCompat.STATE_PLAYING);
            //notification also need metaData to show on notification bar
            NotificationHelper.updateNotification(this, mediaSessionCompat, PlaybackStateCompat.STATE_PLAYING, isAppInBackground);
        } else {
            Log.d(TAG, "Music not start after onPrepared call");
            updateState(PlaybackStateCompat.STATE_PAUSED);
            NotificationHelper.updateNotification(this, mediaSessionCompat, PlaybackStateCompat.STATE_PAUSED, isAppInBackground);
        }
    }

    private void playSong() {
        // Focus is requested on every play, and playback is skipped when the request is not
        // granted.
        if (!successfullyRetrievedAudioFocus() || isNoSongInList()) {
            return;
        }
        if (isStateError()) {
            //Notify user error
            Toast.makeText(this, getString(R.string.play_song_error_message), Toast.LENGTH_SHORT).show();
            return;
        }
        //Remove delay handler when user play music again
        mHandlerInAudioFocus.removeCallbacksAndMessages(null);
        //Start service so it keeps running while music plays
        startService(new Intent(this, MusicService.class));
        //active MediaSession
        mediaSessionCompat.setActive(true);
        //Start playing song
        mediaPlayer.start();
        //Update state and show notification
        updateState(PlaybackStateCompat.STATE_PLAYING);
        NotificationHelper.updateNotification(this, mediaSessionCompat, PlaybackStateCompat.STATE_PLAYING, isAppInBackground);
    }

    private void pauseSong() {
        mediaPlayer.pause();
        updateState(PlaybackStateCompat.STATE_PAUSED);
        NotificationHelper.updateNotification(this, mediaSessionCompat, PlaybackStateCompat.STATE_PAUSED, isAppInBackground);
    }

    private void skipToPreviousSong() {
        if (isNoSongInList()) {
            return;
        }
        //Remove delay handler when user skip to previous song
        mHandlerInAudioFocus.removeCallbacksAndMessages(null);
        //Start service again when user skip to previous song
        startService(new Intent(this, MusicService.class));
        //minus index
        activeSongIndex--;
        //if index < 0, change to last index
        if (activeSongIndex < 0) {
            // Going back from index 0 wraps to the last song. With 5 songs, that is index 4.
            activeSongIndex = activeSongList.size() - 1;
        }
        activeSong = activeSongList.get(activeSongIndex);
        currentStateToUpdateInOnPrepared = PlaybackStateCompat.STATE_PLAYING;
        playNewSong();
    }

    private void skipToNextSong() {
        if (isNoSongInList()) {
            return;
        }
        //Remove delay handler when user skip to next song
        mHandlerInAudioFocus.removeCallbacksAndMessages(null);
        //Start service again when user use next command
        startService(new Intent(this, MusicService.class));
        //plus index
        activeSongIndex++;
        //if > list size => set index to first song
        if (activeSongIndex > activeSongList.size() - 1) {
            // Going forward past the end wraps to the first song. With 5 songs, index 4 goes to 5,
            // then to 0.
            activeSongIndex = 0;
        }
        activeSong = activeSongList.get(activeSongIndex);
        currentStateToUpdateInOnPrepared = PlaybackStateCompat.STATE_PLAYING;
        playNewSong();
    }

    /**
     * The position is stored so initList can resume from it when the service is next created.
     */
    private void stopSong() {
        if (mediaPlayer == null || mediaSessionCompat == null) {
            return;
        }
        //Save current position of song before user close
        Preferences.getInstance().storeSongPosition(this, mediaPlayer.getCurrentPosition());
        //Remove delay handler when user stop song
        mHandlerInAudioFocus.removeCallbacksAndMessages(null);
        //update state to stopped and stop service
        updateState(PlaybackStateCompat.STATE_STOPPED);
        // pause() rather than stop() keeps the player prepared, so a later play can resume without
        // preparing again.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        //deactivate MediaSession
        mediaSessionCompat.setActive(false);
        // Other apps may play again; play asks for the focus anew.
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        // stopSelf ends the started state that play, skip and select set with startService.
        stopSelf();
    }

    private void seekTo(long pos) {
        if (isNoSongInList() || isStateError()) {
            return;
        }
        // The position is cast from long milliseconds to int. updateState then republishes it so
        // controllers show the new position.
        mediaPlayer.seekTo((int) pos);
        //update state with current position
        if (mediaPlayer.isPlaying()) {
            updateState(PlaybackStateCompat.STATE_PLAYING);
        } else {
            updateState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    /**
     * When the list is not empty, activeSong should be the element at activeSongIndex. Both the
     * index and the list are persisted through Preferences.
     */
    private ArrayList<Song> activeSongList;
    private Song activeSong;//current active song
    private int activeSongIndex;//index in list of current song

    /**
     * Starts playing the selected song.
     *
     * @param args contain list change flag, shuffle flag and song index
     */
    private void songSelectedCommand(Bundle args) {
        if (!successfullyRetrievedAudioFocus()) {
            return;
        }
        if (mediaSessionCompat == null) {
            return;
        }
        //Remove delay handler when user select song from other list
        mHandlerInAudioFocus.removeCallbacksAndMessages(null);
        //Start service and set active mediaSession
        startService(new Intent(this, MusicService.class));
        mediaSessionCompat.setActive(true);

        // When list_change_key is set, the list is reloaded from preferences. The sender must
        // store it first.
        boolean listChange = args.getBoolean(Constant.LIST_CHANGE_KEY, false);
        boolean shuffle = args.getBoolean(Constant.SHUFFLE_KEY, false);
        int index = args.getInt(Constant.SONG_INDEX_KEY);

        if (listChange) {//change to new song list loaded from preferences
            activeSongList = Preferences.getInstance().loadCurrentSongList(getApplicationContext());
            //store shuffle state
            Preferences.getInstance().storeShuffle(getApplicationContext(), shuffle);
            // The list was just read from preferences, so only the index is written back.
            updateQueue(false);
        }
        //set CurrentStateToUpdateInOnPrepared to PLAYING to start music
        currentStateToUpdateInOnPrepared = PlaybackStateCompat.STATE_PLAYING;
        // The index is not range-checked here. It must be valid for the current list, or get
        // throws.
        activeSongIndex = index;
        activeSong = activeSongList.get(activeSongIndex);

        playNewSong();
    }

    private void deleteSongCommand(Bundle args) {
        if (isNoSongInList()) {
            return;
        }
        // Only the first entry with this id is removed, because of the break below.
        long songId = args.getLong(Constant.SONG_ID_KEY);
        for (int i = 0; i < activeSongList.size(); i++) {//check from current active song list
            Song song = activeSongList.get(i);
            if (songId == song.getSongId()) {//check song
                Log.d(TAG, "remove song from list: " + song.getTitle());
                activeSongList.remove(i);
                if (activeSongIndex == i) {//user delete active(current) song
                    Log.d(TAG, "User delete active song");
                    if (activeSongList.size() != 0) {//have song in list
                        Log.d(TAG, "have song in list");
                        //minus index so skipping to next plays the song now at the deleted position
                        activeSongIndex--;
                        // The deleted song's slot now holds the next song. Stepping back one lets
                        // the skip land on that slot. With 5 songs and active index 2, the list
                        // shrinks to 4, the index becomes 1, and the skip plays index 2. If the
                        // last song is deleted, the skip wraps to 0.
                        mediaSessionCompat.getController().getTransportControls().skipToNext();
                    } else {//no song in list now, maybe user delete all song
                        Log.d(TAG, "No song in list maybe user delete all song");
                        //stop playback
                        activeSong = null;
                        //clear lock screen
                        updateMetaData();
                        mediaSessionCompat.getController().getTransportControls().stop();
                    }
                } else if (i < activeSongIndex) {
                    //a song before the active one was removed, so shift the index back
                    Log.d(TAG, "User delete song that have position lower than current song");
                    // A removal before the active song shifts it down by one, so the index follows
                    // it and the same song stays active.
                    activeSongIndex--;
                    activeSong = activeSongList.get(activeSongIndex);
                }
                updateQueue(true);
                break;
            }
        }
    }

    private void shuffleOnCommand() {
        if (isNoSongInList()) {
            return;
        }
        // Runs on the main thread, where playback commands, skips and completion also change the
        // list, index and active song.
        //assign stable Id for each song in list
        for (int i = 0; i < activeSongList.size(); i++) {
            // Before shuffling, each song records its current position as its stable id,
            // so shuffleOffCommand can sort back to this order.
            activeSongList.get(i).setStableId(i);
        }
        //remove active song
        activeSongList.remove(activeSongIndex);
        //random list
        Collections.shuffle(activeSongList);
        //add active song at first position
        activeSongList.add(0, activeSong);
        // The active song is taken out before shuffling and put back at the front, so the
        // song that is playing stays current at index 0.
        activeSongIndex = 0;
        activeSong = activeSongList.get(activeSongIndex);
        updateQueue(true);
    }

    private void shuffleOffCommand() {
        if (isNoSongInList()) {
            return;
        }
        // Runs on the main thread, like shuffleOnCommand.
        //sort list by song stableID
        Collections.sort(activeSongList, new Comparator<Song>() {
            @Override
            public int compare(Song o1, Song o2) {
                return (int) (o1.getStableId() - o2.getStableId());
            }
        });
        //find active song index in list
        int correctIndex = 0;
        // After sorting, the active song is found by song id. It stays at index 0 if no
        // match is found.
        for (int i = 0; i < activeSongList.size(); i++) {
            if (activeSongList.get(i).getSongId() == activeSong.getSongId()) {//compare
                correctIndex = i;
                break;
            }
        }
        activeSongIndex = correctIndex;
        activeSong = activeSongList.get(activeSongIndex);
        updateQueue(true);
    }

    private void moveSongCommand(Bundle args) {
        int fromPosition = args.getInt(Constant.MOVE_FROM_POSITION_KEY);
        int toPosition = args.getInt(Constant.MOVE_TO_POSITION_KEY);
        //keep the queue in the order shown to the user so next/previous follow it

        //move song
        Song song = activeSongList.remove(fromPosition);
        activeSongList.add(toPosition, song);
        //reload activeSongIndex from preferences and reset activeSong
        activeSongIndex = Preferences.getInstance().loadSongIndex(this);
        // The new active index is read from preferences, so the sender must store it before
        // sending this command. It must also be within the list after the move.
        activeSong = activeSongList.get(activeSongIndex);
        updateQueue(true);
    }

    private void removeFromQueueCommand(Bundle args) {
        int positionToRemove = args.getInt(Constant.SONG_INDEX_KEY);
        //remove song from queue
        activeSongList.remove(positionToRemove);
        //if delete current active/playing song, play next song
        if (positionToRemove == activeSongIndex) {
            if (activeSongList.size() == 0) {
                //no song left in list => stop
                activeSong = null;
                updateState(PlaybackStateCompat.STATE_STOPPED);
                //update lock screen
                updateMetaData();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaSessionCompat.setActive(false);
            } else {
                //reload index from preferences, then start the next song
                activeSongIndex = Preferences.getInstance().loadSongIndex(this);
                mediaSessionCompat.getController().getTransportControls().skipToNext();
            }
        } else if (positionToRemove < activeSongIndex) {
            //a song before the active one was removed, so reload the index
            Log.d(TAG, "User remove song that have position lower than current song");
            // As with moves, the sender must store the shifted index before this command arrives.
            activeSongIndex = Preferences.getInstance().loadSongIndex(this);
            activeSong = activeSongList.get(activeSongIndex);
        }
        updateQueue(true);
    }

    private void addToQueueCommand(Bundle args) {
        // The song arrives as Gson JSON matching the Song class.
        String songToAddJsonString = args.getString(Constant.SONG_OBJECT_KEY, null);
        Gson gson = new Gson();
        Song songToAdd = gson.fromJson(songToAddJsonString,
                new TypeToken<Song>() {
                }.getType());
        // An empty queue makes the added song the active one. It is prepared synchronously but not
        // started, and reset first so any previous data source is cleared.
        if (isNoSongInList()) {
            //we don't have any song in list to add, just add song and index
            if (activeSongList == null) {
                activeSongList = new ArrayList<>();
            }
            activeSongList.add(songToAdd);
            activeSongIndex = 0;
            activeSong = activeSongList.get(activeSongIndex);
            long songId = activeSong.getSongId();
            //set data source for media player
            Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(getApplicationContext(), songUri);
                //prepare mediaplayer
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                updateState(PlaybackStateCompat.STATE_ERROR);
                updateMetaData();
            }
        } else {
            // A non-empty queue just grows, and the active song and index are unchanged.
            activeSongList.add(songToAdd);
        }
        updateQueue(true);
    }

    private void addListToQueueCommand(Bundle args) {
        ArrayList<Song> listToAdd = new ArrayList<>();
        String listClassname = args.getString(Constant.LIST_TYPE_KEY);
        // The list type is matched against adapter simple names. An unknown type leaves the list
        // empty, and the method returns without changes.
        if (listClassname == null || listClassname.equalsIgnoreCase("")) {
            return;
        }
        if (listClassname.equalsIgnoreCase(AlbumAdapter.class.getSimpleName())) {
            long albumId = args.getLong(Constant.ALBUM_ID_KEY);
            listToAdd = ListHelper.getInstance().getSongInAlbum(this, albumId);
        } else if (listClassname.equalsIgnoreCase(ArtistAdapter.class.getSimpleName())) {
            long artistId = args.getLong(Constant.ARTIST_ID_KEY);
            listToAdd = ListHelper.getInstance().getSongInArtist(this, artistId);
        } else if (listClassname.equalsIgnoreCase(GenresAdapter.class.getSimpleName())) {
            long genresId = args.getLong(Constant.GENRES_ID_KEY);
            listToAdd = ListHelper.getInstance().getSongInGenres(this, genresId);
        } else if (listClassname.equalsIgnoreCase(PlaylistAdapter.class.getSimpleName())) {
            long playlistId = args.getLong(Constant.PLAYLIST_ID_KEY);
            listToAdd = ListHelper.getInstance().getSongInPlaylist(this, playlistId);
        } else if (listClassname.equalsIgnoreCase(FolderAdapter.class.getSimpleName())) {
            String folderPath = args.getString(Constant.FULL_FOLDER_PATH_KEY);
            //open list song in folder
            listToAdd = ListHelper.getInstance().getSongFromFolder(this, folderPath);
        }
        // A source that yields no songs changes nothing.
        if (listToAdd == null || listToAdd.size() == 0) {
            return;
        }
        if (isNoSongInList()) {
            //we don't have any song in list to add, just add song and index
            if (activeSongList == null) {
                activeSongList = new ArrayList<>();
            }
            activeSongList.addAll(listToAdd);
            activeSongIndex = 0;
            activeSong = activeSongList.get(activeSongIndex);
            long songId = activeSong.getSongId();
            //set data source for media player
            Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(getApplicationContext(), songUri);
                //prepare mediaplayer
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                updateState(PlaybackStateCompat.STATE_ERROR);
                updateMetaData();
            }
        } else {
            activeSongList.addAll(listToAdd);
        }
        updateQueue(true);
    }

    private void playNextCommand(Bundle args) {
        String songToAddJsonString = args.getString(Constant.SONG_OBJECT_KEY, null);
        Gson gson = new Gson();
        Song songToAdd = gson.fromJson(songToAddJsonString,
                new TypeToken<Song>() {
                }.getType());
        // With songs present, the new song goes right after the active one. With an empty queue,
        // it becomes the active song, as in addToQueueCommand.
        if (isNoSongInList()) {
            //we don't have any song in list to add, just add song and index
            if (activeSongList == null) {
                activeSongList = new ArrayList<>();
            }
            activeSongList.add(songToAdd);
            activeSongIndex = 0;
            activeSong = activeSongList.get(activeSongIndex);
            long songId = activeSong.getSongId();
            //set data source for media player
            Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(getApplicationContext(), songUri);
                //prepare mediaplayer
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                updateState(PlaybackStateCompat.STATE_ERROR);
                updateMetaData();
            }
        } else {
            //add after current index
            activeSongList.add(activeSongIndex + 1, songToAdd);
        }
        updateQueue(true);
    }

    private void addListToPlayNextCommand(Bundle args) {
        ArrayList<Song> listToAdd = new ArrayList<>();
        String listClassname = args.getString(Constant.LIST_TYPE_KEY);
        if (listClassname == null || listClassname.equalsIgnoreCase("")) {
            return;
        }
        if (listClassname.equalsIgnoreCase(AlbumAdapter.class.getSimpleName())) {
            long albumId = args.getLong(Constant.ALBUM_ID_KEY);
            listToAdd = ListHelper.getInstance().getSongInAlbum(this, albumId);
        } else if (listClassname.equalsIgnoreCase(ArtistAdapter.class.getSimpleName())) {
            long artistId = args.getLong(Constant.ARTIST_ID_KEY);
            listToAdd = ListHelper.getInstance().getSongInArtist(this, artistId);
        } else if (listClassname.equalsIgnoreCase(GenresAdapter.class.getSimpleName())) {
            long genresId = args.getLong(Constant.GENRES_ID_KEY);
            listToAdd = ListHelper.getInstance().getSongInGenres(this, genresId);
        } else if (listClassname.equalsIgnoreCase(PlaylistAdapter.class.getSimpleName())) {
            long playlistId = args.getLong(Constant.PLAYLIST_ID_KEY);
            listToAdd = ListHelper.getInstance().getSongInPlaylist(this, playlistId);
        } else if (listClassname.equalsIgnoreCase(FolderAdapter.class.getSimpleName())) {
            String folderPath = args.getString(Constant.FULL_FOLDER_PATH_KEY);
            //open list song in folder
            listToAdd = ListHelper.getInstance().getSongFromFolder(this, folderPath);
        }
        if (listToAdd == null || listToAdd.size() == 0) {
            return;
        }
        if (isNoSongInList()) {
            //we don't have any song in list to add, just add song and index
            if (activeSongList == null) {
                activeSongList = new ArrayList<>();
            }
            activeSongList.addAll(listToAdd);
            activeSongIndex = 0;
            activeSong = activeSongList.get(activeSongIndex);
            long songId = activeSong.getSongId();
            //set data source for media player
            Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(getApplicationContext(), songUri);
                //prepare mediaplayer
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                updateState(PlaybackStateCompat.STATE_ERROR);
                updateMetaData();
            }
        } else {
            // The whole list is inserted right after the active song, keeping its order.
            activeSongList.addAll(activeSongIndex + 1, listToAdd);
        }
        updateQueue(true);
    }

    private void deleteSongListCommand(Bundle args) {
        if (isNoSongInList()) {
            return;
        }
        String songListJsonString = args.getString(Constant.SONG_LIST_KEY, null);
        Gson gson = new Gson();
        ArrayList<Song> songListToRemove = gson.fromJson(songListJsonString,
                new TypeToken<ArrayList<Song>>() {
                }.getType());
        // Empty or unparsable JSON leaves the queue untouched.
        if (songListToRemove == null || songListToRemove.size() == 0) {
            return;
        }
        boolean listChange = false;
        boolean activeSongChange = false;
        // Where the active song stands once the songs before it are gone
        int activeIndexAfterRemoval = activeSongIndex;
        //check songtoremove from current activeList
        for (int i = 0; i < activeSongList.size(); i++) {
            for (int j = 0; j < songListToRemove.size(); j++) {
                if (activeSongList.get(i).getSongId() != songListToRemove.get(j).getSongId()) {
                    continue;
                }
                Log.d(TAG, "remove song from list: " + activeSongList.get(i).getTitle());
                //set list to change and update queue
                listChange = true;
                //check if delete active song
                if (activeSong.getSongId() == activeSongList.get(i).getSongId()) {
                    activeSongChange = true;
                }
                // Removing shifts later items down by one, so the index is decremented after this
                // to recheck the song now at position i. This means repeated entries of the same
                // song id are all removed.
                if (i < activeIndexAfterRemoval) {
                    activeIndexAfterRemoval--;
                }
                activeSongList.remove(i);
                i--;//recheck the element that moved into position i
                break;
            }
        }
        if (!listChange) {
            //after compare not change any thing => return
            return;
        }
        if (isNoSongInList()) {//no song in list now, maybe user delete all song
            Log.d(TAG, "No song in list maybe user delete all song");
            //stop playback
            activeSong = null;
            //clear lock screen
            updateMetaData();
            mediaSessionCompat.getController().getTransportControls().stop();
            updateQueue(true);
            return;
        }
        if (!activeSongChange) {//user don't delete current active/playing song
            // When the active song survives, its new index is found by song id, because earlier
            // removals may have shifted it. The first match wins, and the index defaults to 0 if
            // no match is found.
            int correctIndex = 0;
            for (int i = 0; i < activeSongList.size(); i++) {
                if (activeSongList.get(i).getSongId() == activeSong.getSongId()) {
                    correctIndex = i;
                    break;
                }
            }
            activeSongIndex = correctIndex;
            activeSong = activeSongList.get(activeSongIndex);
            Log.d(TAG, "Index after change: " + activeSongIndex);
        } else {//user delete active song
            //step back before the removed song's place, then skip to next song
            activeSongIndex = activeIndexAfterRemoval - 1;
            // The skip advances to the song that followed the removed one, wrapping to 0 past the
            // end.
            mediaSessionCompat.getController().getTransportControls().skipToNext();
            Log.d(TAG, "User delete active song => index after minus: " + activeSongIndex);
        }
        updateQueue(true);
    }

    /**
     * Publishes the state to the session with the player's current position at speed 1, so
     * controllers can extrapolate progress. While playing, PAUSE is offered; in any other state,
     * PLAY is offered.
     */
    private void updateState(int state) {
        //update state to lock screen
        if (playbackStateBuilder == null) {
            playbackStateBuilder = new PlaybackStateCompat.Builder();
        }
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        } else {
            playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        }
        //Set mediaSessionCompat state
        playbackStateBuilder.setState(state, mediaPlayer.getCurrentPosition(), 1f);
        mediaSessionCompat.setPlaybackState(playbackStateBuilder.build());
        // Every state change also becomes the start condition for the next onPrepared, so a pause
        // leaves the next prepared song paused unless a caller sets STATE_PLAYING again before
        // playNewSong.
        currentStateToUpdateInOnPrepared = state;
        //store state so the widget can read it
        Preferences.getInstance().storeState(this, state);
        //Notify widget to update state icon
        Intent intentUpdate = new Intent(this, StandardWidget.class);
        // The state is stored before this broadcast, so the widget reads the new value.
        intentUpdate.setAction(Constant.ACTION_UPDATE_WIDGET_STATE);
        sendBroadcast(intentUpdate);
    }

    private void updateMetaData() {
        //update metadata to lock screen
        if (metadataBuilder == null) {
            metadataBuilder = new MediaMetadataCompat.Builder();
        }
        // The index is saved only when there is an active song. A null song clears the session
        // metadata.
        if (activeSong != null) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                    MusicPlayerUtils.getAlbumArtUriFromAlbumId(activeSong.getAlbumId()).toString());
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
                    activeSong.getTitle());
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                    activeSong.getArtistName());
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                    activeSong.getDuration());
            //Save song index
            Preferences.getInstance().storeSongIndex(getApplicationContext(), activeSongIndex);
            mediaSessionCompat.setMetadata(metadataBuilder.build());
        } else {
            mediaSessionCompat.setMetadata(null);
        }
        //Save active song after update metadata
        Preferences.getInstance().storeSongObject(this, activeSong);
        //Notify widget to update song
        Intent intentUpdate = new Intent(this, StandardWidget.class);
        // The song object, possibly null, is stored before notifying the widget.
        intentUpdate.setAction(Constant.ACTION_UPDATE_WIDGET_METADATA);
        sendBroadcast(intentUpdate);
    }

    private void updateQueue(boolean saveList) {
        //save current index and optionally the current list
        Preferences.getInstance().storeSongIndex(getApplicationContext(), activeSongIndex);
        // The index is always saved. The list is saved only on request, which skips rewriting a
        // list just loaded from preferences.
        if (saveList) {
            Preferences.getInstance().storeCurrentList(this, activeSongList);
        }
        //the media session queue is not used; playback uses activeSongList
        mediaSessionCompat.setQueue(null);
    }

    //get audio focus
    private boolean successfullyRetrievedAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // This service is the focus listener, so every focus change after the request reaches
        // onAudioFocusChange.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    //check if there has any song in list
    private boolean isNoSongInList() {
        return (activeSongList == null || activeSongList.size() == 0);
    }

    //check error state
    private boolean isStateError() {
        // A missing session, controller or playback state counts as an error, the same as
        // STATE_ERROR. Play and seek are refused until some state has been published.
        return mediaSessionCompat == null
                || mediaSessionCompat.getController() == null
                || mediaSessionCompat.getController().getPlaybackState() == null
                || mediaSessionCompat.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR;
    }

    /**
     * Requests are debounced: each call cancels any pending prepare and posts a new one 300 ms
     * later, so only the last of several quick selections loads. activeSong is read when the
     * runnable runs, not when it is posted.
     */
    private void playNewSong() {
        //Use a handler to delay the execution of the run, this is avoiding user click too much
        //on song items, create dumb and dumb mediaplayer => crash
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //reset mediaPlayer
                mediaPlayer.reset();
                // onPrepared builds fresh effects for the player's audio session, so the previous
                // instances are released here first and only one of each exists at a time.
                if (mEqualizer != null) {
                    mEqualizer.release();
                    mEqualizer = null;
                }
                if (mVirtualizer != null) {
                    mVirtualizer.release();
                    mVirtualizer = null;
                }
                if (mBassBoost != null) {
                    mBassBoost.release();
                    mBassBoost = null;
                }
                long songId = activeSong.getSongId();
                //set data source for media player
                Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
                try {
                    mediaPlayer.setDataSource(getApplicationContext(), songUri);
                    //Get ready mediaPlayer for playback
                    //When preparation is done, onPrepared() in this class will be called
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    Log.e(TAG, "Error catch on playNewSong(): " + e.toString());
                    updateState(PlaybackStateCompat.STATE_ERROR);
                    updateMetaData();
                    NotificationHelper.updateNotification(MusicService.this, mediaSessionCompat, PlaybackStateCompat.STATE_ERROR, isAppInBackground);
                }
            }
        }, 300);
    }

    //create Equalizer object
    private void initEqualizer() {
        //check equalizer
        if (EqualizerPreferences.getInstance().getEqualizer(this)) {
            try {
                // Priority 0 is used for all three effects. Construction can throw at runtime when
                // an effect is unavailable; the failure is logged and that effect stays null.
                mEqualizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                mEqualizer.setEnabled(EqualizerPreferences.getInstance().getEqualizer(this));
                //setup preset
                setUpPreset();
            } catch (RuntimeException e) {
                Log.d(TAG, e.toString());
            }
        }
        //check virtualizer
        if (EqualizerPreferences.getInstance().getVirtualizer(this)) {
            try {
                mVirtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                mVirtualizer.setEnabled(EqualizerPreferences.getInstance().getVirtualizer(this));
                // Strength is applied only when the device reports support. Otherwise the effect
                // keeps its default.
                if (mVirtualizer.getStrengthSupported()) {
                    mVirtualizer.setStrength((short) EqualizerPreferences.getInstance().getVirtualizerParam(this));
                }
            } catch (RuntimeException e) {
                Log.d(TAG, e.toString());
            }
        }
        //check bass boost
        if (EqualizerPreferences.getInstance().getBassboost(this)) {
            try {
                mBassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                mBassBoost.setEnabled(EqualizerPreferences.getInstance().getBassboost(this));
                if (mBassBoost.getStrengthSupported()) {
                    mBassBoost.setStrength((short) EqualizerPreferences.getInstance().getBassboostParam(this));
                }
            } catch (RuntimeException e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    private void setUpPreset() {
        if (mEqualizer == null) {
            return;
        }
        //get preset
        String presetParams = EqualizerPreferences.getInstance().getEqualizerPreset(this);
        // An empty or non-numeric preset falls back to the stored custom band levels.
        if (StringUtils.isEmptyString(presetParams) || !StringUtils.isNumber(presetParams)) {
            //no usable preset => set custom preset
            setCustomPreset();
            return;
        }
        //convert to short
        try {
            // A string that passed isNumber can still be outside the short range. That throws
            // NumberFormatException, which the IllegalArgumentException clause catches.
            short presetIndex = Short.parseShort(presetParams);
            short numberOfPresets = mEqualizer.getNumberOfPresets();
            // Presets are indexed from 0 to numberOfPresets - 1. Any other stored index falls back
            // to the custom band levels.
            if (numberOfPresets > 0 && presetIndex < numberOfPresets && presetIndex >= 0) {
                //set preset
                mEqualizer.usePreset(presetIndex);
            } else {
                setCustomPreset();
            }
        } catch (IllegalStateException | UnsupportedOperationException | IllegalArgumentException e) {
            Log.d(TAG, e.toString());
        }
    }

    private void setCustomPreset() {
        if (mEqualizer == null) {
            return;
        }
        //get custom band levels
        String presetParams = EqualizerPreferences.getInstance().getEqualizerParams(this);
        // With no stored levels, the equalizer keeps its current band settings.
        if (StringUtils.isEmptyString(presetParams)) {
            return;
        }
        // Custom levels are stored as colon-separated values, one per band in order. "300:-150:0"
        // sets band 0 to 300, band 1 to -150 and band 2 to 0.
        String[] splitParams = presetParams.split(":");
        // A string made only of colons, such as ":", splits to an empty array because trailing
        // empty strings are dropped.
        if (splitParams.length <= 0) {
            return;
        }
        //convert to short
        try {
            // A value that does not parse throws NumberFormatException, which is an
            // IllegalArgumentException, so it is caught. The same happens for a band index the
            // equalizer lacks. In both cases the bands set before that point keep their new
            // levels.
            short count = 0;
            for (String value : splitParams) {
                mEqualizer.setBandLevel(count, Short.parseShort(value));
                Log.d(getClass().getSimpleName(), "set band " + count + ": " + Short.parseShort(value));
                count++;
            }
        } catch (IllegalStateException | UnsupportedOperationException | IllegalArgumentException e) {
            Log.d(TAG, e.toString());
        }
    }
}
