package ru.zenrezo.ua

class LRUCache<K, V>(initialEntries: Int, private val maxEntries: Int) {
    // Access order: each read moves the entry to the end, so the eldest is the least recently used.
    private val entries = object : LinkedHashMap<K, V>(initialEntries, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>): Boolean = size > maxEntries
    }

    operator fun get(key: K): V? = entries[key]

    fun put(key: K, value: V) {
        entries[key] = value
    }
}
