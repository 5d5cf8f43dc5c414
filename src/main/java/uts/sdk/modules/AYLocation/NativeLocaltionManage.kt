/*
 * Wraps native location for a UTS plugin in three modes: one-shot fixes, continuous updates, and a
 * keep-alive mode that also registers a broadcast receiver. Each start method asks for permissions
 * through hasPermission, then starts LocationUtils. Continuous and keep-alive results come from
 * timers that read LocationUtils.init().latestLocation and pass a LocationInfoResult to the
 * caller's callback. Continuous and keep-alive modes refuse to start while the other runs and
 * report conflictCode. Values set by configureBasicConfiguration in Constance are read only when a
 * mode starts, so it must be called before the start method it should affect.
 */
package uts.sdk.modules.AYLocation

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.location.Location
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Build

import com.aries.nativelocaltion.Constance
import com.aries.nativelocaltion.ForegroundService
import com.aries.nativelocaltion.LocationUtils
import com.aries.nativelocaltion.R

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSAndroidHookProxy
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.clearInterval
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setInterval
import io.dcloud.uts.setTimeout

/**
 * Singleton reached through getInstance, so the timer ids, the receiver and the channel flag are
 * shared by every caller.
 */
class NativeLocaltionManage private constructor() : UTSAndroidHookProxy {
	/**
	 * Result code sent instead of 200 or 400 when one mode is refused because the other is
	 * running.
	 */
	private var conflictCode = 333
	private var notificationManager: NotificationManager? = null
	/**
	 * Set after the channel is created, so buildNotification creates the channel at most once for
	 * this instance.
	 */
	private var isCreateChannel: Boolean = false
	private var keepReceiver: KeepReceiver? = null

	override fun onCreate(application: Application) {
		console.log("AppHookProxy\", \"AppHookProxy--onCreate---")
		if (UTSAndroid.isPrivacyAgree()) {
			console.log("AppHookProxy--onCreate---isPrivacyAgree")
		}
	}

