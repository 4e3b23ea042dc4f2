// Stand-in for GeckoView's WebRequestError (GeckoView is served by no registry here).
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
    public final int code;
    public final int category;

    public WebRequestError(int code, int category) {
        super("web request error " + code);
        this.code = code;
        this.category = category;
    }
}
