/*
 * Carries location-update options as a UTSJSONObject subclass: a background-location flag and a
 * result callback.
 */
package uts.sdk.modules.AYLocation

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Both properties start as null, so callers must handle an unset flag or callback.
 */
open class UpdatingLocationOptionsJSONObject : UTSJSONObject() {
    /**
     *　是否开启后台定位
     */
    var enableBackgroundLocation: Boolean? = null
    /**
     *　更新监听回调
     */
    var locationResultBackcall: UTSCallback? = null
}
