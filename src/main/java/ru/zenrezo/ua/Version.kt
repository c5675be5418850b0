/*
 * Keeps version parts as strings, and toString joins them with dots.
 */
package ru.zenrezo.ua

data class Version(val parts: List<String> = emptyList()) {
    override fun toString(): String = parts.joinToString(".")
}
