/*
 * Exposes location control and coordinate conversion as top-level functions. The control functions
 * forward to the single localtionManage instance, so all of them reach the same object. Each ByJs
 * variant rebuilds typed options from its JSON-object counterpart and then calls the plain
 * variant. The conversion functions pass doubles to ConverterUtils and wrap the returned array
 * with latlngConverToMap.
 */
package uts.sdk.modules.AYLocation

import com.aries.nativelocaltion.ConverterUtils

import io.dcloud.uts.UTSJSONObject

// 获取单例
val localtionManage: NativeLocaltionManage = NativeLocaltionManage.getInstance()

fun configureBasicConfiguration(options: ConfigurationOptions): Unit {
    return localtionManage.configureBasicConfiguration(options)
}

fun onceLocation(options: OnceLocationOptions): Unit {
    return localtionManage.onceLocation(options)
}

fun startUpdatingLocation(options: UpdatingLocationOptions): Unit {
    return localtionManage.startUpdatingLocation(options)
}

fun stopUpdatingLocation(): Unit {
    return localtionManage.stopUpdatingLocation()
}

fun keepLiveLocation(options: UpdatingLocationOptions): Unit {
    return localtionManage.keepLiveLocation(options)
}

fun offKeepLiveLocation(): Unit {
    return localtionManage.offKeepLiveLocation()
}

/**
 * Each conversion turns its Number arguments into doubles, so any Number subtype is accepted, and
 * the result object carries latitude, then longitude.
 */
fun gcj02ToBd09(latitude: Number, longitude: Number): UTSJSONObject {
    return latlngConverToMap(ConverterUtils.gcj02_bd09(latitude.toDouble(), longitude.toDouble()));
}

fun bd09ToGcj02(latitude: Number, longitude: Number): UTSJSONObject {
    return latlngConverToMap(ConverterUtils.bd09_gcj02(latitude.toDouble(), longitude.toDouble()));
}

fun bd09ToWgs84(latitude: Number, longitude: Number): UTSJSONObject {
    return latlngConverToMap(ConverterUtils.bd09_wgs84(latitude.toDouble(), longitude.toDouble()));
}

fun gcj02ToWgs84(latitude: Number, longitude: Number): UTSJSONObject {
    return latlngConverToMap(ConverterUtils.gcj02_wgs84(latitude.toDouble(), longitude.toDouble()));
}

fun wgs84ToBd09(latitude: Number, longitude: Number): UTSJSONObject {
    // No single call is used here. The point goes to GCJ-02 first, and that array's [0] latitude
    // and [1] longitude then feed gcj02_bd09.
    val doubles = ConverterUtils.wgs84_gcj02(latitude.toDouble(), longitude.toDouble());
    return latlngConverToMap(ConverterUtils.gcj02_bd09(doubles[0], doubles[1]));
}

fun wgs84_gcj02(latitude: Number, longitude: Number): UTSJSONObject {
    return latlngConverToMap(ConverterUtils.wgs84_gcj02(latitude.toDouble(), longitude.toDouble()));
}


/**
 * Reads index 0 as latitude and index 1 as longitude. An array shorter than two throws
 * ArrayIndexOutOfBoundsException, and any extra entries are ignored.
 */
fun latlngConverToMap(doubles: DoubleArray): UTSJSONObject {
    return object : UTSJSONObject() {
        // 纬度
        var latitude: Double = doubles[0]

        // 经度
        var longitude: Double = doubles[1]
    }
}

fun configureBasicConfigurationByJs(options: ConfigurationOptionsJSONObject): Unit {
    // The arguments are positional and two pairs share a type, so this order must match the
    // constructor's, or values swap without a compile error.
    val configurationOptions = ConfigurationOptions(
        options.onceLocationTimeout, options.locationInterval, options.notificationTitle,
        options.notificationContentText
    )
    return configureBasicConfiguration(configurationOptions)
}

fun onceLocationByJs(options: OnceLocationOptionsJSONObject): Unit {
    // The lambda reads locationResultBackcall when a result arrives, not at this point; if it is
    // null then, the result is dropped silently.
    val onceLocationOptions = OnceLocationOptions({ locationInfoResult ->
        options.locationResultBackcall?.invoke(locationInfoResult)
    });

    return onceLocation(onceLocationOptions);
}

fun startUpdatingLocationByJs(options: UpdatingLocationOptionsJSONObject): Unit {
    return startUpdatingLocation(
        UpdatingLocationOptions(
            options.enableBackgroundLocation, { locationInfoResult ->
                options.locationResultBackcall?.invoke(locationInfoResult);
            })
    )
}

fun stopUpdatingLocationByJs(): Unit {
    return stopUpdatingLocation()
}

fun keepLiveLocationByJs(options: UpdatingLocationOptionsJSONObject): Unit {
    // Builds the same options as startUpdatingLocationByJs; only the manager method that receives
    // them differs.
    return keepLiveLocation(
        UpdatingLocationOptions(
            options.enableBackgroundLocation, { locationInfoResult ->
                options.locationResultBackcall?.invoke(locationInfoResult);
            })
    )
}

fun offKeepLiveLocationByJs(): Unit {
    return offKeepLiveLocation()
}

/**
 * Each ByJs conversion passes its arguments straight to the plain function with no extra checks.
 */
fun gcj02ToBd09ByJs(latitude: Number, longitude: Number): UTSJSONObject {
    return gcj02ToBd09(latitude, longitude)
}

fun bd09ToGcj02ByJs(latitude: Number, longitude: Number): UTSJSONObject {
    return bd09ToGcj02(latitude, longitude)
}

fun bd09ToWgs84ByJs(latitude: Number, longitude: Number): UTSJSONObject {
    return bd09ToWgs84(latitude, longitude)
}

fun gcj02ToWgs84ByJs(latitude: Number, longitude: Number): UTSJSONObject {
    return gcj02ToWgs84(latitude, longitude)
}

fun wgs84ToBd09ByJs(latitude: Number, longitude: Number): UTSJSONObject {
    return wgs84ToBd09(latitude, longitude)
}

fun wgs84_gcj02ByJs(latitude: Number, longitude: Number): UTSJSONObject {
    return wgs84_gcj02(latitude, longitude)
}
