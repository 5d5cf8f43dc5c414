/*
 * Holds the one-shot result callback as a UTSCallback on a JSON object.
 */
package uts.sdk.modules.AYLocation

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class OnceLocationOptionsJSONObject : UTSJSONObject() {
    open var locationResultBackcall:UTSCallback? = null
}
