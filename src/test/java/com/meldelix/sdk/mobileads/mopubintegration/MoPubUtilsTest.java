/*
 * Checks the keyword helpers that join a map into comma-separated key:value pairs and split such a
 * string back, find one pair by exact key, and join keyword lists. The cases pin down behaviour on
 * null, empty and malformed input.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoPubUtilsTest {

    @Test
    public void keywordsRoundTripBetweenMapAndString() {
        // LinkedHashMap keeps insertion order, so the order of the joined string is fixed.
        Map<String, String> keywords = new LinkedHashMap<>();
        keywords.put("a", "1");
        keywords.put("hb_size", "320x50");

        String joined = MoPubUtils.convertMapToMoPubKeywords(keywords);

        assertEquals("a:1,hb_size:320x50", joined);
        assertEquals(keywords, MoPubUtils.convertMoPubKeywordsToMap(joined));
        assertNull(MoPubUtils.convertMapToMoPubKeywords(null));
        assertEquals("", MoPubUtils.convertMapToMoPubKeywords(Map.of()));
    }

    @Test
    public void keywordsToMapSkipsMalformedPairs() {
        // Trace: "a:1" is kept and then replaced by the later "a:3"; the empty part, "x:y:z" and
        // "c:" are dropped; ":d" is kept under the empty key.
        assertEquals(Map.of("a", "3", "b", "2", "", "d"), MoPubUtils.convertMoPubKeywordsToMap("a:1,,b:2,x:y:z,c:,:d,a:3"));
        assertEquals(Map.of(), MoPubUtils.convertMoPubKeywordsToMap("no pair"));
        assertNull(MoPubUtils.convertMoPubKeywordsToMap(null));
        // An empty string gives null, not the empty map that "no pair" gives.
        assertNull(MoPubUtils.convertMoPubKeywordsToMap(""));
    }

    @Test
    public void extractsFirstPairWithWholeKeyUpToNextSeparator() {
        assertEquals("hb_size:320x50", MoPubUtils.extractKeywordPairFromString("x:1,hb_size:320x50", "hb_size"));
        assertEquals("hb_size:320x50", MoPubUtils.extractKeywordPairFromString("hb_size:320x50,x:1", "hb_size"));
        // The key must match whole: "hb_size:1" is skipped for key size even though it ends in
        // size.
        assertEquals("size:2", MoPubUtils.extractKeywordPairFromString("hb_size:1,size:2", "size"));
        // A value equal to the key does not count; only a key before a colon matches.
        assertEquals("size:2", MoPubUtils.extractKeywordPairFromString("a:size,size:2", "size"));
        assertNull(MoPubUtils.extractKeywordPairFromString("x:1", "hb_size"));
        assertNull(MoPubUtils.extractKeywordPairFromString("", "hb_size"));
        assertNull(MoPubUtils.extractKeywordPairFromString("x:1", null));
    }

    @Test
    public void joinsKeywordsAndValuesSkippingEmptyParts() {
        assertEquals("a,b", MoPubUtils.joinKeywords(List.of("a", "b")));
        assertEquals("", MoPubUtils.joinKeywords(List.of()));
        assertNull(MoPubUtils.joinKeywords((Iterable<String>) null));
        // The two-argument form puts the first string in front and skips an empty or null part
        // rather than leaving a stray comma.
        assertEquals("k:v,a,b", MoPubUtils.joinKeywords("k:v", List.of("a", "b")));
        assertEquals("k:v", MoPubUtils.joinKeywords("k:v", (Iterable<String>) null));
        assertEquals("k:v", MoPubUtils.joinKeywords("k:v", ""));
        assertEquals("a", MoPubUtils.joinKeywords(null, "a"));
        assertEquals("", MoPubUtils.joinKeywords("", ""));
    }
}
