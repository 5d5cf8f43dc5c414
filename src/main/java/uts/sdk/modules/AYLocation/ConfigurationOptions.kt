package uts.sdk.modules.AYLocation

import io.dcloud.uts.UTSObject

// 基础配置信息
open class ConfigurationOptions(
	// 单次定位超时时间
	var onceLocationTimeout: Number? = null,
	// 设置定位间隔
	var locationInterval: Number? = null,
	// 设置前台服务（FOREGROUND_SERVICE）通知栏标题
	var notificationTitle: String? = null,
	// 设置前台服务（FOREGROUND_SERVICE）通知栏内容
	var notificationContentText: String? = null,
) : UTSObject() {}