	companion object {
		private var instance: NativeLocaltionManage? = null
		fun getInstance(): NativeLocaltionManage {
			if (instance == null) {
				instance = NativeLocaltionManage()
			}
			return instance!!
		}
	}
	/**
	 * Resolves with whether every permission was granted. Background permission is only requested
	 * from Android Q, where it exists; from Android R it must be asked for on its own, after the
	 * others.
	 */
	private fun hasPermission(isBackgoundLocation:Boolean = false): UTSPromise<Boolean> {
		// The promise always resolves and never rejects; a refused or failed request gives false.
		return UTSPromise { resolve, reject ->
			var permissions = _uA(
				"android.permission.ACCESS_FINE_LOCATION",
				"android.permission.ACCESS_COARSE_LOCATION"
			)
			if (isBackgoundLocation == true && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
				permissions.add("android.permission.ACCESS_BACKGROUND_LOCATION")
			}
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
				permissions.add("android.permission.SCHEDULE_EXACT_ALARM")
			}
			if (permissions.length > 0) {
				UTSAndroid.requestSystemPermission(
					UTSAndroid.getUniActivity()!!,
					permissions,
					fun(allRight, _) {
						if (allRight && isBackgoundLocation == true && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
							UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, _uA("android.permission.ACCESS_BACKGROUND_LOCATION"),
								fun(granted, _) { resolve(granted) }, fun(_, _) { resolve(false) })
						} else {
							resolve(allRight)
						}
					},
					fun(_, _) {
						resolve(false)
					})
			}
		}
	}
	/**
	 * Options of the running mode; offInterval clears it, so the timers use their own captured
	 * copy instead.
	 */
	private var updatingLocationOptions: UpdatingLocationOptions?= null;
	fun configureBasicConfiguration(options:ConfigurationOptions) {
		// Null fields fall back to defaults: 5000 ms timeout and 10000 ms interval.
		Constance.locationTimeout =  (options.onceLocationTimeout as Int?) ?: 5000;
		Constance.locationInterval =  (options.locationInterval as Int?) ?: 10000;
		Constance.notificationContentTitle =  options.notificationTitle ?: "后台定位功能";
		Constance.notificationContentText =  options.notificationContentText ?:"正在后台定位";
	}

	fun onceLocation(options:OnceLocationOptions) {
		val locationOnceType = 1;
		// While either mode runs, the cached latest fix is returned at once and no new fix is
		// requested.
		if (LocationUtils.init().isAliveLocation || LocationUtils.init().isUpdateLocation ) {
			val locationInfo =  location2LocationInfo(LocationUtils.init().latestLocation);
			// Status is 200 when a longitude is present, else 400, for example when no fix has
			// been stored yet.
			val result = LocationInfoResult(locationInfo, if (locationInfo.longitude != null) 200 else 400, if (locationInfo.longitude != null) "定位成功" else "定位失败");
			options.locationResultBackcall?.invoke(result)
		} else {
			hasPermission().then { granted ->
				if (granted) {
					LocationUtils.init().setActivity(activity = UTSAndroid.getUniActivity()!!);
					LocationUtils.init().startOnceLocation(activity = UTSAndroid.getUniActivity()!!, locationModel = locationOnceType, operation = fun(location:Location?){
						val locationInfo =  location2LocationInfo(location);
						val result = LocationInfoResult(locationInfo, if (locationInfo.longitude != null) 200 else 400, if (locationInfo.longitude != null) "定位成功" else "定位失败");
						options.locationResultBackcall?.invoke(result)
					})
				} else {
					// Permission refused: there is no location info, only status 400.
					options.locationResultBackcall?.invoke(LocationInfoResult(null, 400, "定位失败"))
				}
			}
		}
	}
	fun startUpdatingLocation(options:UpdatingLocationOptions) {
		if (LocationUtils.init().isAliveLocation) {
			options.locationResultBackcall?.invoke(LocationInfoResult(null, this.conflictCode, "正在保活定位，不允许连续定位"))
		} else {
			this.updatingLocationOptions = options;
			// A null flag counts as false, so background permission is not requested.
			val background = options.enableBackgroundLocation ?: false;
			hasPermission(background).then { granted ->
				if (granted) {
					LocationUtils.init().setActivity(activity = UTSAndroid.getUniActivity()!!)
					LocationUtils.init().startUpdatingLocation(activity =   UTSAndroid.getUniActivity(),notification= buildNotification())
					// The field is read when permission resolves; if stopUpdatingLocation ran
					// first it is null and the timers report nothing.
					this.startInterval(updatingLocationOptions)
				} else {
					options.locationResultBackcall?.invoke(LocationInfoResult(null, 400, "定位失败"))
				}
			}
		}
	}

	fun stopUpdatingLocation() {
		this.updatingLocationOptions = null;
		LocationUtils.init().stopLocation()
		this.offInterval()
	}

	private var timerID: Number = -1;
	private var timeoutId: Number = -1;

	/**
	 * Reports once after 1000 ms, then every Constance.locationInterval ms; with 10000 this gives
	 * reports at 1 s, 10 s, 20 s and so on.
	 */
	private fun startInterval(options:UpdatingLocationOptions?) {
		// Clears any earlier timers so that a restart never leaves two intervals reporting.
		this.offInterval()
		timeoutId = setTimeout(fun(){
			val locationInfo =  location2LocationInfo(LocationUtils.init().latestLocation);	
			val result = LocationInfoResult(locationInfo, if (locationInfo.longitude != null) 200 else 400, if (locationInfo.longitude != null) "定位成功" else "定位失败");
			options?.locationResultBackcall?.invoke(result)
			clearTimeout(timeoutId);
			// Resetting the id keeps offInterval from clearing a timeout that has already fired.
			timeoutId = -1;
		},1000)
		this.timerID = setInterval(fun(){
			val locationInfo =  location2LocationInfo(LocationUtils.init().latestLocation);	
			val result = LocationInfoResult(locationInfo, if (locationInfo.longitude != null) 200 else 400, if (locationInfo.longitude != null) "定位成功" else "定位失败");
			options?.locationResultBackcall?.invoke(result)
		},Constance.locationInterval)
	}

	private fun offInterval() {
		// -1 means no interval or timeout is running.
		if (!numberEquals(this.timerID, -1)) {
			clearInterval(this.timerID)
			this.timerID = -1;
		}
		if (!numberEquals(this.timeoutId, -1)) {
			clearTimeout(this.timeoutId)
			this.timeoutId = -1;
		}
		// Also drops the stored options, including when startInterval calls this first.
		this.updatingLocationOptions = null;
	}
	

	/**
	 * A null location leaves LocationInfo at its defaults; callers treat a null longitude as a
	 * failed fix.
	 */
	private fun location2LocationInfo(loc: Location?):LocationInfo  {
		val locationInfo = LocationInfo()
		if (loc != null) {
			locationInfo.latitude = loc.latitude
			locationInfo.longitude = loc.longitude
			locationInfo.altitude = loc.altitude
		}
		return locationInfo
	}
	fun keepLiveLocation(options:UpdatingLocationOptions) {
		// Refused while continuous updates run; the caller gets conflictCode and nothing is
		// started.
		if (LocationUtils.init().isUpdateLocation) {
			options.locationResultBackcall?.invoke(LocationInfoResult(null, this.conflictCode, "正在连续定位，不允许保活定位"))
		} else {
			this.updatingLocationOptions = options;
			// Keep-alive always asks for background location as well.
			hasPermission(true).then { granted ->
				if (granted) {
					LocationUtils.init().setActivity(activity = UTSAndroid.getUniActivity()!!);
					LocationUtils.init().keepAliveLocation(status = true)
					// A receiver left from an earlier start is let go before a new one takes its place.
					this.keepReceiver?.let { UTSAndroid.getUniActivity()!!.unregisterReceiver(it) }
					this.keepReceiver = KeepReceiver();
					this.intentFilterAlive = IntentFilter()
					this.intentFilterAlive?.addAction(Intent.ACTION_TIME_CHANGED)
					this.intentFilterAlive?.addAction(Intent.ACTION_DATE_CHANGED)
					this.intentFilterAlive?.addAction(Intent.ACTION_TIME_TICK)
					this.intentFilterAlive?.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION)
					this.intentFilterAlive?.addAction(Intent.ACTION_USER_PRESENT)
					this.intentFilterAlive?.addAction(Intent.ACTION_BOOT_COMPLETED)
					this.intentFilterAlive?.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
					this.intentFilterAlive?.addAction(Intent.CATEGORY_LAUNCHER)
					// Cleared before the receiver is registered; offKeepLiveLocation sets it back
					// to true.
					Constance.isOffKeepLive = false;
					// A failed registration is only logged, and the timers still start below.
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							UTSAndroid.getUniActivity()!!.registerReceiver(this.keepReceiver, this.intentFilterAlive, Context.RECEIVER_EXPORTED)
						} else {
							UTSAndroid.getUniActivity()!!.registerReceiver(this.keepReceiver, this.intentFilterAlive)
						}
					} catch(e: Throwable) {
						console.log(e);
					}
					this.startInterval(updatingLocationOptions)
				} else {
					options.locationResultBackcall?.invoke(LocationInfoResult(null, 400, "定位失败"))
				}
			}
		}
	}
	fun offKeepLiveLocation() {
		// Without an activity, only the timers are stopped; the service and receiver are left as
		// they are.
		if (UTSAndroid.getUniActivity() != null) {
			// Set before the service is stopped.
			Constance.isOffKeepLive = true;
			LocationUtils.init().keepAliveLocation(status = false)
			UTSAndroid.getUniActivity()!!.stopService(Intent(UTSAndroid.getUniActivity()!!, ForegroundService::class.java))
			if (this.keepReceiver != null) {
				UTSAndroid.getUniActivity()!!.unregisterReceiver(this.keepReceiver!!)
				this.keepReceiver = null
			}
		}
		this.offInterval()
	}
	
	private var intentFilterAlive:IntentFilter? = null
	private var NOTIFICATION_CHANNEL_NAME = "BackgroundLocation"
	/**
	 * Built on each continuous start, so the title and text come from the current Constance
	 * values.
	 */
	private fun buildNotification():Notification {
		val builder:Notification.Builder
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//获取NotificationManager实例
			if (notificationManager == null) {
				notificationManager = UTSAndroid.getUniActivity()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			}
			// The package name serves as the channel id, giving one channel per app.
			val channelId = UTSAndroid.getUniActivity()!!.getPackageName()
			//如果Notification channel还未存在，创建一个Notification channel
			if (!this.isCreateChannel) {
				val notificationChannel = NotificationChannel(
					channelId,
					NOTIFICATION_CHANNEL_NAME, //用户可以看到的通知渠道的名字.
					NotificationManager.IMPORTANCE_DEFAULT
				)
				//LED灯
				notificationChannel.enableLights(true)
				notificationChannel.setLightColor(Color.BLUE)
				notificationChannel.setShowBadge(true)
				this.notificationManager!!.createNotificationChannel(notificationChannel)
				this.isCreateChannel = true
			}
			// Android O and later need a channel id; older versions build without one.
			builder = Notification.Builder(UTSAndroid.getAppContext()!!, channelId)
		} else {
			builder = Notification.Builder(UTSAndroid.getAppContext()!!)
		}

		builder.setAutoCancel(true)
			.setOngoing(true)
			.setSmallIcon(R.drawable.logo)
			.setCategory(Notification.CATEGORY_SERVICE)
			.setContentTitle(Constance.notificationContentTitle)
			.setContentText(Constance.notificationContentText)
			.setPriority(Notification.PRIORITY_LOW)
			.setWhen(System.currentTimeMillis()) //指定通知的即时事件值

		return builder.build()
	}
}
