package uts.sdk.modules.AYLocation

import io.dcloud.uts.UTSObject

/**
 * 单次定位成功返回结果实体
 */
open class LocationInfo(
    // 纬度
    var latitude: Number? = null,

    // 经度
    var longitude: Number? = null,

    // 海拔
    var altitude: Number? = null,

    // 定位类型
    var sourceType: Number? = null,

    ) : UTSObject() {

}
