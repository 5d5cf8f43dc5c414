/*
 * Converts a point between WGS-84, GCJ-02 and BD-09 with closed-form formulas and keeps no state.
 * WGS-84 and GCJ-02 differ by the offset that offset computes at the given point, which is added
 * one way and subtracted the other. GCJ-02 and BD-09 differ by a small twist of the point's polar
 * form plus a fixed shift. BD-09 to WGS-84 chains the two steps through GCJ-02.
 */
package com.aries.nativelocaltion

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Conversions between WGS-84, GCJ-02 and BD-09. Each takes (latitude, longitude) and returns
 * [latitude, longitude].
 */
object ConverterUtils {

    // Krasovsky ellipsoid
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323
    private const val X_PI = PI * 3000.0 / 180.0

    /**
     * For (39.915, 116.404) the offset is about (+0.001404, +0.006244), which gives (39.916404,
     * 116.410244).
     */
    fun wgs84_gcj02(latitude: Double, longitude: Double): DoubleArray {
        val offset = offset(latitude, longitude)
        return doubleArrayOf(latitude + offset[0], longitude + offset[1])
    }

    /**
     * The offset is taken at the GCJ-02 input itself, so (39.915, 116.404) gives (39.913596,
     * 116.397756).
     */
    fun gcj02_wgs84(latitude: Double, longitude: Double): DoubleArray {
        val offset = offset(latitude, longitude)
        return doubleArrayOf(latitude - offset[0], longitude - offset[1])
    }

    fun gcj02_bd09(latitude: Double, longitude: Double): DoubleArray {
        // The point is read in polar form with x = longitude and y = latitude. The radius and the
        // angle each get a small term in the other coordinate, then latitude shifts by 0.006 and
        // longitude by 0.0065.
        val z = sqrt(longitude * longitude + latitude * latitude) + 0.00002 * sin(latitude * X_PI)
        val theta = atan2(latitude, longitude) + 0.000003 * cos(longitude * X_PI)
        return doubleArrayOf(z * sin(theta) + 0.006, z * cos(theta) + 0.0065)
    }

    fun bd09_gcj02(latitude: Double, longitude: Double): DoubleArray {
        // Removes the fixed shift first, then applies the same terms with the opposite sign at the
        // shifted point.
        val x = longitude - 0.0065
        val y = latitude - 0.006
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * X_PI)
        val theta = atan2(y, x) - 0.000003 * cos(x * X_PI)
        return doubleArrayOf(z * sin(theta), z * cos(theta))
    }

    fun bd09_wgs84(latitude: Double, longitude: Double): DoubleArray {
        val gcj02 = bd09_gcj02(latitude, longitude)
        return gcj02_wgs84(gcj02[0], gcj02[1])
    }

    // The GCJ-02 offset [dLatitude, dLongitude] at a point; none outside China.
    private fun offset(latitude: Double, longitude: Double): DoubleArray {
        // A point outside this rectangle gets a zero offset, so the WGS-84 and GCJ-02 conversions
        // return it unchanged.
        if (longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271) {
            return doubleArrayOf(0.0, 0.0)
        }
        val x = longitude - 105.0
        val y = latitude - 35.0
        val wave = (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) + wave +
                (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
                (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        var dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) + wave +
                (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
                (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        val radLat = latitude / 180.0 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        // Divides by the meridian radius times PI/180 here, and by the parallel's radius on the
        // next line, to turn the series values into degrees.
        dLat = dLat * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        dLng = dLng * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
        return doubleArrayOf(dLat, dLng)
    }
}
