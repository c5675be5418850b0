package ru.zenrezo.ua

data class UserAgent(val browser: Browser, val os: OS) {
    companion object {
        private const val UNKNOWN = "Other"
        private const val VERSION = """(\d+(?:[._]\d+)*)"""

        // Checked in order: Edge, Opera and Samsung Internet also name Chrome and Safari, and
        // Chrome names Safari.
        private val browsers = listOf(
            "Edge" to Regex("""(?:Edge|Edg|EdgA|EdgiOS)/$VERSION"""),
            "Opera" to Regex("""(?:OPR|OPiOS)/$VERSION"""),
            "Opera" to Regex("""Opera.*Version/$VERSION"""),
            "Opera" to Regex("""Opera[ /]$VERSION"""),
            "Samsung Internet" to Regex("""SamsungBrowser/$VERSION"""),
            "Firefox" to Regex("""(?:Firefox|FxiOS)/$VERSION"""),
            "Chrome" to Regex("""(?:Chrome|CriOS)/$VERSION"""),
            "IE" to Regex("""MSIE $VERSION"""),
            "IE" to Regex("""Trident/.*rv:$VERSION"""),
            "Safari" to Regex("""Version/$VERSION.*Safari/"""),
        )

        // iOS and Android strings also name Mac OS X and Linux, so they come first.
        private val systems = listOf(
            "Windows" to Regex("""Windows (?:NT )?$VERSION"""),
            "iOS" to Regex("""(?:iPhone|CPU) OS $VERSION"""),
            "Chrome OS" to Regex("""CrOS \S+ $VERSION"""),
            "Android" to Regex("""Android(?:[ /]$VERSION)?"""),
            "macOS" to Regex("""Mac OS X(?: $VERSION)?"""),
            "Linux" to Regex("""Linux"""),
        )

        private val windowsReleases = mapOf(
            "10.0" to "10", "6.3" to "8.1", "6.2" to "8", "6.1" to "7", "6.0" to "Vista",
            "5.2" to "XP", "5.1" to "XP"
        )

        fun parse(userAgentString: String): UserAgent {
            val (browserFamily, browserVersion) = find(browsers, userAgentString)
            var (osFamily, osVersion) = find(systems, userAgentString)
            // Windows names its release by the NT number: "Windows NT 6.1" is Windows 7.
            if (osFamily == "Windows") {
                windowsReleases[osVersion.toString()]?.let { osVersion = Version(listOf(it)) }
            }
            return UserAgent(Browser(browserFamily, browserVersion), OS(osFamily, osVersion))
        }

        private fun find(rules: List<Pair<String, Regex>>, userAgentString: String): Pair<String, Version> {
            for ((family, regex) in rules) {
                val match = regex.find(userAgentString) ?: continue
                // An unmatched or absent group gives no parts.
                val parts = match.groupValues.getOrElse(1) { "" }.split('.', '_').filter { it.isNotEmpty() }
                return family to Version(parts)
            }
            return UNKNOWN to Version()
        }
    }
}
