// Stand-in for Twitter Kit's TwitterCore (Twitter Kit is not served by any registry): the Twitter kit's session manager and app config. Nobody
// can sign in through the stand-in, so there is no active session; logOut clears it.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static volatile TwitterCore instance;

    private final TwitterAuthConfig authConfig;
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>() {
        private TwitterSession active;

        @Override
        public synchronized TwitterSession getActiveSession() {
            return active;
        }

        @Override
        public synchronized void setActiveSession(TwitterSession session) {
            active = session;
        }

        @Override
        public synchronized void clearActiveSession() {
            active = null;
        }
    };

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
        instance = this;
    }

    public static TwitterCore getInstance() {
        if (instance == null) {
            synchronized (TwitterCore.class) {
                if (instance == null) {
                    new TwitterCore(new TwitterAuthConfig("", ""));
                }
            }
        }
        return instance;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public void logOut() {
        sessionManager.clearActiveSession();
    }
}
