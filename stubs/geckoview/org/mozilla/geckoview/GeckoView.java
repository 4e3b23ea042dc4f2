// Stand-in for GeckoView's GeckoView (a renderer, served by no registry here): a plain view that
// holds its session and paints the cover colour; no web content is drawn.
package org.mozilla.geckoview;

import android.content.Context;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
    }

    public GeckoSession getSession() { return session; }

    public void setSession(GeckoSession session) {
        this.session = session;
    }

    public GeckoSession releaseSession() {
        GeckoSession released = session;
        session = null;
        return released;
    }

    public void requestNewSurface() {
        invalidate();
    }

    public void coverUntilFirstPaint(int color) {
        setBackgroundColor(color);
    }
}
