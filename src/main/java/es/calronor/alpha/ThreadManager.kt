/*
 * Launches blocks as unscoped coroutines on either a background pool or the main thread.
 */
package es.calronor.alpha

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ThreadManager {
    fun doAsync(
        block: () -> Unit
    ): Unit {
        // Returns at once without a Job, so callers cannot cancel or await the block.
        GlobalScope.launch(Dispatchers.Default) {
            block()
        }
    }

    fun uiThread(
        block: () -> Unit
    ): Unit {
        GlobalScope.launch(Dispatchers.Main) {
            block()
        }
    }
}
