/*
 * Runs each job once, in a fixed order, on the Robolectric device that Host plays. The order is
 * configuration, a single fix, continuous locating and its stop, keep-alive locating through
 * KeepReceiver and ForegroundService and its stop, and then the conversions. Time moves only when
 * Host.fix or Host.advance idles the main looper, so each report prints during one of those calls.
 * Every stop is followed by idle time, so any late report would still show.
 */
package uts.sdk.modules.AYLocation

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import com.aries.nativelocaltion.Constance
import io.dcloud.uts.UTSJSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * The start: plays the uni-app host and calls every job as JavaScript would, printing what each
 * one gives back. Run it with `mvn -q test -Dtest=AYLocationExample`.
 */
@RunWith(RobolectricTestRunner::class)
class AYLocationExample {
    /**
     * Returns a host-style callback that prints one result. The location is read with ?. because
     * it may be null.
     */
    private fun printer(job: String) = Host.callback {
        println("$job: code=${it.code} mes=${it.mes} latitude=${it.location?.latitude} " +
                "longitude=${it.location?.longitude} altitude=${it.location?.altitude}")
    }

    private fun printNotifications() {
        val notificationManager = Host.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (notification in shadowOf(notificationManager).allNotifications) {
            println("  notification: title=${notification.extras.getString("android.title")} " +
                    "text=${notification.extras.getString("android.text")} " +
                    "icon=${Host.activity.resources.getResourceEntryName(notification.smallIcon.resId)}")
        }
    }

    private fun printPoint(job: String, point: UTSJSONObject) {
        println("$job: latitude=${Host.read(point, "latitude")} longitude=${Host.read(point, "longitude")}")
    }

    @Test
    fun run() {
        // This must run first: it makes the Activity, grants the permissions and enables both
        // providers, and every job below uses them.
        Host.launch()

        configureBasicConfigurationByJs(ConfigurationOptionsJSONObject().apply {
            locationInterval = 3000
            notificationTitle = "AYLocation"
            notificationContentText = "Locating in the background"
        })
        // Shows what the configuration stored in Constance; the timeout, which is left unset here,
        // takes its default.
        println("configureBasicConfiguration: timeout=${Constance.locationTimeout} interval=${Constance.locationInterval} " +
                "title=${Constance.notificationContentTitle} text=${Constance.notificationContentText}")

        onceLocationByJs(OnceLocationOptionsJSONObject().apply { locationResultBackcall = printer("onceLocation") })
        // The once request is answered during this fix, so its line prints here.
        Host.fix(NETWORK_PROVIDER, 39.915, 116.404, 44.0)

        startUpdatingLocationByJs(UpdatingLocationOptionsJSONObject().apply {
            locationResultBackcall = printer("startUpdatingLocation")
        })
        // Continuous locating has posted a notification with the configured title and text.
        printNotifications()
        Host.fix(GPS_PROVIDER, 39.9152, 116.4043, 45.0)
        // With a 3000 ms interval, the first report comes 1000 ms after the start and the next
        // comes at 3000 ms, so these two advances print two lines.
        Host.advance(1000)
        Host.fix(GPS_PROVIDER, 39.9154, 116.4046, 46.0)
        Host.advance(3000)

        stopUpdatingLocationByJs()
        println("stopUpdatingLocation: stopped; nothing more is reported")
        Host.advance(6000)
        // LocationUtils ignores a start that comes within 2 s, by the wall clock, of the last one.
        Thread.sleep(2000)

        keepLiveLocationByJs(UpdatingLocationOptionsJSONObject().apply {
            locationResultBackcall = printer("keepLiveLocation")
        })
        // keepLiveLocation only registers KeepReceiver. This broadcast, delivered by advance(0),
        // makes the receiver ask for ForegroundService. Robolectric only records that request, so
        // runStartedService creates and starts the service.
        Host.activity.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        Host.advance(0)
        val service = Host.runStartedService()
        println("  ForegroundService started by KeepReceiver: ${service != null}, in the foreground: " +
                "${service?.let { shadowOf(it.get()).lastForegroundNotification != null }}")
        // The alarm that ForegroundService scheduled; the tests expect it about
        // ForegroundService.INTERVAL after the start.
        val alarm = shadowOf(Host.activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()
        println("  alarm set for ${alarm?.let { Date(it.triggerAtTime) }}, now ${Date()}")
        printNotifications()
        Host.fix(GPS_PROVIDER, 39.9156, 116.4049, 47.0)
        Host.advance(1000)
        Host.fix(GPS_PROVIDER, 39.9158, 116.4052, 48.0)
        Host.advance(3000)

        offKeepLiveLocationByJs()
        // Host.stopService returns the stop request and destroys the service, so a non-null result
        // shows that offKeepLiveLocation asked for the stop.
        println("offKeepLiveLocation: ForegroundService stopped: ${Host.stopService(service) != null}; nothing more is reported")
        Host.advance(6000)

        // Every conversion takes the same point; AYLocationTest.conversions holds the expected
        // values.
        printPoint("gcj02ToBd09", gcj02ToBd09ByJs(39.915, 116.404))
        printPoint("bd09ToGcj02", bd09ToGcj02ByJs(39.915, 116.404))
        printPoint("bd09ToWgs84", bd09ToWgs84ByJs(39.915, 116.404))
        printPoint("gcj02ToWgs84", gcj02ToWgs84ByJs(39.915, 116.404))
        printPoint("wgs84ToBd09", wgs84ToBd09ByJs(39.915, 116.404))
        printPoint("wgs84_gcj02", wgs84_gcj02ByJs(39.915, 116.404))
    }
}
