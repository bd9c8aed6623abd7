/*
 * Connects each activity to the music service through a media browser and forwards the service's
 * playback, metadata and queue changes to empty hooks that subclasses override. The browser is
 * built in onCreate, connected in onStart and disconnected in onStop. Once connected, a controller
 * is made from the session token, its callback is registered, and the controller is attached to
 * the activity before serviceConnected runs. A static count of started activities sends a
 * broadcast with false when the count rises to 1 and with true when it falls back to 0.
 */
package com.melsatro.abstract_class;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.melsatro.Constant;
import com.melsatro.service.MusicService;

import java.util.List;

/**
 * Class to connect activity to media session service.
 */

public class BaseActivity extends AppCompatActivity {
    private String TAG = "BaseActivity";
    /**
     * Static, so every BaseActivity shares it. Opening B over A runs B's onStart before A's
     * onStop, so the count goes 1, 2, 1 and no broadcast is sent; it reaches 0 only when the last
     * activity stops.
     */
    private static int sessionDepth = 0;

    private MediaBrowserCompat mediaBrowserCompat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mediaBrowserCompat = new MediaBrowserCompat(this,
                new ComponentName(this, MusicService.class), connectionCallback, null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mediaBrowserCompat != null) {
            mediaBrowserCompat.connect();
        }

        //Broadcast state foreground/background
        sessionDepth++;
        if (sessionDepth == 1){
            Intent intentBroadcast = new Intent(Constant.BROADCAST_FOREGROUND_BACKGROUND);
            intentBroadcast.putExtra(Constant.FOREGROUND_BACKGROUND_RESULT_KEY, false);
            sendBroadcast(intentBroadcast);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Drops the callback so a stopped activity gets no more hook calls; the null check covers
        // a stop that happens before any connection has attached a controller.
        if (MediaControllerCompat.getMediaController(this) != null) {
            MediaControllerCompat.getMediaController(this).unregisterCallback(mediaControllerCompatCallback);
        }

        if (mediaBrowserCompat != null) {
            mediaBrowserCompat.disconnect();
        }

        //Broadcast state foreground/background
        if (sessionDepth > 0) {
            // Kept from going below zero, so an unmatched stop cannot shift later starts away from
            // the 1 that triggers the foreground broadcast.
            sessionDepth--;
        }
        if (sessionDepth == 0){
            Intent intentBroadcast = new Intent(Constant.BROADCAST_FOREGROUND_BACKGROUND);
            intentBroadcast.putExtra(Constant.FOREGROUND_BACKGROUND_RESULT_KEY, true);
            sendBroadcast(intentBroadcast);
        }
    }

    private MediaBrowserCompat.ConnectionCallback connectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    super.onConnected();
                    Log.d(TAG, "MediaBrowserCompat connected");

                    try {
                        // Built from the session token, which the browser has only once connected;
                        // the constructor may throw RemoteException, which is caught below.
                        MediaControllerCompat mediaControllerCompat = new MediaControllerCompat(BaseActivity.this,
                                mediaBrowserCompat.getSessionToken());

                        mediaControllerCompat.registerCallback(mediaControllerCompatCallback);
                        // Attaching the controller lets onStop and subclasses find it through
                        // getMediaController; serviceConnected runs last so the callback is
                        // already in place.
                        MediaControllerCompat.setMediaController(BaseActivity.this, mediaControllerCompat);
                        serviceConnected(mediaControllerCompat);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Error when onConnected in MediaBrowserCompat.ConnectionCallback call");
                    }
                }
            };

    private MediaControllerCompat.Callback mediaControllerCompatCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            playbackStateChanged(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            metadataChanged(metadata);
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
            queueChanged(queue);
        }
    };

    protected void serviceConnected(MediaControllerCompat mediaControllerCompat) {
    }

    protected void playbackStateChanged(PlaybackStateCompat playbackStateCompat) {
    }

    protected void metadataChanged(MediaMetadataCompat mediaMetadataCompat) {
    }

    protected void queueChanged(List<MediaSessionCompat.QueueItem> queue) {
    }
}
