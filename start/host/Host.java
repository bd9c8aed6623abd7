package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.view.View;

import com.melsatro.service.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, shared by the start and the tests: the
 * media provider filled from audio files, Robolectric's MediaPlayer told each song's duration,
 * the music service bound as the device binds it, storage permission granted at the prompt,
 * waiting until the app has settled, and the screen drawing the activity.
 */
public final class Host {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private static MediaStoreProvider provider;
    private static MusicService service;
    private static int startId;

    private Host() {
    }

    /**
     * Registers a new, empty media provider for authority "media" and scans the given audio
     * files and folders into it (see {@link #scan(File)}).
     */
    public static MediaStoreProvider setUpMedia(File... filesOrDirs) {
        provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        for (File fileOrDir : filesOrDirs) {
            scan(fileOrDir);
        }
        return provider;
    }

    /**
     * Scans an audio file or a folder into the provider of the last {@link #setUpMedia} call, as
     * the device's scanner does, and gives Robolectric's MediaPlayer the duration of each song
     * under its content uri (content://media/external/audio/media/<id>). Returns those uris.
     */
    public static List<Uri> scan(File fileOrDir) {
        List<Uri> uris = provider.scan(fileOrDir);
        Context context = RuntimeEnvironment.getApplication();
        for (Uri uri : uris) {
            Cursor cursor = provider.query(uri, new String[]{MediaStore.Audio.Media.DURATION},
                    null, null, null);
            if (cursor.moveToFirst()) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
                        new ShadowMediaPlayer.MediaInfo(cursor.getInt(0), 0));
            }
            cursor.close();
        }
        return uris;
    }

    /**
     * Creates the music service and hands its binder to every bindService call for it, as the
     * device does when a screen's MediaBrowserCompat connects. Returns the service.
     */
    public static MusicService bindMusicService() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
                .setClass(application, MusicService.class);
        service = Robolectric.buildService(MusicService.class, intent).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MusicService.class), service.onBind(intent));
        return service;
    }

    /**
     * Grants storage permission as the user does at the prompt: the permissions are granted and
     * the answer to the activity's last permission request (its own or one of its fragments')
     * is delivered to it, storage granted and anything else denied. With a null activity the
     * permissions are only granted, as when granted at an earlier run.
     */
    public static void grantStoragePermission(Activity activity) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        ShadowActivity.PermissionsRequest request =
                activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = Arrays.asList(STORAGE).contains(request.requestedPermissions[i])
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    results);
        }
    }

    /**
     * Lets the app settle: runs the main looper frame by frame, hands each intent started for the
     * music service (by the widget's and notification's buttons, media buttons, the sleep timer)
     * to the bound service's onStartCommand as the device does, and waits for the work of the
     * app's AsyncTasks and thread pools (and the media scanner) until none has anything left to
     * do, for at most ten seconds.
     */
    public static void settle() {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        int quietRounds = 0;
        while (quietRounds < 3 && System.currentTimeMillis() < end) {
            mainLooper.idleFor(Duration.ofMillis(16));
            boolean started = deliverStartedIntents();
            quietRounds = started || isBackgroundBusy() || !mainLooper.isIdle() ? 0 : quietRounds + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Shows the activity as the device's screen does: draws its window frame after frame (20
     * frames, the app settling between them), so that what moves or loads on drawing (sliding
     * panels, images sized on layout) gets where it goes. Returns the last frame.
     */
    public static Bitmap draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 20; frame++) {
            settle();
            bitmap.eraseColor(Color.TRANSPARENT);
            decor.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    /**
     * Hands the intents started for the music service to the one bound in this run; true if
     * there were any.
     */
    private static boolean deliverStartedIntents() {
        Application application = RuntimeEnvironment.getApplication();
        boolean bound = service != null && service.getApplication() == application;
        boolean delivered = false;
        for (Intent intent; bound && (intent = shadowOf(application).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(MusicService.class.getName())) {
                service.onStartCommand(intent, 0, ++startId);
                delivered = true;
            }
        }
        return delivered;
    }

    /** True while a pool thread other than this one runs a task (is not waiting for one). */
    private static boolean isBackgroundBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            boolean worker = false;
            boolean waiting = false;
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().equals(ThreadPoolExecutor.class.getName())) {
                    worker |= frame.getMethodName().equals("runWorker");
                    waiting |= frame.getMethodName().equals("getTask");
                }
            }
            if (worker && !waiting && entry.getKey() != Thread.currentThread()) {
                return true;
            }
        }
        return false;
    }

    /** The provider of the last {@link #setUpMedia} call. */
    static MediaStoreProvider provider() {
        return provider;
    }
}
