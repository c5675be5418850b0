// The start command (not a test; run by `mvn -B -Pstart test`, see README): starts the stub server on its sample
// data, points the app's base URLs at it, launches AlphaApplication + MainActivity under Robolectric, its host
// here, then prints the texts the screen shows and draws it to app/target/screen.png.
// -Dstart.tab=home|dashboard|contact|settings picks the bottom-navigation tab.
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
            ApiManager.baseUrl = server.baseUrl + "wp-json/wp/v2/"
            AlphaApiManager.baseUrl = server.baseUrl + "content-api/"
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val root = activity.window.decorView
            val tab = System.getProperty("start.tab", "home")
            val index = listOf("home", "dashboard", "contact", "settings").indexOf(tab)
            if (index > 0) {
                val nav = findAll(root).filterIsInstance<BottomNavigationView>().first()
                nav.selectedItemId = nav.menu.getItem(index).itemId
            }
            // Let the network answers, images and frames arrive: run the main looper (its clock too) until the texts
            // stay the same for a second (at most 20 s).
            var texts = emptyList<String>()
            var same = 0
            for (round in 1..100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                Thread.sleep(200)
                val now = visibleTexts(root)
                same = if (now == texts) same + 1 else 0
                texts = now
                if (same >= 5) break
            }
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

    private fun findAll(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { findAll(view.getChildAt(it)) } else emptyList()

    private fun visibleTexts(root: View): List<String> =
        findAll(root).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }.map { it.text.toString() }
}
