package es.calronor.alpha.ui

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import es.calronor.alpha.R
import es.calronor.alpha.TestSite
import es.calronor.alpha.ui.activities.DetailActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Test support for the screen tests: activities opened and closed again, DetailActivity from an Intent, its detail pane, scrolling a list to its end. */
fun detailActivity(vararg extras: Pair<String, Any>): DetailActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java)
    for ((key, value) in extras) when (value) {
        is Int -> intent.putExtra(key, value)
        is String -> intent.putExtra(key, value)
        is Boolean -> intent.putExtra(key, value)
        is android.os.Parcelable -> intent.putExtra(key, value)
    }
    return open(DetailActivity::class.java, intent)
}

private val opened = mutableListOf<ActivityController<*>>()

fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(type, intent).setup().also { opened += it }.get()

/** Destroys the activities a test opened, so that none lingers into later tests (a night-mode change recreates them). */
fun closeActivities() {
    opened.forEach { it.pause().stop().destroy() }
    opened.clear()
}

fun detailHost(activity: Activity): NavHostFragment =
    (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager
        .findFragmentById(R.id.nav_detail_fragment) as NavHostFragment

fun detailNav(activity: Activity): NavController = detailHost(activity).navController

/** The fragment the detail pane shows now. */
fun shown(activity: Activity): Fragment? = detailHost(activity).childFragmentManager.primaryNavigationFragment

/** Scrolls to the last row until no more rows come, as a user reaching the end of each page. */
fun scrollToEnd(list: RecyclerView) {
    var count: Int
    do {
        count = list.adapter!!.itemCount
        list.scrollToPosition(count - 1)
        repeat(10) { TestSite.waitUntil { true }; Thread.sleep(50) }
    } while (list.adapter!!.itemCount != count)
}
