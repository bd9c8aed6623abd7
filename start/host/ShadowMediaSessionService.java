/*
 * Builds each media session through Robolectric's own call, then wraps it in a Record that acts as
 * the invocation handler for two dynamic proxies: the ISession handed back to MediaSession and the
 * ISessionController given out by getController. Calls on the session proxy store metadata,
 * playback state and queue in the Record and push them to every live ShadowSessionController.
 * Calls on the controller proxy are answered from that stored queue, turned into CallbackStub
 * calls, or passed on to Robolectric's own controller. Controllers join a Record by finding it as
 * the invocation handler of their token's binder.
 */
package host;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric shadow of MediaSessionManager (registered for all runs in robolectric.properties)
 * doing the device's media session service's part, which Robolectric's own service drops: what a
 * MediaController sends (commands, transport controls such as play/pause/next/seek, media
 * buttons) reaches the session's callback on the session's thread, and what the session publishes
 * (metadata, playback state, queue) reaches its controllers and their callbacks (see
 * {@link ShadowSessionController}). Every other call keeps Robolectric's behaviour.
 */
@Implements(MediaSessionManager.class)
public class ShadowMediaSessionService extends ShadowMediaSessionManager {
    /**
     * The real manager lets the reflector reach the unshadowed createSession.
     */
    @RealObject
    private MediaSessionManager manager;

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag,
                                     Bundle sessionInfo) throws Exception {
        // @Direct runs the real createSession and skips this shadow, so there is no recursion; its
        // session becomes the Record's original.
        ISession session = reflector(ManagerReflector.class, manager)
                .createSession(callback, tag, sessionInfo);
        // The MediaSession keeps only the proxy, so every later session call goes through the
        // Record.
        return new Record(callback, session).session;
    }

    /** The session service's record of one session, and the binders it gives out for it. */
    static class Record implements InvocationHandler {
        final ISession session;
        final ISessionController controller;
        /**
         * References are weak so a record does not keep controllers alive; cleared ones are
         * skipped when read, never removed.
         */
        final List<WeakReference<ShadowSessionController>> controllers = new ArrayList<>();
        /**
         * The last metadata and state published, which a controller made later starts from.
         */
        MediaMetadata metadata;
        PlaybackState state;
        private List<MediaSession.QueueItem> queue;
        private final MediaSession.CallbackStub callback;
        private final ISession original;
        private final ISessionController originalController;

        /**
         * Both proxies share this handler, and invoke tells them apart by which proxy was called.
         */
        Record(MediaSession.CallbackStub callback, ISession original) throws Exception {
            this.callback = callback;
            this.original = original;
            originalController = original.getController();
            session = (ISession) Proxy.newProxyInstance(ISession.class.getClassLoader(),
                    new Class<?>[]{ISession.class}, this);
            controller = (ISessionController) Proxy.newProxyInstance(
                    ISessionController.class.getClassLoader(), new Class<?>[]{ISessionController.class}, this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            // Object methods on a proxy use identity for equals and hashCode and the Record's
            // toString, so proxies behave as distinct objects in collections.
            if (method.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? proxy == args[0]
                        : name.equals("hashCode") ? System.identityHashCode(proxy) : toString();
            }
            if (proxy == session) {
                return published(method, args);
            }
            // Served from the stored queue: null before any queue is set or after resetQueue.
            if (name.equals("getQueue")) {
                return queue == null ? null : new ParceledListSlice<>(queue);
            }
            // A delivered call answers TRUE where the interface expects a boolean and null
            // otherwise.
            if (deliver(name, args)) {
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            }
            // Every other controller call, such as a getter, goes to Robolectric's controller.
            return call(method, originalController, args);
        }

        /** A call of the session to the service: what it publishes goes to its controllers. */
        private Object published(Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                // MediaSession builds its token from this binder, which is how
                // ShadowSessionController finds the Record.
                case "getController":
                    return controller;
                case "setMetadata":
                    // Stored before notifying, so a controller made afterwards still starts from
                    // it.
                    metadata = (MediaMetadata) args[0];
                    for (ShadowSessionController shadow : controllers()) {
                        shadow.executeOnMetadataChanged(metadata);
                    }
                    return null;
                case "setPlaybackState":
                    state = (PlaybackState) args[0];
                    for (ShadowSessionController shadow : controllers()) {
                        shadow.executeOnPlaybackStateChanged(state);
                    }
                    return null;
                case "resetQueue":
                    setQueue(null);
                    return null;
                case "getBinderForSetQueue":
                    // The session sends its queue through this binder, and the consumer stores it
                    // and tells the controllers.
                    return new ParcelableListBinder<>(MediaSession.QueueItem.class,
                            new Consumer<List<MediaSession.QueueItem>>() {
                                @Override
                                public void accept(List<MediaSession.QueueItem> items) {
                                    setQueue(items);
                                }
                            });
                default:
                    // Remaining session calls, such as setActive or release, reach Robolectric's
                    // session.
                    return call(method, original, args);
            }
        }

        private void setQueue(List<MediaSession.QueueItem> items) {
            queue = items;
            for (ShadowSessionController shadow : controllers()) {
                // Queue changes call each controller callback directly, on the thread that set the
                // queue.
                for (MediaController.Callback callback : shadow.getCallbacks()) {
                    callback.onQueueChanged(items);
                }
            }
        }

        /**
         * Returns a fresh list of the controllers still alive, so notifying iterates a copy.
         */
        private List<ShadowSessionController> controllers() {
            List<ShadowSessionController> live = new ArrayList<>();
            for (WeakReference<ShadowSessionController> reference : controllers) {
                if (reference.get() != null) {
                    live.add(reference.get());
                }
            }
            return live;
        }

        /**
         * Hands a controller call (its first argument is the caller's package) to the session's
         * callback as the service does: "play" becomes onPlay(package, pid, uid), "sendCommand"
         * onCommand(...), a media button onMediaButtonFromController(..., intent). False when the
         * call is not one a session receives.
         */
        private boolean deliver(String name, Object[] args) throws Exception {
            String target;
            if (name.equals("sendMediaButton")) {
                target = "onMediaButtonFromController";
                // The key event is wrapped in an ACTION_MEDIA_BUTTON intent, so the arguments
                // become the package and then that intent.
                args = new Object[]{args[0], new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1])};
            } else if (name.equals("sendCommand")) {
                target = "onCommand";
            } else if (name.equals("skipToQueueItem")) {
                target = "onSkipToTrack";
            } else if (name.equals("sendCustomAction")) {
                target = "onCustomAction";
            } else if (name.matches("prepare.*|play.*|pause|stop|next|previous|fastForward|rewind"
                    + "|seekTo|rate|setPlaybackSpeed")) {
                // Derives the callback name, e.g. "seekTo" becomes "onSeekTo" and
                // "playFromMediaId" becomes "onPlayFromMediaId".
                target = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            } else {
                return false;
            }
            // Inserts this process's pid and uid after the package, e.g. sendCommand(package,
            // command, extras, receiver) becomes onCommand(package, pid, uid, command, extras,
            // receiver), six arguments from four.
            Object[] callArgs = new Object[args.length + 2];
            callArgs[0] = args[0];
            callArgs[1] = Process.myPid();
            callArgs[2] = Process.myUid();
            System.arraycopy(args, 1, callArgs, 3, args.length - 1);
            // The first CallbackStub method with that name and argument count is invoked; if none
            // matches, false sends the call on to Robolectric's controller.
            for (Method method : MediaSession.CallbackStub.class.getMethods()) {
                if (method.getName().equals(target) && method.getParameterCount() == callArgs.length) {
                    method.invoke(callback, callArgs);
                    return true;
                }
            }
            return false;
        }

        private static Object call(Method method, Object target, Object[] args) throws Throwable {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrows the target's own exception rather than the reflection wrapper.
                throw e.getCause();
            }
        }
    }

    /**
     * Reflector that reaches MediaSessionManager's real methods behind the shadow.
     */
    @ForType(MediaSessionManager.class)
    interface ManagerReflector {
        @Direct
        ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo);
    }
}
