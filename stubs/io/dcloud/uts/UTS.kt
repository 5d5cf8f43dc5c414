// Stand-in for the uni-app host runtime (io.dcloud.uts): the base types, the array, the timers on the
// main looper, console and the Number helpers that the plug-in calls.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.app.Application

open class UTSObject

open class UTSJSONObject

/** A JavaScript function handed in by the host; it takes any arguments. */
abstract class UTSCallback {
    abstract operator fun invoke(vararg args: Any?): Any?
}

annotation class JsonNotNull

/** Called by the host at app launch. */
interface UTSAndroidHookProxy {
    fun onCreate(application: Application)
}

class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size
}

fun <E> _uA(vararg elements: E): UTSArray<E> = UTSArray<E>().apply { addAll(elements) }

private val timers = HashMap<Int, Pair<Handler, Runnable>>()
private var lastTimerId = 0

private fun startTimer(delay: Number, repeat: Boolean, callback: () -> Unit): Number {
    val id = ++lastTimerId
    val handler = Handler(Looper.getMainLooper())
    val runnable = object : Runnable {
        override fun run() {
            if (repeat) handler.postDelayed(this, delay.toLong()) else timers.remove(id)
            callback()
        }
    }
    timers[id] = handler to runnable
    handler.postDelayed(runnable, delay.toLong())
    return id
}

private fun stopTimer(id: Number) {
    timers.remove(id.toInt())?.let { (handler, runnable) -> handler.removeCallbacks(runnable) }
}

fun setTimeout(callback: () -> Unit, delay: Number): Number = startTimer(delay, false, callback)

fun setInterval(callback: () -> Unit, delay: Number): Number = startTimer(delay, true, callback)

fun clearTimeout(id: Number) = stopTimer(id)

fun clearInterval(id: Number) = stopTimer(id)

object console {
    fun log(vararg args: Any?) {
        Log.i("console", args.joinToString(" "))
    }
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
