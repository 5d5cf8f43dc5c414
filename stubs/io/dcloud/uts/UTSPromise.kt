// Stand-in for the uni-app host runtime's promise (io.dcloud.uts.UTSPromise): the executor runs at
// once; then() gets the resolved value at once or when it comes.
package io.dcloud.uts

import android.util.Log

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var resolved: Result<T>? = null
    private val callbacks = mutableListOf<(T) -> Unit>()

    init {
        executor({ value ->
            if (!settled) {
                settled = true
                resolved = Result.success(value)
                callbacks.forEach { it(value) }
                callbacks.clear()
            }
        }, { reason ->
            if (!settled) {
                settled = true
                // There is no catch(), so a rejection is never handled.
                Log.w("UTSPromise", "Uncaught (in promise) $reason")
            }
        })
    }

    fun then(onFulfilled: (T) -> Unit) {
        val result = resolved
        if (result != null) onFulfilled(result.getOrThrow()) else if (!settled) callbacks.add(onFulfilled)
    }
}
