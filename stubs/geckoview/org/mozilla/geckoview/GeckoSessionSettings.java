// Stand-in for GeckoView's GeckoSessionSettings (GeckoView is served by no registry here): holds
// the values a session was built with.
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;
    public static final int USER_AGENT_MODE_DESKTOP = 1;
    public static final int VIEWPORT_MODE_MOBILE = 0;
    public static final int VIEWPORT_MODE_DESKTOP = 1;

    /**
     * Public fields stand in for the getters, such as getAllowJavascript(), through which
     * GeckoView's class gives these values.
     */
    public final boolean allowJavascript;
    public final boolean suspendMediaWhenInactive;
    public final int userAgentMode;
    public final int viewportMode;

    private GeckoSessionSettings(Builder b) {
        allowJavascript = b.allowJavascript;
        suspendMediaWhenInactive = b.suspendMediaWhenInactive;
        userAgentMode = b.userAgentMode;
        viewportMode = b.viewportMode;
    }

    public static final class Builder {
        private boolean allowJavascript = true;
        private boolean suspendMediaWhenInactive;
        private int userAgentMode = USER_AGENT_MODE_MOBILE;
        private int viewportMode = VIEWPORT_MODE_MOBILE;

        public Builder allowJavascript(boolean value) { allowJavascript = value; return this; }
        public Builder suspendMediaWhenInactive(boolean value) { suspendMediaWhenInactive = value; return this; }
        public Builder userAgentMode(int value) { userAgentMode = value; return this; }
        public Builder viewportMode(int value) { viewportMode = value; return this; }
        public GeckoSessionSettings build() { return new GeckoSessionSettings(this); }
    }
}
