package uts.sdk.modules.AYLocation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.aries.nativelocaltion.ForegroundService

/**
 * Registered by keepLiveLocation for system broadcasts; each one (re)starts ForegroundService,
 * which runs keep-alive locating.
 */
class KeepReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent?) {
		val service = Intent(context, ForegroundService::class.java)
		service.action = ForegroundService.Companion.ACTION.STARTFOREGROUND_ACTION
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(service)
		} else {
			context.startService(service)
		}
	}
}
