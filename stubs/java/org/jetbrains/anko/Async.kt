// Stand-in for Anko's async, which no registry serves: the block runs off the main thread, then its
// uiThread block runs on the main thread.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * One thread: tasks wait in turn, unlike Anko's pool.
 */
private val ankoExecutor = Executors.newSingleThreadExecutor()

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    val receiver = weakRef.get() ?: return
    Handler(Looper.getMainLooper()).post { f(receiver) }
}

fun <T> T.async(task: AnkoAsyncContext<T>.() -> Unit): Future<*> {
    val context = AnkoAsyncContext(WeakReference(this))
    return ankoExecutor.submit {
        try {
            context.task()
        } catch (e: Exception) {
            Log.e("Anko", "async task failed", e)
        }
    }
}
