/*
 * Checks AlphaApiManager against the stub server in four cases: a body from the content API, a
 * null body, a missing file and a closed port. Each case must reach the matching one of its three
 * callbacks on the main thread. promoted() starts one request and runs the main looper until a
 * callback has set the result. The server is stopped after each test.
 */
package es.calronor.alpha.api.alpha

import android.os.Looper
import es.calronor.alpha.TestSite
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class AlphaApiManagerTest {
    @get:Rule
    val temp = TemporaryFolder()
    private var server: StubServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    /** Which callback came, on which thread, with the promoted article ids and wide positions of a body. */
    private fun promoted(): String {
        var result: String? = null
        // Evaluated inside the callback, so it reports the thread that delivered the result.
        val thread = { if (Looper.myLooper() == Looper.getMainLooper()) "main" else "background" }
        AlphaApiManager().getPromotedArticles(
            { result = "${thread()} body ${it.articles.map { a -> a.articleId }} ${it.options.widePositions}" },
            { result = "${thread()} error" },
            { result = "${thread()} network error" })
        TestSite.waitUntil { result != null }
        return result!!
    }

    @Test
    fun bodiesComeFromTheContentApi() {
        server = TestSite.start()
        assertEquals("main body [22, 19, 17, 40] [0, 3]", promoted())
        var contact: Any? = null
        AlphaApiManager().getContactInfo({ contact = it }, { contact = "error" }, { contact = "network error" })
        TestSite.waitUntil { contact != null }
        assertEquals("ContactInfoResponse", contact!!::class.simpleName)
    }

    @Test
    fun emptyBodyGivesDefaultsHttpErrorGivesOnErrorFailureGivesOnNetworkError() {
        // newFolder creates data/content-api, so going up two parentFile steps gives the data
        // folder the server serves.
        val file = File(temp.newFolder("data", "content-api"), "promoted-dashboard.json")
        // A JSON null body must still give onSuccess, with empty article and wide-position lists,
        // not an error.
        file.writeText("null")
        server = TestSite.start(file.parentFile.parentFile)
        assertEquals("main body [] []", promoted())
        file.delete() // the server answers 404
        assertEquals("main error", promoted())
        // The server keeps running; only the base URLs move to a closed port.
        TestSite.offline()
        assertEquals("main network error", promoted())
    }
}
