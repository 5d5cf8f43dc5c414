/*
 * Carries the callback that receives a one-shot location result.
 */
package uts.sdk.modules.AYLocation

import io.dcloud.uts.UTSObject

open class OnceLocationOptions(
    open var locationResultBackcall: ((result:LocationInfoResult) -> Unit)? = null
) : UTSObject()
