package es.calronor.alpha

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

object ThreadManager {
    fun doAsync(
        block: () -> Unit
    ): Unit {
        // Returns before block runs. The coroutine is not tied to any lifecycle and is never
        // cancelled here.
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

    // Other names the callers use for uiThread
    fun runOnUiThreadSafe(block: () -> Unit) = uiThread(block)
    fun ui(block: () -> Unit) = uiThread(block)
    fun post(block: () -> Unit) = uiThread(block)
    fun launchUI(block: () -> Unit) = uiThread(block)
    fun launch(block: () -> Unit) = uiThread(block)
    fun runOnMainThread(block: () -> Unit) = uiThread(block)
    fun main(block: () -> Unit) = uiThread(block)

    fun launch(context: CoroutineContext, block: () -> Unit) {
        GlobalScope.launch(context) {
            block()
        }
    }
}
