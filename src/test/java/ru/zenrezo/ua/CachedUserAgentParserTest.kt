/*
 * Checks that CachedUserAgentParser reads the browser and OS families and versions from a desktop
 * Chrome string and an iOS Safari string. It checks that an unrecognised string gives "Other" with
 * empty versions, and that parsing a string twice gives the identical object. It also checks that
 * LRUCache evicts the least recently used entry once a third key is added.
 */
package ru.zenrezo.ua

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CachedUserAgentParserTest {
    private val desktop = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
        "Chrome/120.0.6099.109 Safari/537.36"
    private val mobile = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_1_2 like Mac OS X) AppleWebKit/605.1.15 " +
        "(KHTML, like Gecko) Version/17.1 Mobile/15E148 Safari/604.1"

    @Test
    fun parsesBrowserAndOsOfDesktopAndMobileStrings() {
        val parser = CachedUserAgentParser()
        parser.parse(desktop).let {
            assertEquals(listOf("Chrome", "120.0.6099.109"), listOf(it.browser.family, it.browser.version.toString()))
            assertEquals(listOf("Windows", "10"), listOf(it.os.family, it.os.version.toString()))
        }
        parser.parse(mobile).let {
            // The browser version follows the string's Version/17.1 token, while the OS version
            // follows 17_1_2, with the underscores read as dots.
            assertEquals(listOf("Safari", "17.1"), listOf(it.browser.family, it.browser.version.toString()))
            assertEquals(listOf("iOS", "17.1.2"), listOf(it.os.family, it.os.version.toString()))
        }
    }

    @Test
    fun unknownStringParsesWithUnknownFamilyAndEmptyVersion() {
        val agent = CachedUserAgentParser().parse("curl-like fetcher")
        assertEquals("", agent.browser.version.toString())
        assertEquals("", agent.os.version.toString())
        // The printed form drops the space an empty version leaves.
        assertEquals(listOf("Other", "Other"), listOf(agent.browser.toString(), agent.os.toString()))
    }

    @Test
    fun repeatedStringsComeFromTheCache() {
        val parser = CachedUserAgentParser()
        // Identity, not equality: the second call must return the very object that the first call
        // cached.
        assertSame(parser.parse(mobile), parser.parse(mobile))
    }

    @Test
    fun cacheDropsTheLeastRecentlyUsedPastItsLimit() {
        val cache = LRUCache<String, Int>(2, 2)
        cache.put("a", 1)
        cache.put("b", 2)
        cache["a"] // refreshes "a", so "b" is now the least recently used
        cache.put("c", 3)
        // "b" is gone and "a" survives, so eviction follows use order and not insertion order.
        assertNull(cache["b"])
        assertEquals(listOf(1, 3), listOf(cache["a"], cache["c"]))
    }
}
