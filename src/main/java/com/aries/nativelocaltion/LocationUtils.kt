/*
 * Wraps Android's LocationManager for two separate kinds of location work. The first is a one-shot
 * request that hands the first fix to a caller's lambda, or null once a countdown expires. The
 * second is continuous network and GPS updates paired with a posted notification. Each kind keeps
 * its own manager and listener fields, built lazily from an Activity on first start and released
 * by its own stop method. Continuous fixes are cached per provider, and latestLocation picks
 * between them by age and network state. Callers share one instance obtained through init().
 */
package com.aries.nativelocaltion

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

/**
 * Private so the single instance comes only from init(), which scheduleUpdates also calls to reach
 * the shared state.
 */
class LocationUtils private constructor() {

    //定位
    private var minTime = 0
    private var locationManager: LocationManager? = null
    private var criteria: Criteria? = null
    private var mLocationListener: LocationListener? = null
    /**
     * Set true by startUpdatingLocation and false by stopLocation; together with isAliveLocation
     * it decides whether each accepted fix triggers scheduleUpdates.
     */
    var isUpdateLocation = false
    /**
     * Latest fix delivered by NETWORK_PROVIDER to the continuous listener; stopLocation clears
     * gpsLocation but leaves this value in place.
     */
    private var networkLocation: Location? = null
    /**
     * Latest fix from any provider other than NETWORK_PROVIDER.
     */
    private var gpsLocation: Location? = null
    private var isGPSEnabled = false
    private var isNetworkEnabled = false
    /**
     * Time of the last fix that passed the continuous listener's 300 ms check; it starts at 0, so
     * the first fix always passes.
     */
    private var lastTime: Long = 0
    /**
     * startContinuousLocation ignores calls made within 2000 ms of the last accepted one.
     */
    private var startLastTime: Long = 0

    //    单次定位
    private var onceLocationManager: LocationManager? = null
    private var onceCriteria: Criteria? = null
    /**
     * Same 2000 ms gate as startLastTime, but for one-shot requests.
     */
    private var startOnceLastTime: Long = 0


    //常驻通知
    private var notificationManager: NotificationManager? = null


    //系统上下文
    private var mActivity: Activity? = null
    private var mNotification: Notification? = null


    /**
     * Cached on the first read of isNetworkAvailable and reused afterwards.
     */
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Null between one-shot requests; stopOnceLocation clears it, so each request builds a fresh
     * listener with its own throttle time.
     */
    private var onceLocationListener: LocationListener? = null


    /**
     * Supplies the fallback context used when a start call or isNetworkAvailable has no activity
     * of its own.
     */
    fun setActivity(activity: Activity) {
        mActivity = activity
    }


    /**
     * While true, stopLocation returns without removing updates or cancelling the notification,
     * and each accepted continuous fix re-requests updates.
     */
    var isAliveLocation = false


    //定时器
    private val countDownTimer: CountDownTimer =
        object : CountDownTimer(Constance.locationTimeout.toLong(), 1000) {
            // Ticks are ignored; only the end of the Constance.locationTimeout ms countdown
            // matters.
            override fun onTick(millisUntilFinished: Long) {

            }

            // A one-shot request that times out gets its callback with no location.
            override fun onFinish() {
                resultBack?.invoke(null)
                stopOnceLocation()
            }
        }
    /**
     * Used only by scheduleUpdates.
     */
    private val handler = WaitHandler()


    //回调位置信息
    var resultBack: ((location: Location?) -> Unit)? = null

    /**
     * locationModel 1 requests the network provider and 2 requests GPS; any other value requests
     * nothing, so the caller gets null when the timer finishes. The same happens when a call comes
     * within 2000 ms of the previous one, because the timer still starts even though no request is
     * made.
     */
    fun startOnceLocation(
        activity: Activity?,
        locationModel: Int,
        operation: (location: Location?) -> Unit
    ) {
        resultBack = operation
        startLocationAtATime(activity, locationModel)
        countDownTimer.start()
    }

