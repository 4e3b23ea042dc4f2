// Stand-in for GeckoView's MediaSession (GeckoView is a renderer, served by no registry here): the
// page's media session. Play, pause and seek answer through the session's delegate on the main
// thread, as the page's media element would; next and previous are left to the page.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

public class MediaSession {
    private final GeckoSession session;
    /**
     * Fixed at true here, whereas GeckoView's isActive() follows the page activating and
     * deactivating its media session.
     */
    private final boolean active = true;
    private final Handler main = new Handler(Looper.getMainLooper());

    public MediaSession(GeckoSession session) {
        this.session = session;
    }

    public boolean isActive() { return active; }

    private void deliver(java.util.function.Consumer<Delegate> call) {
        main.post(() -> {
            Delegate delegate = session.getMediaSessionDelegate();
            if (delegate != null) call.accept(delegate);
        });
    }

    public void play() { deliver(d -> d.onPlay(session, this)); }

    public void pause() { deliver(d -> d.onPause(session, this)); }

    public void stop() { deliver(d -> d.onStop(session, this)); }

    /** The page reports the new position; a duration of 0 means it did not say. */
    public void seekTo(double time, boolean fast) {
        // GeckoView's seekTo only asks the page to seek and reports no state itself; this stub
        // answers at once, ignores fast and assumes a playback rate of 1.
        PositionState state = new PositionState(0.0, Math.max(0.0, time), 1.0);
        deliver(d -> d.onPositionState(session, this, state));
    }

    public void nextTrack() {}

    public void previousTrack() {}

    public interface Delegate {
        default void onActivated(GeckoSession session, MediaSession mediaSession) {}
        default void onDeactivated(GeckoSession session, MediaSession mediaSession) {}
        default void onMetadata(GeckoSession session, MediaSession mediaSession, Metadata meta) {}
        default void onFeatures(GeckoSession session, MediaSession mediaSession, long features) {}
        default void onPlay(GeckoSession session, MediaSession mediaSession) {}
        default void onPause(GeckoSession session, MediaSession mediaSession) {}
        default void onStop(GeckoSession session, MediaSession mediaSession) {}
        default void onPositionState(GeckoSession session, MediaSession mediaSession, PositionState state) {}
        default void onFullscreen(GeckoSession session, MediaSession mediaSession, boolean enabled, ElementMetadata meta) {}
    }

    public static class Feature {
        public static final long NONE = 0;
        public static final long PLAY = 1 << 0;
        public static final long PAUSE = 1 << 1;
        public static final long STOP = 1 << 2;
        public static final long SEEK_TO = 1 << 3;
        public static final long SEEK_FORWARD = 1 << 4;
        public static final long SEEK_BACKWARD = 1 << 5;
        public static final long NEXT_TRACK = 1 << 7;
        public static final long PREVIOUS_TRACK = 1 << 8;
    }

    public static class Metadata {
        public final String title;
        public final String artist;
        public final String album;
        public final Image artwork;

        public Metadata(String title, String artist, String album, Image artwork) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.artwork = artwork;
        }
    }

    public static class PositionState {
        public final double duration;
        public final double position;
        public final double playbackRate;

        public PositionState(double duration, double position, double playbackRate) {
            this.duration = duration;
            this.position = position;
            this.playbackRate = playbackRate;
        }
    }

    public static class ElementMetadata {
    }
}
