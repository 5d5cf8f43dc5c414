/*
 * Holds the four basic configuration fields in JSON-object form; configureBasicConfigurationByJs
 * copies them into ConfigurationOptions.
 */
package uts.sdk.modules.AYLocation

import io.dcloud.uts.UTSJSONObject

open class ConfigurationOptionsJSONObject : UTSJSONObject() {

    open var onceLocationTimeout: Number? = null
    open var locationInterval: Number? = null
    open var notificationTitle: String? = null
    open var notificationContentText: String? = null

}
