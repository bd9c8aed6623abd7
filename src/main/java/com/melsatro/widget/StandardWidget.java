/*
 * Draws a home-screen widget showing the current song's title, artist and album art plus a
 * play/pause icon, and wires taps on previous, play/pause and next to MusicService and a tap on
 * the art to MainActivity. The song and the playback state are read from Preferences rather than
 * from the service. Custom broadcasts choose what to rebuild: onReceive sets the update field and
 * calls onUpdate itself, while system updates leave the field unset and rebuild both parts. Art is
 * loaded asynchronously with Glide, and the widget is pushed from the load callback.
 */
package com.melsatro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.MainActivity;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.service.MusicService;
import com.melsatro.utils.MusicPlayerUtils;

public class StandardWidget extends AppWidgetProvider {

    private String TAG = "StandardWidget";
    /**
     * Values 1 and 2 are compared with == against update, so only one kind is selected at a time;
     * any other value, including the default 0, means both.
     */
    private static final short UPDATE_METADATA = 1;
    private static final short UPDATE_STATE = 1 << 1;
    /**
     * Written only in onReceive, just before it calls onUpdate; when onUpdate comes from a system
     * broadcast, the field holds whatever was last written on this instance (0 if nothing was),
     * which selects the full refresh.
     */
    private short update;

    private static final short REQUEST_NEXT_ACTION = 11;
    private static final short REQUEST_PREV_ACTION = 12;
    private static final short REQUEST_PLAY_PAUSE_ACTION = 13;


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d(TAG, "onUpdate");
        final ComponentName serviceName = new ComponentName(context, MusicService.class);
        final ComponentName thisWidget = new ComponentName(context, StandardWidget.class);
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A fresh view set is built on every update and updateAppWidget replaces the previous one,
        // which is why the click listeners are attached again each time.
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_standard);

        // Set the click listeners for the widget
        setClickListener(context, remoteViews, serviceName);

        // Artist & track change
        if (update == UPDATE_METADATA) {
            // No updateAppWidget call here, because updateMetadata pushes the views from its
            // image-load callback.
            updateMetadata(context, remoteViews, manager, thisWidget);
        }
        // Play <-> Pause state change
        else if (update == UPDATE_STATE) {
            updateState(context, remoteViews);
            manager.updateAppWidget(thisWidget, remoteViews);
        }
        // Both title and state has changed
        else {
            // The state is set before the metadata load starts, so the views pushed by the image
            // callback already carry the right icon.
            updateState(context, remoteViews);
            updateMetadata(context, remoteViews, manager, thisWidget);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        final ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
        String action = intent.getAction();
        if (action != null) {
            int [] ids = manager.getAppWidgetIds(thisWidget);
            if (action.equalsIgnoreCase(Constant.ACTION_UPDATE_WIDGET_METADATA)) {
                update = UPDATE_METADATA;
                onUpdate(context, manager, ids);
            } else if (action.equalsIgnoreCase(Constant.ACTION_UPDATE_WIDGET_STATE)) {
                update = UPDATE_STATE;
                onUpdate(context, manager, ids);
            }
        } else {
            Log.d(TAG, "onReceive: no action");
        }
        // Runs for every broadcast, so standard widget actions such as the system update still
        // reach onUpdate and the other callbacks; the custom actions above are not among those, so
        // they are not handled twice.
        super.onReceive(context, intent);
        Log.d(TAG, "onReceive");
    }

    private void updateState(Context context, RemoteViews remoteViews) {
        Log.d(TAG, "update widget state");
        // Any stored state other than playing, for example paused or stopped, shows the play icon.
        int state = Preferences.getInstance().loadState(context);
        // 3 is the stored "ready" (playing) state
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            remoteViews.setImageViewResource(R.id.imgPlayPause, R.drawable.ic_pause_black_48dp);
        } else {
            remoteViews.setImageViewResource(R.id.imgPlayPause, R.drawable.ic_play_arrow_black_48dp);
        }
    }

    private void updateMetadata(final Context context, final RemoteViews remoteViews, final AppWidgetManager manager, final ComponentName thisWidget) {
        Log.d(TAG, "update widget metadata");
        final Song track = Preferences.getInstance().loadSongObject(context);
        // getDimension returns the size in pixels as a float; the cast truncates it for Glide's
        // override size.
        final int widgetImageSize = (int) context.getResources().getDimension(R.dimen.widget_image_size);
        // With no stored song, the widget shows placeholder title and artist strings with the
        // default art.
        if (track == null) {
            remoteViews.setTextViewText(R.id.textTitle, context.getString(R.string.title));
            remoteViews.setTextViewText(R.id.textArtist, context.getString(R.string.artist));
            Glide.with(context)
                    .load(R.drawable.default_art)
                    .asBitmap()
                    .override(widgetImageSize, widgetImageSize)
                    .centerCrop()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            remoteViews.setImageViewBitmap(R.id.imgArt, resource);
                            manager.updateAppWidget(thisWidget, remoteViews);
                        }
                    });
        } else {
            remoteViews.setTextViewText(R.id.textTitle, track.getTitle());
            remoteViews.setTextViewText(R.id.textArtist, track.getArtistName());
            // Art comes from the MediaStore URI built from the song's album id, and the widget is
            // pushed only once the bitmap is ready, so the new text appears together with the art.
            Glide.with(context)
                    .loadFromMediaStore(MusicPlayerUtils.getAlbumArtUriFromAlbumId(track.getAlbumId()))
                    .asBitmap()
                    .override(widgetImageSize, widgetImageSize)
                    .centerCrop()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            remoteViews.setImageViewBitmap(R.id.imgArt, resource);
                            manager.updateAppWidget(thisWidget, remoteViews);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // Falls back to the default art so the new title and artist still get
                            // pushed; without this, a failed art load would never call
                            // updateAppWidget.
                            super.onLoadFailed(e, errorDrawable);
                            Glide.with(context)
                                    .load(R.drawable.default_art)
                                    .asBitmap()
                                    .override(widgetImageSize, widgetImageSize)
                                    .centerCrop()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            remoteViews.setImageViewBitmap(R.id.imgArt, resource);
                                            manager.updateAppWidget(thisWidget, remoteViews);
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Each button gets a service PendingIntent with its own request code and action; with flags 0,
     * a matching existing PendingIntent is returned, so repeated updates reuse the same ones.
     */
    private void setClickListener(Context context, RemoteViews remoteViews, ComponentName serviceName) {
        // Link actions buttons to intents
        remoteViews.setOnClickPendingIntent(R.id.imgPrevious,
                PendingIntent.getService(context, REQUEST_PREV_ACTION,
                        new Intent(context, MusicService.class)
                                .setAction(Constant.ACTION_PREVIOUS)
                                .setComponent(serviceName),
                        0));

        remoteViews.setOnClickPendingIntent(R.id.imgPlayPause,
                PendingIntent.getService(context, REQUEST_PLAY_PAUSE_ACTION,
                        new Intent(context, MusicService.class)
                                .setAction(Constant.ACTION_PLAY_PAUSE)
                                .setComponent(serviceName),
                        0));

        remoteViews.setOnClickPendingIntent(R.id.imgNext,
                PendingIntent.getService(context, REQUEST_NEXT_ACTION,
                        new Intent(context, MusicService.class)
                                .setAction(Constant.ACTION_NEXT)
                                .setComponent(serviceName),
                        0));

        // Request code 0 is used because this is the only activity PendingIntent the widget
        // creates.
        remoteViews.setOnClickPendingIntent(R.id.imgArt,
                PendingIntent.getActivity(context, 0,
                        new Intent(context, MainActivity.class),
                        0));
    }

}
