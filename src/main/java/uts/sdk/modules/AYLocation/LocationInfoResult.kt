package uts.sdk.modules.AYLocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 定位回调结果实体
 */
open class LocationInfoResult(
    // 定位信息
    var location: LocationInfo? = null,

    // 结果码
    @JsonNotNull
    var code: Number,

    // 信息
    @JsonNotNull
    var mes: String,
) : UTSObject() {

}
