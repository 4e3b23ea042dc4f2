// Stand-in for GeckoView's GeckoSession (GeckoView is a renderer, served by no registry here). It
// renders nothing: loadUri reports page start, location change and page stop to the delegates on
// the main thread, as GeckoView does once a page has loaded.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the opened runtime, the loaded URIs and the delegates; loadUri queues its delegate
 * callbacks on the main looper, so a delegate set before that task runs still receives them.
 */
public class GeckoSession {
    private final GeckoSessionSettings settings;
    private GeckoRuntime runtime;
    private boolean open;
    private String currentUri;
    private final List<String> history = new ArrayList<>();
    private NavigationDelegate navigationDelegate;
    private ProgressDelegate progressDelegate;
    private PermissionDelegate permissionDelegate;
    private MediaSession.Delegate mediaSessionDelegate;
    private final Handler main = new Handler(Looper.getMainLooper());

    public GeckoSession(GeckoSessionSettings settings) {
        // The settings are stored but nothing here reads them, while GeckoView applies them to the
        // session.
        this.settings = settings != null ? settings : new GeckoSessionSettings.Builder().build();
    }

    public void open(GeckoRuntime runtime) {
        if (open) throw new IllegalStateException("session already open");
        this.runtime = runtime;
        this.open = true;
    }

    public boolean isOpen() { return open; }

    /** The last URI given to loadUri (what the page shows). */
    public String getCurrentUri() { return currentUri; }

    public void loadUri(String uri) {
        if (!open) throw new IllegalStateException("session is not open");
        if (uri == null) throw new IllegalArgumentException("uri");
        currentUri = uri;
        history.add(uri);
        final int index = history.size() - 1;
        final int size = history.size();
        main.post(() -> {
            ProgressDelegate progress = progressDelegate;
            NavigationDelegate navigation = navigationDelegate;
            if (progress != null) progress.onPageStart(this, uri);
            // The permission list is always empty and the gesture flag false here; GeckoView
            // reports the page's content permissions.
            if (navigation != null) navigation.onLocationChange(this, uri, new ArrayList<>(), false);
            if (progress != null) {
                // Progress jumps straight to 100 and the stop always reports success, unlike
                // GeckoView, which reports intermediate progress and failed loads.
                progress.onProgressChange(this, 100);
                progress.onSessionStateChange(this, new SessionState(size, index));
                progress.onPageStop(this, true);
            }
        });
    }

    public NavigationDelegate getNavigationDelegate() { return navigationDelegate; }
    public void setNavigationDelegate(NavigationDelegate delegate) { navigationDelegate = delegate; }
    public ProgressDelegate getProgressDelegate() { return progressDelegate; }
    public void setProgressDelegate(ProgressDelegate delegate) { progressDelegate = delegate; }
    public PermissionDelegate getPermissionDelegate() { return permissionDelegate; }
    public void setPermissionDelegate(PermissionDelegate delegate) { permissionDelegate = delegate; }
    public MediaSession.Delegate getMediaSessionDelegate() { return mediaSessionDelegate; }
    public void setMediaSessionDelegate(MediaSession.Delegate delegate) { mediaSessionDelegate = delegate; }

    public interface NavigationDelegate {
        default void onLocationChange(GeckoSession session, String url, List<PermissionDelegate.ContentPermission> perms, boolean hasUserGesture) {}
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) { return null; }
        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) { return null; }
        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) { return null; }

        class LoadRequest {
            public final String uri;
            public final String triggerUri;

            public LoadRequest(String uri, String triggerUri) {
                this.uri = uri;
                this.triggerUri = triggerUri;
            }
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {}
        default void onPageStop(GeckoSession session, boolean success) {}
        default void onProgressChange(GeckoSession session, int progress) {}
        default void onSessionStateChange(GeckoSession session, SessionState sessionState) {}
    }

    /** The session's history: its length and the index of the page shown. */
    public static class SessionState {
        private final int size;
        private final int currentIndex;

        public SessionState(int size, int currentIndex) {
            this.size = size;
            this.currentIndex = currentIndex;
        }

        public int size() { return size; }
        public int getCurrentIndex() { return currentIndex; }
    }

    public interface PermissionDelegate {
        int PERMISSION_AUTOPLAY_INAUDIBLE = 5;
        int PERMISSION_AUTOPLAY_AUDIBLE = 6;

        default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) { return null; }
        default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video, MediaSource[] audio, MediaCallback callback) {}

        class ContentPermission {
            public static final int VALUE_PROMPT = 3;
            public static final int VALUE_DENY = 2;
            public static final int VALUE_ALLOW = 1;

            public final String uri;
            public final int permission;

            public ContentPermission(String uri, int permission) {
                this.uri = uri;
                this.permission = permission;
            }
        }

        class MediaSource {
        }

        interface MediaCallback {
            default void grant(String video, String audio) {}
            default void reject() {}
        }
    }
}
