package com.melsatro;

import com.melsatro.activity.MainActivity;
import com.melsatro.service.MusicService;

import org.robolectric.Robolectric;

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
        Host.grantStoragePermission(null);
        service = Host.bindMusicService();
        return music;
    }

    /** Starts the launcher screen and lets it load its tabs. */
    public static MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        return activity;
    }
}
