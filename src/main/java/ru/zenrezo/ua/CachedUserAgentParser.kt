package ru.zenrezo.ua

/**
 * Memoizes user agent parsing in a cache sized by initialEntries and maxEntries.
 */
class CachedUserAgentParser(initialEntries: Int = 1000, maxEntries: Int = 5000) {
    private val cache = LRUCache<String, UserAgent>(initialEntries, maxEntries)

    fun parse(userAgentString: String): UserAgent {
        // On a miss, parses the string and stores the result under it.
        return cache[userAgentString]
            ?: UserAgent.parse(userAgentString).also { cache.put(userAgentString, it) }
    }
}
