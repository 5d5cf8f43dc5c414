package uts.sdk.modules.AYLocation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.aries.nativelocaltion.ForegroundService
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * Plays the uni-app host, the device and the parts of Android that Robolectric only records, for
 * the tests and the example.
 */
object Host {
    val permissions = arrayOf(
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_BACKGROUND_LOCATION",
        "android.permission.SCHEDULE_EXACT_ALARM"
    )

    lateinit var activity: Activity
    val locationManager get() = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** What the host does at launch: its Activity, the privacy answer, the granted permissions. */
    fun launch() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        UTSAndroid.setPrivacyAgree(true)
        shadowOf(activity.application).grantPermissions(*permissions)
        NativeLocaltionManage.getInstance().onCreate(activity.application)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** The device reports a fix taken now (or ageMillis ago). */
    fun fix(provider: String, latitude: Double, longitude: Double, altitude: Double, ageMillis: Long = 0) {
        shadowOf(locationManager).simulateLocation(Location(provider).also {
            it.latitude = latitude
            it.longitude = longitude
            it.altitude = altitude
            it.time = System.currentTimeMillis() - ageMillis
        })
        advance(0)
    }

    /** Moves the main looper's clock on, so that timers, fixes and broadcasts come. */
    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the service that startForegroundService or startService asked for, if any. */
    fun runStartedService(): ServiceController<ForegroundService>? {
        val intent = shadowOf(activity.application).nextStartedService ?: return null
        return Robolectric.buildService(ForegroundService::class.java, intent).create().startCommand(0, 1)
    }

    /** Destroys the service once stopService has asked for it; gives what stopService was given. */
    fun stopService(service: ServiceController<ForegroundService>?): Intent? =
        shadowOf(activity.application).nextStoppedService?.also { service?.destroy() }

    /** A JavaScript callback, as the host hands it in. */
    fun callback(onResult: (LocationInfoResult) -> Unit) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            onResult(args[0] as LocationInfoResult)
            return null
        }
    }

    /** Reads a field of a returned object, as the host does when it hands it to JavaScript. */
    fun read(result: Any, name: String): Any? =
        result.javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(result)
}
