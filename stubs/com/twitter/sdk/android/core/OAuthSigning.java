// Stand-in for Twitter Kit's OAuthSigning (Twitter Kit is not served by any registry): builds OAuth Echo headers for a request, signed with
// OAuth 1.0a HMAC-SHA1 from the app's consumer key/secret and the user's token/secret:
// X-Auth-Service-Provider (the URL) and X-Verify-Credentials-Authorization (the OAuth header).
package com.twitter.sdk.android.core;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuthSigning {
    public static final String HEADER_AUTH_SERVICE_PROVIDER = "X-Auth-Service-Provider";
    public static final String HEADER_AUTH_CREDENTIALS = "X-Verify-Credentials-Authorization";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final TwitterAuthConfig authConfig;
    private final TwitterAuthToken authToken;

    /**
     * Twitter Kit's constructor throws IllegalArgumentException when authConfig or authToken is
     * null. This stub accepts both as given. With a null token it signs without oauth_token and
     * with an empty token secret.
     */
    public OAuthSigning(TwitterAuthConfig authConfig, TwitterAuthToken authToken) {
        this.authConfig = authConfig;
        this.authToken = authToken;
    }

    public Map<String, String> getOAuthEchoHeaders(String method, String url, Map<String, String> postParams) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(HEADER_AUTH_SERVICE_PROVIDER, url);
        headers.put(HEADER_AUTH_CREDENTIALS, getAuthorizationHeader(method, url, postParams));
        return headers;
    }

    public String getAuthorizationHeader(String method, String url, Map<String, String> postParams) {
        String nonce = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(System.nanoTime());
        String timestamp = Long.toString(System.currentTimeMillis() / 1000L);

        TreeMap<String, String> oauth = new TreeMap<>();
        oauth.put("oauth_consumer_key", authConfig.getConsumerKey());
        oauth.put("oauth_nonce", nonce);
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", timestamp);
        if (authToken != null && authToken.token != null) {
            oauth.put("oauth_token", authToken.token);
        }
        oauth.put("oauth_version", "1.0");

        TreeMap<String, String> all = new TreeMap<>(oauth);
        URI uri = URI.create(url);
        String query = uri.getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                all.put(decode(k), decode(v));
            }
        }
        if (postParams != null) {
            all.putAll(postParams);
        }

        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> e : encodeKeys(all).entrySet()) {
            if (params.length() > 0) {
                params.append('&');
            }
            params.append(e.getKey()).append('=').append(e.getValue());
        }
        String baseUrl = uri.getScheme().toLowerCase() + "://" + uri.getHost().toLowerCase()
                + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + (uri.getRawPath() == null ? "" : uri.getRawPath());
        String base = method.toUpperCase() + "&" + encode(baseUrl) + "&" + encode(params.toString());
        String key = encode(authConfig.getConsumerSecret()) + "&"
                + encode(authToken == null ? "" : authToken.secret);
        oauth.put("oauth_signature", sign(key, base));

        StringBuilder header = new StringBuilder("OAuth ");
        boolean first = true;
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!first) {
                header.append(", ");
            }
            first = false;
            header.append(encode(e.getKey())).append("=\"").append(encode(e.getValue())).append('"');
        }
        return header.toString();
    }

    private static TreeMap<String, String> encodeKeys(Map<String, String> params) {
        TreeMap<String, String> encoded = new TreeMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            encoded.put(encode(e.getKey()), encode(e.getValue()));
        }
        return encoded;
    }

    private static String sign(String key, String base) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Could not sign the request", e);
        }
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0a requires. */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
