/*
 * Percent-encodes strings with Uri.encode plus extra replacements, and decodes URIs back to UTF-8
 * text.
 */
package com.elnovik.utilities;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlEncoder {


    public static String encode (String url) {

        String encodedUrl = Uri.encode(url);

        encodedUrl = encodedUrl.replace("+", "%20");
        // Dots are also encoded, so "a.b" becomes "a%2Eb".
        encodedUrl = encodedUrl.replace(".", "%2E");

        return encodedUrl;
    }

    public static String decode (Uri url) {

        String decodedUrl = url.toString();

        // On a malformed escape such as a lone "%", the undecoded string is returned.
        try {
            decodedUrl = URLDecoder.decode(url.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return decodedUrl;
    }
}
