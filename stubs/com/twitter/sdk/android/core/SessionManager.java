// Stand-in for Twitter Kit's SessionManager (Twitter Kit is not served by any registry): holds the active session (none until someone signs in).
package com.twitter.sdk.android.core;

public interface SessionManager<T> {
    T getActiveSession();

    void setActiveSession(T session);

    void clearActiveSession();
}
