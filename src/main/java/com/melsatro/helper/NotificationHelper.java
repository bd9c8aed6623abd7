package com.melsatro.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.MainActivity;
import com.melsatro.service.MusicService;

import java.io.IOException;
import java.io.InputStream;

/**
 * The service's media notification, shown only while the app is in the background: title, artist
 * and album art of the session's metadata, with previous / play-pause / next buttons that send
 * MusicService the same actions as the widget.
 */
public class NotificationHelper {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";
    private static final String CHANNEL_NAME = "Playback";

    /**
     * Art of the last notification, kept so play/pause changes do not decode it again.
     */
    private static String lastArtUri;
    private static Bitmap lastArt;

    /**
     * In the background, PLAYING makes the service foreground with the notification, and PAUSED
     * leaves the foreground state but keeps the notification (swiping it away stops playback).
     * STOPPED, ERROR, or the app being in the foreground remove it.
     */
    public static void updateNotification(Service service, MediaSessionCompat session, int state,
                                          boolean isAppInBackground) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!isAppInBackground || (state != PlaybackStateCompat.STATE_PLAYING
                && state != PlaybackStateCompat.STATE_PAUSED)) {
            service.stopForeground(true);
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW));
        }
        boolean isPlaying = state == PlaybackStateCompat.STATE_PLAYING;
        MediaMetadataCompat metadata = session.getController().getMetadata();
        String title = null, artist = null, artUri = null;
        if (metadata != null) {
            title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
            artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
            artUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        }
        PendingIntent stopIntent = serviceIntent(service, 24, Constant.ACTION_STOP);

        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_48dp)
                .setContentTitle(title)
                .setContentText(artist)
                .setLargeIcon(loadArt(service, artUri))
                .setContentIntent(PendingIntent.getActivity(service, 0,
                        new Intent(service, MainActivity.class), 0))
                .setDeleteIntent(stopIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, "Previous",
                        serviceIntent(service, 21, Constant.ACTION_PREVIOUS))
                .addAction(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        isPlaying ? "Pause" : "Play",
                        serviceIntent(service, 22, Constant.ACTION_PLAY_PAUSE))
                .addAction(android.R.drawable.ic_media_next, "Next",
                        serviceIntent(service, 23, Constant.ACTION_NEXT))
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(stopIntent))
                .build();

        if (isPlaying) {
            service.startForeground(NOTIFICATION_ID, notification);
        } else {
            service.stopForeground(false);
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Intent handled by MusicService.onStartCommand; each action has its own request code.
     */
    private static PendingIntent serviceIntent(Context context, int requestCode, String action) {
        return PendingIntent.getService(context, requestCode,
                new Intent(context, MusicService.class).setAction(action), 0);
    }

    /**
     * Decodes the album art from the media store, or null when the album has none.
     */
    private static Bitmap loadArt(Context context, String artUri) {
        if (artUri == null) {
            return null;
        }
        if (!artUri.equals(lastArtUri)) {
            lastArt = null;
            try {
                InputStream in = context.getContentResolver().openInputStream(Uri.parse(artUri));
                if (in != null) {
                    lastArt = BitmapFactory.decodeStream(in);
                    in.close();
                }
            } catch (IOException | SecurityException e) {
                Log.d("NotificationHelper", "No album art: " + e.toString());
            }
            lastArtUri = artUri;
        }
        return lastArt;
    }
}
