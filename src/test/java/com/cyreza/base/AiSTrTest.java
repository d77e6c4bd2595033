package com.cyreza.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The string helpers give the standard forms: an MD5 of every UTF-8 byte in 32 hex characters,
 * and HTML with only its image tags taken out.
 */
public class AiSTrTest {

    @Test
    public void md5HashIsTheStandardDigest() {
        // the digest of "a" starts with a zero byte's high half
        assertEquals("0cc175b9c0f1b6a831c399e269772661", AiSTr.md5Hash("a"));
        // The non-ASCII input checks that the multi-byte UTF-8 bytes are hashed, not one unit per
        // char.
        assertEquals("49c5f675b49037b6044b803ac9d1a6d7", AiSTr.md5Hash("Grüße"));
    }

    @Test
    public void stripImagesHTMLKeepsWhatFollowsTheTag() {
        assertEquals("<p> Welcome <b>home</b></p>", AiSTr.stripImagesHTML("<p><img src=\"a.png\"> Welcome <b>home</b></p>"));
    }
}
