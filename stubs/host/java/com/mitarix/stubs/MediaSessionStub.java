// Stand-in for the system's media session service (transport controls reach the app's session); see the class comment.
package com.mitarix.stubs;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Handler;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stands in for the system's media session service, which Robolectric lacks: a controller's
 * transport controls (play, pause, stop, skip, seek) reach the media session of the controller's
 * token, and the session dispatches them to its callback on the callback's handler, as on a
 * phone. Registered by the tests that control a session from outside (@Config shadows).
 */
public class MediaSessionStub {

    /** The sessions of this process by their token. */
    private static final Map<MediaSession.Token, MediaSession> SESSIONS = new WeakHashMap<>();

    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {

        @RealObject
        private MediaSession realSession;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            reflector(SessionDispatch.class, realSession).setCallback(callback, handler);
            SESSIONS.put(realSession.getSessionToken(), realSession);
        }
    }

    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class TransportShadow {

        @RealObject
        private Object realControls;

        @Implementation
        protected void play() {
            session().dispatchPlay(caller());
        }

        @Implementation
        protected void pause() {
            session().dispatchPause(caller());
        }

        @Implementation
        protected void stop() {
            session().dispatchStop(caller());
        }

        @Implementation
        protected void skipToNext() {
            session().dispatchNext(caller());
        }

        @Implementation
        protected void skipToPrevious() {
            session().dispatchPrevious(caller());
        }

        @Implementation
        protected void seekTo(long pos) {
            session().dispatchSeekTo(caller(), pos);
        }

        private SessionDispatch session() {
            MediaController controller = reflector(TransportControls.class, realControls).getController();
            return reflector(SessionDispatch.class, SESSIONS.get(controller.getSessionToken()));
        }

        private RemoteUserInfo caller() {
            return new RemoteUserInfo("com.android.systemui", Process.myPid(), Process.myUid());
        }
    }

    @ForType(className = "android.media.session.MediaController$TransportControls")
    interface TransportControls {
        @Accessor("this$0")
        MediaController getController();
    }

    /** The session's entry points that the system's session record calls. */
    @ForType(MediaSession.class)
    interface SessionDispatch {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        void dispatchPlay(RemoteUserInfo caller);

        void dispatchPause(RemoteUserInfo caller);

        void dispatchStop(RemoteUserInfo caller);

        void dispatchNext(RemoteUserInfo caller);

        void dispatchPrevious(RemoteUserInfo caller);

        void dispatchSeekTo(RemoteUserInfo caller, long pos);
    }
}
