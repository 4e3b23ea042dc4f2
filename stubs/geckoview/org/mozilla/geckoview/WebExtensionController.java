// Stand-in for GeckoView's WebExtensionController (GeckoView is served by no registry here):
// "installs" a built-in extension from the app's assets, after checking that its manifest is there
// and names the id asked for, and keeps it under that id.
package org.mozilla.geckoview;

import android.content.Context;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public final class WebExtensionController {
    private static final String ASSETS = "resource://android/assets/";
    private final Context context;
    private final Map<String, WebExtension> installed = new LinkedHashMap<>();

    WebExtensionController(Context context) {
        this.context = context;
    }

    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        if (uri == null || !uri.startsWith(ASSETS)) {
            return GeckoResult.fromException(new IllegalArgumentException("not a built-in location: " + uri));
        }
        try (InputStream in = context.getAssets().open(uri.substring(ASSETS.length()) + "manifest.json")) {
            JSONObject manifest = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            String declared = manifest.getJSONObject("browser_specific_settings").getJSONObject("gecko").getString("id");
            if (!declared.equals(id)) throw new IllegalArgumentException("extension id " + declared + " is not " + id);
        } catch (Exception e) {
            return GeckoResult.fromException(e);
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
