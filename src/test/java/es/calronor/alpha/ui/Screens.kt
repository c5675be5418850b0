package es.calronor.alpha.ui

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import es.calronor.alpha.R
import es.calronor.alpha.TestSite
import es.calronor.alpha.ui.activities.DetailActivity
import org.robolectric.Robolectric

/** Test support for the screen tests: DetailActivity from an Intent, its detail pane, scrolling a list to its end. */
fun detailActivity(vararg extras: Pair<String, Any>): DetailActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java)
    for ((key, value) in extras) when (value) {
        is Int -> intent.putExtra(key, value)
        is String -> intent.putExtra(key, value)
        is Boolean -> intent.putExtra(key, value)
        is android.os.Parcelable -> intent.putExtra(key, value)
    }
    return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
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