    /**
     * activity 只可以传第一次 如果不是第一次还可以传null
     */
    fun startUpdatingLocation(activity: Activity?, notification: Notification) {
        mNotification = notification
        isUpdateLocation = true
        // A null activity falls back to the one set by setActivity or an earlier start. If both
        // are null, nothing starts.
        startContinuousLocation(activity ?: mActivity, notification)
    }

    //是否保活
    fun keepAliveLocation(status: Boolean) {
        // Passing false only clears the flag; it neither starts nor stops any updates.
        isAliveLocation = status
        if (status) {
            stopLocation()
        }
    }

    /**
     * Keeps mLocationListener, so a later start reuses the same listener object. It does not reset
     * startLastTime, so a restart within 2000 ms of the last start is ignored.
     */
    fun stopLocation() {
        if (!isAliveLocation) {
            if (null != locationManager) {
                if (null != mLocationListener) {
                    //移除原有更新
                    locationManager!!.removeUpdates(mLocationListener!!)
                }
                //重置
                locationManager = null
                criteria = null
                isUpdateLocation = false
                notificationManager?.cancel(Constance.SERVICE_ID)
                //移除数据
                gpsLocation = null
            }
        }
    }


    /**
     * resultBack is cleared even when no manager exists, so a late onFinish or fix invokes
     * nothing.
     */
    fun stopOnceLocation() {
        if (null != onceLocationManager) {
            if (null != onceLocationListener) {
                //移除原有更新
                onceLocationManager!!.removeUpdates(onceLocationListener!!)
            }
            //重置
            onceLocationManager = null
            onceCriteria = null
            onceLocationListener = null
        }
        resultBack = null
    }

    private fun initOnceLocationManager(activity: Activity) {
        if (onceLocationManager == null) {
            //Service
            onceLocationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            //定义标准
            onceCriteria = Criteria()
            //是否支持海拔
            onceCriteria?.isAltitudeRequired = true
        }

    }

    private fun initLocationManager(activity: Activity) {
        if (locationManager == null) {
            //Service
            locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            criteria = Criteria()
            //是否支持海拔
            criteria?.isAltitudeRequired = true
        }
    }

    /**
     * onceLastTime starts at 0, so the first fix always passes the 300 ms check and is delivered
     * at once.
     */
    private fun initOnceLocationListener() {
        onceLocationListener = object : LocationListener {
            private var onceLastTime: Long = 0

            override fun onLocationChanged(location: Location) {
                //判断是否更新本地位置信息
                val saveTime = System.currentTimeMillis() - onceLastTime
                if (saveTime > 300) {
                    onceLastTime = System.currentTimeMillis()
                    //回调位置
                    dealWithOnceLocation(location)
                }
            }

            override fun onStatusChanged(
                provider: String,
                status: Int,
                extras: Bundle
            ) {
            }

            override fun onProviderEnabled(provider: String) {
            }

            override fun onProviderDisabled(provider: String) {}
        }
    }

    /**
     * Every fix is cached by provider before the 300 ms check. Throttling therefore affects only
     * whether updates are re-requested: fixes at 1000 ms and 1200 ms both update the cache, but
     * only the first calls scheduleUpdates.
     */
    private fun initContinuousLocationListener() {
        mLocationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                //判断是否更新本地位置信息
                location.provider?.let { provider ->
                    when (provider) {
                        // GPS and any other non-network provider share the gpsLocation slot.
                        LocationManager.NETWORK_PROVIDER -> {
                            networkLocation = location
                        }
                        else -> {
                            gpsLocation = location
                        }
                    }
                }

                val saveTime = System.currentTimeMillis() - lastTime
                if (saveTime > 300) {
                    lastTime = System.currentTimeMillis()
                    if (isAliveLocation || isUpdateLocation) {
                        //重新请求位置更新
                        scheduleUpdates()
                    }
                } else {
                    Log.d("TAG", "时间间隔过短,忽略此次更新")
                }
            }

