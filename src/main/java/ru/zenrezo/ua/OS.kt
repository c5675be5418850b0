package ru.zenrezo.ua

/**
 * Pairs an operating system family with its version.
 */
data class OS(val family: String, val version: Version) {
    override fun toString(): String = "$family $version".trim()
}
