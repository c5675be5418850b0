// The start command (not a test; run by `mvn -B -Pstart test`, see README): starts the stub server on its sample
// data, points the app's base URLs at it, launches AlphaApplication + MainActivity under Robolectric, its host
// here, then prints the texts the screen shows and draws it to app/target/screen.png.
// -Dstart.tab=home|dashboard|contact|settings picks the bottom-navigation tab; -Dstart.tap="A|B" then taps, in turn,
// the shown views whose text or description is A, B (an activity that a tap starts is opened, as Android would).
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.Html
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import es.calronor.alpha.api.alpha.AlphaApiManager
import es.calronor.alpha.api.wordpress.ApiManager
import es.calronor.alpha.ui.activities.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @Test
    fun start() {
        val server = StubServer(File(System.getProperty("stub.data"))).start()
        try {
            StubServer.trust()
            ApiManager.baseUrl = server.baseUrl + "wp-json/wp/v2/"
            AlphaApiManager.baseUrl = server.baseUrl + "content-api/"
            var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val tab = System.getProperty("start.tab", "home")
            val index = listOf("home", "dashboard", "contact", "settings").indexOf(tab)
            if (index > 0) {
                val nav = findAll(activity.window.decorView).filterIsInstance<BottomNavigationView>().first()
                nav.selectedItemId = nav.menu.getItem(index).itemId
            }
            for (label in System.getProperty("start.tap", "").split('|').filter { it.isNotBlank() }) {
                settle(activity.window.decorView)
                val target = findAll(activity.window.decorView).firstOrNull {
                    it.isShown && ((it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label)
                } ?: error("Nothing shown is called \"$label\"")
                generateSequence(target) { it.parent as? View }.first { it.isClickable }.performClick()
                shadowOf(activity).nextStartedActivity?.let { intent ->
                    if (intent.component != null) {
                        activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
                    } else println("=== Started outside the app: $intent")
                }
            }
            val root = activity.window.decorView
            val texts = settle(root)
            println("=== Screen: $tab (${activity.javaClass.simpleName}) ===")
            texts.forEach { println(it) }
            println("=== end of screen ===")
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File(System.getProperty("screen.png"))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $png")
        } finally {
            server.stop()
        }
    }

    // Lets the network answers, images and frames arrive: runs the main looper (its clock too) and draws a frame, as
    // a screen would (an image's cross-fade starts at its first frame), until the texts and images stay the same for
    // a second (at most 20 s).
    private fun settle(root: View): List<String> {
        val frame = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        var shown = emptyList<Any?>()
        var same = 0
        for (round in 1..100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(200)
            root.draw(frame)
            val now = visibleTexts(root) + findAll(root).filter { it is ImageView && it.isShown }.map { (it as ImageView).drawable }
            same = if (now == shown) same + 1 else 0
            shown = now
            if (same >= 5) break
        }
        return visibleTexts(root)
    }

    private fun findAll(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { findAll(view.getChildAt(it)) } else emptyList()

    // Robolectric draws no web page, so a WebView shows as the text of the HTML it was given.
    private fun visibleTexts(root: View): List<String> = findAll(root).filter { it.isShown }.mapNotNull { view ->
        when (view) {
            is TextView -> view.text.toString()
            is WebView -> shadowOf(view).lastLoadDataWithBaseURL?.data?.let { html ->
                "[web page] " + Html.fromHtml(html.replace(Regex("(?s)<(script|style)\\b.*?</\\1>"), ""), 0).toString().replace(Regex("\\s+"), " ").trim()
            }
            else -> null
        }
    }.filter { it.isNotBlank() }
}
