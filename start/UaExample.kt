// The user-agent library's example (not a test; run by `mvn -B -Pua test`, see README): parses a desktop and a
// mobile user-agent string, or the strings given as arguments, and prints the browser and the OS of each.
import ru.zenrezo.ua.CachedUserAgentParser

fun main(args: Array<String>) {
    val parser = CachedUserAgentParser()
    val strings = args.toList().ifEmpty {
        listOf(
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.109 Safari/537.36",
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_1_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.1.2 Mobile/15E148 Safari/604.1"
        )
    }
    for (string in strings) {
        val userAgent = parser.parse(string)
        println("${userAgent.browser} on ${userAgent.os}")
    }
}
