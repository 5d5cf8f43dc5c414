/*
 * Checks each exported job, and the rules behind the jobs, on the Robolectric device that Host
 * plays. Every test starts from a cleared LocationUtils singleton, the default configuration and a
 * new launch. Every test ends by stopping both locating modes, so listeners, receivers, alarms and
 * the service don't carry over. Results from both shared callbacks land in results in call order,
 * and time moves only through Host.fix and Host.advance. The codes seen are 200 for a fix, 400
 * when no fix can be given or permission is denied, and 333 when the other locating mode already
 * runs.
 */
package uts.sdk.modules.AYLocation

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import com.aries.nativelocaltion.Constance
import com.aries.nativelocaltion.ForegroundService
import com.aries.nativelocaltion.LocationUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class AYLocationTest {
    /**
     * Filled in arrival order by both callbacks below, so the tests read codes and fixes by index.
     */
    private val results = mutableListOf<LocationInfoResult>()
    private val updating = UpdatingLocationOptionsJSONObject().apply {
        locationResultBackcall = Host.callback { results.add(it) }
    }
    private val once = OnceLocationOptionsJSONObject().apply {
        locationResultBackcall = Host.callback { results.add(it) }
    }

    @Before
    fun launch() {
        // LocationUtils is one per process: each test starts from a new one.
        LocationUtils::class.java.getDeclaredField("instance").also { it.isAccessible = true }.set(null, null)
        // Empty options reset Constance to its defaults, which undoes whatever an earlier test
        // configured.
        configureBasicConfigurationByJs(ConfigurationOptionsJSONObject())
        // A new Activity for each test, with all permissions granted.
        Host.launch()
    }

    @After
    fun stop() {
        // Both stops are called whether or not the test started that mode.
        stopUpdatingLocationByJs()
        offKeepLiveLocationByJs()
    }

    /**
     * These are getters, so each read goes to the current test's Activity.
     */
    private val notificationManager
        get() = shadowOf(Host.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val alarmManager
        get() = shadowOf(Host.activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    private fun assertFix(result: LocationInfoResult, latitude: Double, longitude: Double, altitude: Double) {
        // Coordinates are compared exactly, because the reported fix is expected to come back
        // unchanged from the simulated one.
        assertEquals(200, result.code)
        assertEquals(latitude, result.location!!.latitude)
        assertEquals(longitude, result.location!!.longitude)
        assertEquals(altitude, result.location!!.altitude)
    }

    // The jobs

    @Test
    fun configureBasicConfiguration() {
        configureBasicConfigurationByJs(ConfigurationOptionsJSONObject().apply {
            onceLocationTimeout = 3000
            locationInterval = 2000
            notificationTitle = "Tracking"
            notificationContentText = "Running"
        })
        assertEquals(3000, Constance.locationTimeout)
        assertEquals(2000, Constance.locationInterval)
        assertEquals("Tracking", Constance.notificationContentTitle)
        assertEquals("Running", Constance.notificationContentText)

        // Empty options bring back the defaults, 5000 ms and 10000 ms, rather than keeping the
        // values just set.
        configureBasicConfigurationByJs(ConfigurationOptionsJSONObject())
        assertEquals(5000, Constance.locationTimeout)
        assertEquals(10000, Constance.locationInterval)
    }

    @Test
    fun onceLocation() {
        onceLocationByJs(once)
        Host.fix(NETWORK_PROVIDER, 39.9, 116.4, 50.0)
        assertEquals(1, results.size)
        assertFix(results[0], 39.9, 116.4, 50.0)

        // While continuous locating runs, the latest fix is answered at once.
        startUpdatingLocationByJs(UpdatingLocationOptionsJSONObject())
        onceLocationByJs(once)
        // Continuous locating has no fix yet, so the once request fails at once with 400 instead
        // of waiting for a fix.
        assertEquals(400, results[1].code)
        Host.fix(NETWORK_PROVIDER, 31.2, 121.5, 4.0)
        onceLocationByJs(once)
        assertFix(results[2], 31.2, 121.5, 4.0)
    }

    @Test
    fun startUpdatingLocation() {
        // Traced: a 3000 ms interval gives reports at 1000 ms, 3000 ms and 6000 ms after the
        // start. So 999 ms shows none, 1000 ms shows one, 3000 ms shows two and 6000 ms shows
        // three.
        configureBasicConfigurationByJs(ConfigurationOptionsJSONObject().apply {
            locationInterval = 3000
            notificationTitle = "Tracking"
        })
        startUpdatingLocationByJs(updating)
        Host.fix(NETWORK_PROVIDER, 39.9, 116.4, 50.0)
        // The continuous-locating notification is posted under id 2023, and its title comes from
        // the configuration.
        val notification = notificationManager.getNotification(2023)
        assertEquals("Tracking", notification.extras.getString("android.title"))

        Host.advance(999)
        assertTrue(results.isEmpty())
        Host.advance(1)
        assertFix(results.single(), 39.9, 116.4, 50.0)
        Host.advance(2000)
        assertEquals(2, results.size)
        Host.advance(3000)
        assertEquals(3, results.size)
    }

    @Test
    fun startUpdatingLocationRefusedWhileKeepAlive() {
        keepLiveLocationByJs(UpdatingLocationOptionsJSONObject())
        startUpdatingLocationByJs(updating)
        // Keep-alive locating blocks continuous locating: there is a single 333 result and no
        // notification.
        assertEquals(333, results.single().code)
        assertNull(notificationManager.getNotification(2023))
    }

    @Test
    fun stopUpdatingLocation() {
        startUpdatingLocationByJs(updating)
        Host.advance(1000)
        assertEquals(1, results.size)

        stopUpdatingLocationByJs()
        Host.advance(30000)
        assertEquals(1, results.size)
        // Stopping unregisters every location listener as well as ending the reports.
        assertTrue(shadowOf(Host.locationManager).locationUpdateListeners.isEmpty())
    }

    @Test
    fun keepLiveLocation() {
        keepLiveLocationByJs(updating)
        // keepLiveLocation starts no service itself; only a broadcast to KeepReceiver does.
        assertNull(Host.runStartedService())
        Host.activity.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        Host.advance(0)
        // Taken just before the service starts; the 1000 ms slack below covers the time the start
        // takes.
        val before = System.currentTimeMillis()
        val service = Host.runStartedService()!!

        assertEquals(Constance.notificationContentTitle,
            shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))
        for (provider in listOf(NETWORK_PROVIDER, GPS_PROVIDER)) {
            // Keep-alive locating listens on both providers, with one listener on each.
            assertEquals(1, shadowOf(Host.locationManager).getLocationUpdateListeners(provider).size)
        }
        val alarm = alarmManager.peekNextScheduledAlarm()!!
        assertTrue(alarm.triggerAtTime - before in ForegroundService.INTERVAL..ForegroundService.INTERVAL + 1000)

        Host.fix(GPS_PROVIDER, 39.9, 116.4, 50.0)
        Host.advance(1000)
        // The first report comes 1000 ms after the service starts. The next comes 10000 ms later,
        // the default interval restored before each test.
        assertFix(results.single(), 39.9, 116.4, 50.0)
        Host.advance(10000)
        assertEquals(2, results.size)
    }

    @Test
    fun keepLiveLocationRefusedWhileUpdating() {
        startUpdatingLocationByJs(UpdatingLocationOptionsJSONObject())
        keepLiveLocationByJs(updating)
        // The request is refused with 333, and KeepReceiver is not registered.
        assertEquals(333, results.single().code)
        assertFalse(shadowOf(Host.activity.application).hasReceiverForIntent(Intent(Intent.ACTION_TIME_TICK)))
    }

    @Test
    fun offKeepLiveLocation() {
        keepLiveLocationByJs(updating)
        Host.activity.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        Host.advance(0)
        val service = Host.runStartedService()
        Host.advance(1000)
        assertEquals(1, results.size)

        offKeepLiveLocationByJs()
        // The stop request names ForegroundService. After it, no listener, TIME_TICK receiver or
        // alarm is left, and no further report comes in 30 s.
        assertEquals(ForegroundService::class.java.name, Host.stopService(service)!!.component!!.className)
        assertTrue(shadowOf(Host.locationManager).locationUpdateListeners.isEmpty())
        assertFalse(shadowOf(Host.activity.application).hasReceiverForIntent(Intent(Intent.ACTION_TIME_TICK)))
        assertNull(alarmManager.peekNextScheduledAlarm())
        Host.advance(30000)
        assertEquals(1, results.size)
    }

    @Test
    fun conversions() {
        fun assertPoint(result: Any, latitude: Double, longitude: Double) {
            // Checked to within 1e-9 degrees, since the formulas are fixed.
            assertEquals(latitude, Host.read(result, "latitude") as Double, 1e-9)
            assertEquals(longitude, Host.read(result, "longitude") as Double, 1e-9)
        }
        // wgs84_gcj02 adds the offset at (39.915, 116.404), about (+0.001404, +0.006244).
        // gcj02ToWgs84 subtracts that same offset, because both take it at the input point.
        assertPoint(wgs84_gcj02ByJs(39.915, 116.404), 39.91640428150164, 116.41024449916938)
        assertPoint(gcj02ToWgs84ByJs(39.915, 116.404), 39.91359571849836, 116.39775550083061)
        assertPoint(gcj02ToBd09ByJs(39.915, 116.404), 39.92133699351022, 116.41036949371029)
        assertPoint(bd09ToGcj02ByJs(39.915, 116.404), 39.90865673957631, 116.39762729119315)
        // This is the bd09ToGcj02 result above, less the GCJ-02 offset at that point of about
        // (0.001404, 0.006244).
        assertPoint(bd09ToWgs84ByJs(39.915, 116.404), 39.907253214522164, 116.3913836995125)
        assertPoint(wgs84ToBd09ByJs(39.915, 116.404), 39.922699552216216, 116.41662724378733)

        // There and back comes within a few metres (1e-4 degrees is about 11 m).
        val gcj = wgs84_gcj02ByJs(31.2304, 121.4737)
        // The back step takes the offset at the GCJ-02 point rather than at the original point, so
        // the round trip isn't exact.
        val back = gcj02ToWgs84ByJs(Host.read(gcj, "latitude") as Double, Host.read(gcj, "longitude") as Double)
        assertEquals(31.2304, Host.read(back, "latitude") as Double, 1e-4)
        assertEquals(121.4737, Host.read(back, "longitude") as Double, 1e-4)

        // Outside China a point stays as it is.
        assertPoint(wgs84_gcj02ByJs(48.8566, 2.3522), 48.8566, 2.3522)
    }

    // The rules the jobs rest on

    @Test
    fun deniedPermissionStartsNothing() {
        // Only fine location is denied, and coarse location and the rest stay granted. Even so,
        // all three jobs answer 400, in call order.
        shadowOf(Host.activity.application).denyPermissions("android.permission.ACCESS_FINE_LOCATION")
        startUpdatingLocationByJs(updating)
        keepLiveLocationByJs(updating)
        onceLocationByJs(once)
        Host.fix(NETWORK_PROVIDER, 39.9, 116.4, 50.0)
        Host.advance(30000)
        assertEquals(listOf(400, 400, 400), results.map { it.code })
        assertTrue(shadowOf(Host.locationManager).locationUpdateListeners.isEmpty())
        assertNull(notificationManager.getNotification(2023))
    }

    @Test
    fun onceLocationTimesOut() {
        onceLocationByJs(once)
        Host.advance(5000)
        // At the default 5000 ms timeout the listener is removed and the single 400 result is
        // given, so the fix after that is not reported.
        assertTrue(shadowOf(Host.locationManager).locationUpdateListeners.isEmpty())
        Host.fix(NETWORK_PROVIDER, 39.9, 116.4, 50.0)
        assertEquals(400, results.single().code)
    }

    @Test
    fun latestLocationChoice() {
        // Started with an activity and no setActivity before.
        LocationUtils.init().startUpdatingLocation(Host.activity, Notification())
        Host.fix(NETWORK_PROVIDER, 31.2, 121.5, 4.0)
        val network = LocationUtils.init().getNetLocation()
        Host.fix(GPS_PROVIDER, 39.9, 116.4, 50.0, ageMillis = 4000)
        // A GPS fix 4000 ms old still beats the network fix, but one 6000 ms old loses to it, so
        // the age cut-off lies between the two.
        assertSame(LocationUtils.init().getGpsLocation(), LocationUtils.init().latestLocation)

        Host.fix(GPS_PROVIDER, 39.9, 116.4, 50.0, ageMillis = 6000)
        assertSame(network, LocationUtils.init().latestLocation)

        // With no active network the choice is null, even though both fixes are stored.
        shadowOf(Host.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .setActiveNetworkInfo(null)
        assertNull(LocationUtils.init().latestLocation)
    }

    @Test
    fun foregroundServiceStartAndStop() {
        keepLiveLocationByJs(UpdatingLocationOptionsJSONObject())
        // A restart after the system killed it comes with a null intent.
        val service = Robolectric.buildService(ForegroundService::class.java, null).create().startCommand(0, 1)
        // startCommand with a null intent still goes foreground under id 2023 and takes a wake
        // lock and a Wi-Fi lock.
        assertEquals(2023, shadowOf(service.get()).lastForegroundNotificationId)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        // wifiLock is private, so it is read by reflection.
        val wifiLock = Host.read(service.get(), "wifiLock") as WifiManager.WifiLock

        // The alarm's restart takes new locks in place of the old ones.
        service.withIntent(Intent(ForegroundService.Companion.ACTION.STARTFOREGROUND_ACTION)).startCommand(0, 2)
        assertFalse(wakeLock.isHeld)
        assertFalse(wifiLock.isHeld)
        val heldWakeLock = ShadowPowerManager.getLatestWakeLock()

        service.withIntent(Intent(ForegroundService.Companion.ACTION.STOPFOREGROUND_ACTION)).startCommand(0, 3)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Stopping takes no new wake lock. The held lock is released only at destroy, which also
        // cancels the alarm.
        assertSame(heldWakeLock, ShadowPowerManager.getLatestWakeLock())
        service.destroy()
        assertFalse(heldWakeLock.isHeld)
        assertNull(alarmManager.peekNextScheduledAlarm())

        // A stop that reaches a service not yet started only stops it.
        val stopped = Robolectric.buildService(ForegroundService::class.java,
            Intent(ForegroundService.Companion.ACTION.STOPFOREGROUND_ACTION)).create().startCommand(0, 1)
        assertTrue(shadowOf(stopped.get()).isStoppedBySelf)
    }
}
