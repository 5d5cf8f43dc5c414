package com.aries.nativelocaltion

object Constance {
    /**前台服务*/

    const val SERVICE_ID              = 2023 //用整型随意，不要太小

    //是否关闭保活相关逻辑
    var isOffKeepLive                  = false

    /**地图相关*/
    //定位超时时长 单位毫秒
    var locationTimeout                = 5000

    //逆地址编码超时时长 单位毫秒
    var reGeocodeTimeout               = 5000

    //定位间隔 单位毫秒
    var locationInterval               = 10000

    /**
     * Shown as the title and body of the foreground service notification.
     */
    var notificationContentTitle      = "适配android 8限制后台定位功能"
    var notificationContentText       = "正在后台定位"
}
