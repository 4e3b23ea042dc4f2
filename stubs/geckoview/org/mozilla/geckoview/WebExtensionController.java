// Stand-in for GeckoView's WebExtensionController (GeckoView is served by no registry here):
// "installs" a built-in extension by keeping it under its id.
package org.mozilla.geckoview;

import java.util.LinkedHashMap;
import java.util.Map;

public final class WebExtensionController {
    private final Map<String, WebExtension> installed = new LinkedHashMap<>();

    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        if (uri == null || !uri.startsWith("resource://android/")) {
            return GeckoResult.fromException(new IllegalArgumentException("not a built-in location: " + uri));
        }
        WebExtension extension;
        synchronized (installed) {
            extension = installed.get(id);
            if (extension == null) {
                extension = new WebExtension(uri, id);
                installed.put(id, extension);
            }
        }
        return GeckoResult.fromValue(extension);
    }
}
