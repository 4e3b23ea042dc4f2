// Stand-in for GeckoView's GeckoRuntime (GeckoView is a renderer, served by no registry here):
// holds the extension controller, which installs extensions from the app's assets; it renders
// nothing.
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    private final WebExtensionController webExtensionController;

    private GeckoRuntime(Context context) {
        this.webExtensionController = new WebExtensionController(context);
    }

    public static GeckoRuntime create(Context context) {
        return new GeckoRuntime(context);
    }

    public WebExtensionController getWebExtensionController() { return webExtensionController; }
}
