// Stand-in for Twitter Kit's TwitterException (Twitter Kit is not served by any registry): the error a Twitter call reports.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }

    public TwitterException(String message, Throwable cause) {
        super(message, cause);
    }
}
