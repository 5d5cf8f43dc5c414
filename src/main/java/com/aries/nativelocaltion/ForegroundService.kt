/*
 * Runs an Android service that keeps location tracking going in the foreground and restarts itself
 * on a timer. onStartCommand picks a branch from the intent's action: a null intent or action, or
 * the start action, puts the service in the foreground, while the stop action tears it down and
 * returns at once. Otherwise it then takes a wake lock and a Wi-Fi lock, starts continuous
 * location with the notification that startInForeground built, and schedules a one-shot alarm that
 * sends the start action again. onDestroy undoes this: it ends location, cancels that same alarm
 * and releases both locks.
 */
package com.aries.nativelocaltion

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

/**
 * 前台服务
 * 功能：没有服务界面   保活方案
 */
class ForegroundService : Service() {

    private lateinit var mNotification : Notification
    //电源锁
    private lateinit var wakeLock : PowerManager.WakeLock
    private lateinit var wifiLock : WifiManager.WifiLock

    companion object {
        /**
         * Also the notification id for InnerService, so both services post under one id.
         */
        private const val SERVICE_ID = 2023

        private const val TAG = "ForegroundService"

        private const val NOTIFICATION_CHANNEL_ID = "999"
        private const val NOTIFICATION_CHANNEL_NAME = "Test"
        private const val NOTIFICATION_CHANNEL_DESC = "Testing"

        /**
         * 10*60*1000 = 600,000 ms, so the alarm fires ten minutes after each start.
         */
        const val INTERVAL : Long = 10*60*1000

        object ACTION {
            const val STARTFOREGROUND_ACTION = "com.action.startforeground"
            const val STOPFOREGROUND_ACTION = "com.action.stopforeground"
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("ForegroundServiceNew", "开启ForegroundService")
    }

    /**intent = null -->服务异常重启    flags=START_STICKY     != null -->系统alarm的定时启动*/
    @SuppressLint("WakelockTimeout")
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        when {
            // With START_STICKY the system recreates a killed service and calls this with a null
            // intent, so this branch handles that restart and then falls through to the lock and
            // location steps below.
            intent == null || action == null -> {
                startInForeground()
                Log.e(TAG,("\n" +
                        "\t\t\t\t==========================\n" +
                        "\t\t\t\t异常退出，重启服务\n" +
                        "\t\t\t\t==========================\n" +
                        "\t\t\t\t").trimIndent())
            }
            action == ACTION.STARTFOREGROUND_ACTION -> { //开启前台服务
                Log.i(TAG, "Received Start Foreground Intent")
                startInForeground()
            }
            action == ACTION.STOPFOREGROUND_ACTION -> { //结束前台服务
                Log.i(TAG, "Received Stop Foreground Intent")
                // Returning here skips the locks, location and alarm below; stopSelf leads to
                // onDestroy, which cancels the pending alarm, and START_NOT_STICKY keeps the
                // system from recreating the service.
                stopForeground(true)
                stopSelf()
                return START_NOT_STICKY
            }
        }

        //电源锁
        val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (powerManager != null) {
            // The lock of an earlier start is let go, so that only one is held.
            if (::wakeLock.isInitialized && wakeLock.isHeld) wakeLock.release()
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "foregroundservice: mywakelock"
            )
            // 1000L makes the product a Long: 1000*60*60*24*365 = 31,536,000,000 ms, which would
            // overflow an Int.
            wakeLock.acquire(1000L * 60 * 60 * 24 * 365) // 365天
        }

        val wifiManager = applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wifiManager != null) {
            if (::wifiLock.isInitialized && wifiLock.isHeld) wifiLock.release()
            wifiLock = wifiManager.createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "Gaode location"
            )
            // Acquired without a timeout; it stays held until the next start replaces it or
            // onDestroy releases it.
            wifiLock.acquire()
        }

        Log.d(TAG, "onStartCommand: 进来了")
        startLocation()

        /**开启alarm定时任务*/
        startAlarmTask()

        return START_STICKY
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun startAlarmTask() {
        val alarmService = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        if (alarmService != null) {
            val needTime = System.currentTimeMillis() + INTERVAL
            val intent = Intent(this, ForegroundService::class.java)
            intent.action = ACTION.STARTFOREGROUND_ACTION
            // Request code 0, this component and this action must match the intent built in
            // onDestroy, or cancel there would not find this alarm; FLAG_UPDATE_CURRENT reuses the
            // existing PendingIntent, so each start replaces the previous alarm.
            val operation =
                PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // The alarm is one-shot. Each start schedules the next one, so the restarts repeat every
            // INTERVAL until the service is stopped.
            alarmService.setExact(AlarmManager.RTC_WAKEUP, needTime, operation)
        }
    }

    @SuppressLint("Wakelock", "WakelockTimeout")
    @RequiresApi(Build.VERSION_CODES.O)
    private fun startInForeground() {
        // When keep-alive is off, mNotification is left unset; startLocation checks the same flag,
        // so it returns before reading it.
        if (Constance.isOffKeepLive) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; creating one with an id that already exists does
            // not add a second channel, so repeated starts are harmless.
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW
            )
            channel.description = NOTIFICATION_CHANNEL_DESC
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.createNotificationChannel(channel)

            mNotification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(Constance.notificationContentTitle)
                .setContentText(Constance.notificationContentText)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .build()
            startForeground(SERVICE_ID, mNotification)
        } else {
            // Below API 26 a bare Notification is used, and InnerService is started alongside.
            mNotification = Notification()
            startForeground(SERVICE_ID, mNotification)
            startService(Intent(this, InnerService::class.java))
        }
    }

    /**
     * 给 API < 26 的平台上用的灰色保活手段
     */
    class InnerService : Service() {
        override fun onCreate() {
            super.onCreate()
            Log.d("InnerServiceNew", "开启InnerService")
        }

        override fun onBind(intent: Intent?): IBinder? {
            return null
        }

        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            // Goes foreground under the outer service's id, then at once drops foreground state
            // with its notification and stops itself, so each start is short-lived.
            startForeground(SERVICE_ID, Notification())
            stopForeground(true)
            stopSelf()
            return super.onStartCommand(intent, flags, startId)
        }

        override fun onDestroy() {
            super.onDestroy()
            LocationUtils.init().destory()
            Log.d("InnerServiceNew", "销毁InnerService")
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        LocationUtils.init().destory()
        // Stopped on purpose, so the alarm must not start it again.
        (getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(PendingIntent.getService(this, 0,
            Intent(this, ForegroundService::class.java).setAction(ACTION.STARTFOREGROUND_ACTION), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

        // A lateinit lock that was never set, or a release of a lock not held, throws; the catch
        // turns either case into a log line.
        try {
            wakeLock.release()
            wifiLock.release()
        } catch (e: Exception) {
            Log.e(TAG, "释放锁异常: ${e.message}")
        }
        Log.d("ForegroundServiceNew", "销毁ForegroundService")
    }

    private fun startLocation() {
        if (Constance.isOffKeepLive) return
        // Needs mNotification from startInForeground, so it must run after that call in the same
        // start.
        LocationUtils.init().startContinuousLocation(activity = null, notification = mNotification)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
