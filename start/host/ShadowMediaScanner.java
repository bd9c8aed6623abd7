package host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Robolectric shadow of MediaScannerConnection (registered for all runs in
 * robolectric.properties), doing what the device's media scanner does for scanFile: it scans the
 * paths again into the media provider, re-reading their tags, and then calls the listener once per
 * path with the song's content uri (null when the path is not a song), on the scanner's own
 * background thread as on the device.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    private static final ExecutorService scanner = Executors.newSingleThreadExecutor();

    @Implementation
    protected static void scanFile(Context context, final String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        scanner.execute(new Runnable() {
            @Override
            public void run() {
                for (String path : paths) {
                    List<Uri> uris = Host.provider() == null ? null : Host.scan(new File(path));
                    if (callback != null) {
                        callback.onScanCompleted(path, uris == null || uris.isEmpty() ? null : uris.get(0));
                    }
                }
            }
        });
    }
}
