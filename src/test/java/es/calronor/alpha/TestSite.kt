package es.calronor.alpha

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import es.calronor.alpha.api.alpha.AlphaApiManager
import es.calronor.alpha.api.wordpress.ApiManager
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * Test support: the stub server on a data folder (the sample data unless given), with both base URLs pointed at it,
 * and helpers that run the main looper until the app's callbacks have arrived.
 */
object TestSite {
    val sampleData = File(System.getProperty("stub.data"))

    fun start(dataDir: File = sampleData): StubServer {
        val server = StubServer(dataDir).start()
        StubServer.trust()
        ApiManager.baseUrl = server.baseUrl + "wp-json/wp/v2/"
        AlphaApiManager.baseUrl = server.baseUrl + "content-api/"
        return server
    }

    /** Points both base URLs at a closed port, so every request fails as when the network is down. */
    fun offline() {
        ApiManager.baseUrl = "http://127.0.0.1:9/wp-json/wp/v2/"
        AlphaApiManager.baseUrl = "http://127.0.0.1:9/content-api/"
    }

    /** Runs the main looper until [done] holds; fails after [seconds]. */
    fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
            Thread.sleep(20)
        }
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(root: View): List<String> =
        views(root).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }.map { it.text.toString() }
}
