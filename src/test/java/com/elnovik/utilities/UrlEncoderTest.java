/*
 * Checks UrlEncoder.encode on two inputs: a space becomes %20, and a dot and a slash are escaped
 * as %2E and %2F.
 */
package com.elnovik.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlEncoderTest {

    @Test
    public void encodeEscapesSpacesAndDotsForPathSegments() {
        assertEquals("All%20Topics", UrlEncoder.encode("All Topics"));
        assertEquals("a%2Eb%2Fc", UrlEncoder.encode("a.b/c"));
    }
}
