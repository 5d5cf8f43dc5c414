/*
 * Options for continuous and keep-alive modes: the background flag and the result callback.
 */
package uts.sdk.modules.AYLocation

import io.dcloud.uts.UTSObject

open class UpdatingLocationOptions(
	open var enableBackgroundLocation: Boolean? = null, // 是否启用后台定位
	open var locationResultBackcall: ((result:LocationInfoResult) -> Unit)? = null
) : UTSObject()
