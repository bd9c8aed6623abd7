package com.melsatro;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.melsatro.activity.MainActivity;
import com.melsatro.service.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import host.Host;

/**
 * The app as a user meets it in the tests: the sample songs copied to a music folder and scanned
 * into the media store stand-in, storage permission granted, the music service bound, and the
 * main screen started and settled.
 */
public final class Fixture {
    /** Robolectric's player length of every song (ms), see {@link #longSongs}. */
    public static final int SONG_LENGTH = 600000;
    /** The service the screens connect to in this test. */
    public static MusicService service;

    private Fixture() {
    }

    /**
     * Copies start/samples (four songs: "Morning Light" and "Night Drive" by Aria Vale on
     * "First Steps", "River Song" by The Tin Owls, "Static Bloom" by Kiko Reyes) into dir/Music,
     * scans it, grants storage and binds the service. Returns the music folder.
     */
    public static File media(File dir) throws IOException {
        File music = new File(dir, "Music");
        music.mkdirs();
        for (File sample : new File("start/samples").listFiles()) {
            Files.copy(sample.toPath(), new File(music, sample.getName()).toPath());
        }
        Host.setUpMedia(music);
        longSongs(RuntimeEnvironment.getApplication());
        Host.grantStoragePermission(null);
        service = Host.bindMusicService();
        return music;
    }

    /**
     * Gives Robolectric's player a length of ten minutes for every song in the media store: the
     * samples last 1.6 s, and no song is to end while a test settles.
     */
    public static void longSongs(Context context) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, null, null, null);
        while (cursor.moveToNext()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))),
                    new ShadowMediaPlayer.MediaInfo(SONG_LENGTH, 0));
        }
        cursor.close();
    }

    /** Starts the launcher screen and lets it load its tabs. */
    public static MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        return activity;
    }
}
