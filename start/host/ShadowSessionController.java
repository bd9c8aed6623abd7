package host;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;

/**
 * Robolectric shadow of MediaController (registered for all runs in robolectric.properties): a
 * controller of a session made through {@link ShadowMediaSessionService} joins that session's
 * record, starts from what the session last published and is told what it publishes next, as on
 * the device. Everything else is Robolectric's ShadowMediaController.
 */
@Implements(MediaController.class)
public class ShadowSessionController extends ShadowMediaController {

    @Implementation
    @Override
    protected void __constructor__(Context context, MediaSession.Token token) {
        super.__constructor__(context, token);
        Object binder = token.getBinder();
        if (binder != null && Proxy.isProxyClass(binder.getClass())
                && Proxy.getInvocationHandler(binder) instanceof ShadowMediaSessionService.Record) {
            ShadowMediaSessionService.Record record =
                    (ShadowMediaSessionService.Record) Proxy.getInvocationHandler(binder);
            record.controllers.add(new WeakReference<>(this));
            setMetadata(record.metadata);
            if (record.state != null) {
                setPlaybackState(record.state);
            }
        }
    }
}
