// Stand-in for GeckoView's WebExtension (GeckoView is served by no registry here). No script runs:
// connectNative(nativeApp) plays the extension's side of runtime.connectNative, and a Port carries
// JSON messages both ways between the app's PortDelegate and the page side's listener.
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class WebExtension {
    public final String location;
    public final String id;
    private final Map<String, MessageDelegate> messageDelegates = new HashMap<>();

    WebExtension(String location, String id) {
        this.location = location;
        this.id = id;
    }

    public interface MessageDelegate {
        default void onConnect(Port port) {}
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {}
        default void onDisconnect(Port port) {}
    }

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        synchronized (messageDelegates) {
            if (delegate == null) messageDelegates.remove(nativeApp); else messageDelegates.put(nativeApp, delegate);
        }
    }

    /** The extension side of runtime.connectNative(nativeApp): null when the app registered no delegate. */
    public Port connectNative(String nativeApp, PageListener pageSide) {
        MessageDelegate delegate;
        synchronized (messageDelegates) {
            delegate = messageDelegates.get(nativeApp);
        }
        if (delegate == null) return null;
        Port port = new Port(nativeApp, pageSide);
        delegate.onConnect(port);
        return port;
    }

    /** What the extension's script would receive from the app. */
    public interface PageListener {
        void onMessage(JSONObject message);
    }

    public static class Port {
        public final String name;
        private final PageListener pageSide;
        private PortDelegate delegate;
        private boolean connected = true;

        Port(String name, PageListener pageSide) {
            this.name = name;
            this.pageSide = pageSide;
        }

        /** App to extension. */
        public void postMessage(JSONObject message) {
            if (!connected) throw new IllegalStateException("port disconnected");
            pageSide.onMessage(message);
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        /** Extension to app (port.postMessage in the extension's script). */
        public void sendFromExtension(JSONObject message) {
            PortDelegate d = delegate;
            if (connected && d != null) d.onPortMessage(message, this);
        }

        /** The extension's side closes the port. */
        public void disconnect() {
            if (!connected) return;
            connected = false;
            PortDelegate d = delegate;
            if (d != null) d.onDisconnect(this);
        }
    }
}
