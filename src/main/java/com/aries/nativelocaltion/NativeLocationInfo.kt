/*
 * Declares a single callback that receives a location, which may be null.
 */
package com.aries.nativelocaltion

import android.location.Location

interface NativeLocationInfo {
    fun onReceiveLocation(location: Location?)
}
