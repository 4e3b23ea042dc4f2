// Stand-in for GeckoView's GeckoRuntime (GeckoView is a renderer, served by no registry here):
// holds the context and the extension controller; it renders nothing.
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    private final Context context;
    private final WebExtensionController webExtensionController;

    private GeckoRuntime(Context context) {
        this.context = context;
        this.webExtensionController = new WebExtensionController(context);
    }

    public static GeckoRuntime create(Context context) {
        return new GeckoRuntime(context);
    }

    public Context getContext() { return context; }

    public WebExtensionController getWebExtensionController() { return webExtensionController; }
}
