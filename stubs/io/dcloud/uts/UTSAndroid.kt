// Stand-in for the uni-app host runtime (io.dcloud.uts), which loads this plug-in and can't be had
// here: the host's current Activity, its privacy answer and its permission check.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

object UTSAndroid {
    private var uniActivity: Activity? = null
    private var privacyAgree = false

    /** The host's part: the Activity that the app shows now. */
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    /** The host's part: the user's answer to the host's privacy terms. */
    fun setPrivacyAgree(agree: Boolean) {
        privacyAgree = agree
    }

    fun getUniActivity(): Activity? = uniActivity

    fun getAppContext(): Context? = uniActivity?.applicationContext

    fun isPrivacyAgree(): Boolean = privacyAgree

    /** success(true, permissions) when every one is granted, else fail(false, the denied ones). */
    fun requestSystemPermission(
        context: Activity,
        permissions: UTSArray<String>,
        success: (Boolean, UTSArray<String>) -> Unit,
        fail: (Boolean, UTSArray<String>) -> Unit
    ) {
        val denied = UTSArray<String>()
        permissions.filterTo(denied) { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (denied.isEmpty()) success(true, permissions) else fail(false, denied)
    }
}