            override fun onStatusChanged(
                provider: String?,
                status: Int,
                extras: Bundle?
            ) {
            }

            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
    }


    /**
     * A null location skips the callback but still stops the request. That clears resultBack, so
     * the countdown's onFinish later delivers nothing.
     */
    fun dealWithOnceLocation(location: Location?) {
        resultBack?.let {
            location?.let { it1 -> it(it1) }
        }
        stopOnceLocation()
    }

    /**
     * A null activity makes this do nothing; the caller then hears back only through the
     * countdown's null result.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationAtATime(activity: Activity?, locationModel: Int) {
        activity?.let {
            //Service
            if (onceLocationManager == null) {
                initOnceLocationManager(it)
            }
            if (onceLocationListener == null) {
                initOnceLocationListener()
            }
            try {
                // With startOnceLastTime at 10000, a call at 11500 is skipped (1500 ≤ 2000), while
                // a call at 12500 proceeds and stores 12500.
                if (System.currentTimeMillis() - startOnceLastTime > 2000) {
                    startOnceLastTime = System.currentTimeMillis()
                    // These locals shadow the fields of the same name, so one-shot checks leave
                    // the continuous state untouched.
                    val isGPSEnabled = onceLocationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
                    val isNetworkEnabled = (onceLocationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER))?:false
                    if (isGPSEnabled || isNetworkEnabled) {
                        //判断是否可以获取位置信息
                        when (locationModel) {
                            1 -> {
                                // When the chosen provider is disabled, no request is made and the
                                // result arrives only as null on timeout.
                                if (isNetworkEnabled) {
                                    onceLocationListener?.let {
                                        //重新定位
                                        onceLocationManager?.requestLocationUpdates(
                                            LocationManager.NETWORK_PROVIDER,
                                            minTime.toLong(),
                                            0f,
                                            it
                                        )
                                    }

                                }
                            }
                            2 -> {
                                if (isGPSEnabled) {
                                    onceLocationListener?.let {
                                        //重新定位
                                        onceLocationManager?.requestLocationUpdates(
                                            LocationManager.GPS_PROVIDER,
                                            minTime.toLong(),
                                            0f,
                                            it
                                        )
                                    }
                                }
                            }

                        }
                    }
                }
            } catch (e: SecurityException) {
                // A missing location permission lands here; no callback fires except the timeout's
                // null.
                e.printStackTrace()
            }
        }

    }


    // 常驻通知定位
    @SuppressLint("MissingPermission")
    fun startContinuousLocation(activity: Activity?, notification: Notification) {
        // A null activity with no stored mActivity does nothing beyond saving the notification.
        mNotification = notification
        (activity ?: mActivity)?.let {
            // Kept, so later starts may pass null and isNetworkAvailable has a context.
            mActivity = it
            if (locationManager == null) {
                initLocationManager(it)
            }
            if (mLocationListener == null) {
                initContinuousLocationListener()
            }
            try {
                // Both providers are checked at every accepted start, and the fields keep those
                // results until the next accepted start.
                if (System.currentTimeMillis() - startLastTime > 2000) {
                    startLastTime = System.currentTimeMillis()
                    isGPSEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)?:false
                    isNetworkEnabled = locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER)?:false

                    if (isGPSEnabled || isNetworkEnabled) {
                        //获取最适合定位类型
                        criteria?.let { locationManager?.getBestProvider(it, true) }

                        //判断是否支持基站
                        if (isNetworkEnabled) {
                            // Both enabled providers feed the same listener, which sorts fixes
                            // into networkLocation or gpsLocation by their provider.
                            mLocationListener?.let {
                                //重新定位
                                locationManager?.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER,
                                    minTime.toLong(),
                                    0f,
                                    it
                                )
                            }
                        }

                        if (isGPSEnabled) { //谷歌
                            mLocationListener?.let {
                                //重新定位
                                locationManager?.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    minTime.toLong(),
                                    0f,
                                    it
                                )
                            }
                        }

                        // The NotificationManager comes from the activity on first use and is
                        // kept; stopLocation and destory use it to cancel.
                        if (notificationManager == null) {
                            notificationManager = it.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        }
                        // The fixed id SERVICE_ID means repeated starts replace one notification. It is
                        // posted only when some provider is enabled.
                        notificationManager?.notify(Constance.SERVICE_ID, notification)
                    }
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
    }


    //解析返回数据
    fun locationToMap(location: Location?): Map<String, Any> {
        // Starts as a failure result with code 400 and overwrites it with 200, the coordinates and
        // the success message only when the location is non-null.
        val map = HashMap<String, Any>()
        map["code"] = 400
        map["mes"] = "定位失败"
        if (location != null) {
            map["latitude"] = location.latitude
            map["longitude"] = location.longitude
            map["altitude"] = location.altitude
            map["code"] = 200
            map["mes"] = "定位成功"
        }
        return map
    }


    //重新请求位置更新
    fun scheduleUpdates() {
        // sleep only queues message 0 for 1000 ms later, replacing any pending one, and
        // handleMessage ignores it; the requests below run immediately. Both use minTime 0 and
        // distance 0f.
        handler.sleep(1000)
        try {
            // Each provider is re-requested only if it is enabled at this moment; if the listener
            // or manager has been cleared by stopLocation or destory, nothing is requested.
            init().mLocationListener?.let { locationListener ->
                init().locationManager?.let { locationManager ->
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) //是否支持基站
                        init().locationManager?.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            init().minTime.toLong(),
                            0f,
                            locationListener
                        )
                }

            }
            init().mLocationListener?.let { locationListener ->
                init().locationManager?.let { locationManager ->
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) //是否gps可用
                        init().locationManager?.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            init().minTime.toLong(),
                            0f,
                            locationListener
                        )
                }
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    val isNetworkAvailable : Boolean
        get() {
            // Requires setActivity or a start with an activity beforehand. With mActivity null,
            // the cast to ConnectivityManager throws.
            if (connectivityManager == null) {
                connectivityManager =
                    mActivity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            }
            val networkInfo = connectivityManager!!.activeNetworkInfo
            val networkType = networkInfo?.type
            // && binds tighter than ||, so this is true only for an active Wi-Fi or mobile
            // network; no active network or any other type gives false.
            return networkType != null && networkType == ConnectivityManager.TYPE_WIFI || networkType != null && networkType == ConnectivityManager.TYPE_MOBILE
        }


    /**
     * A GPS fix whose time is 3000 ms old is returned. At 8000 ms old, networkLocation is returned
     * if Wi-Fi or mobile is active, otherwise null. This getter reads isNetworkAvailable, so it
     * needs a context set beforehand.
     */
    val latestLocation: Location?
        get() {
            if (null == gpsLocation) { //没有GPS位置
                return networkLocation
            }
            val time = System.currentTimeMillis() - gpsLocation!!.time //计算时间差
            return when {
                time < 5000 -> {
                    //5秒以内返回GPS位置
                    gpsLocation
                }
                isNetworkAvailable -> { //网络可用,返回基站定位
                    networkLocation
                }
                else -> {
                    //网络不可用返回空
                    null
                }
            }
        }

    //获取基站位置
    fun getNetLocation(): Location? {
        return networkLocation
    }

    //获取GPS位置
    fun getGpsLocation(): Location? {
        return gpsLocation
    }

    //销毁
    fun destory() {
        // Unlike stopLocation, this ignores isAliveLocation and also drops the listener. It leaves
        // isUpdateLocation, the cached locations and any one-shot request unchanged.
        if (null != locationManager) {
            if (null != mLocationListener) {
                //移除原有更新
                locationManager!!.removeUpdates(mLocationListener!!)
                mLocationListener = null
            }
            //重置
            locationManager = null
            criteria = null
            notificationManager?.cancel(Constance.SERVICE_ID)
        }
    }


    companion object {
        //懒加载,双重校验锁
        @Volatile
        private var instance: LocationUtils? = null

        fun init(): LocationUtils {
            // The volatile read avoids locking once the instance exists; the second check inside
            // synchronized stops two threads that both saw null from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: LocationUtils().apply { instance = this }
            }
        }
    }


    /**
     * Runs on the main looper; handleMessage has no cases, so queued messages have no effect.
     */
    class WaitHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
            }
        }

        fun sleep(delayMillis: Long) {
            // Removing message 0 first keeps at most one pending message.
            removeMessages(0)
            val msg = obtainMessage(0)
            sendMessageDelayed(msg, delayMillis)
        }
    }
}
