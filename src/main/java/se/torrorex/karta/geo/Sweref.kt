/*
 * Converts a WGS84 latitude and longitude in degrees to SWEREF 99 TM north and east in metres,
 * using a fixed-length series.
 */
package se.torrorex.karta.geo

import kotlin.math.atan
import kotlin.math.atanh
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

/**
 * SWEREF 99 TM (EPSG:3006): transversal Mercator på GRS80, medelmeridian 15°,
 * skala 0,9996 och 500 000 m östlig förskjutning (Gauss-Krügers formler).
 */
object Sweref {

    data class Point(val north: Double, val east: Double)

    private const val A = 6378137.0
    private const val F = 1 / 298.257222101
    private const val K0 = 0.9996
    private const val LON0 = 15.0
    private const val FALSE_EAST = 500_000.0

    fun forward(p: LatLon): Point {
        val e2 = F * (2 - F)
        val n = F / (2 - F)
        val aRoof = A / (1 + n) * (1 + n * n / 4 + n * n * n * n / 64)
        val a = e2
        val b = (5 * e2 * e2 - e2 * e2 * e2) / 6
        val c = (104 * e2 * e2 * e2 - 45 * e2 * e2 * e2 * e2) / 120
        val d = 1237 * e2 * e2 * e2 * e2 / 1260
        val beta = doubleArrayOf(
            n / 2 - 2 * n * n / 3 + 5 * n * n * n / 16 + 41 * n * n * n * n / 180,
            13 * n * n / 48 - 3 * n * n * n / 5 + 557 * n * n * n * n / 1440,
            61 * n * n * n / 240 - 103 * n * n * n * n / 140,
            49561 * n * n * n * n / 161280,
        )
        val phi = Math.toRadians(p.lat)
        // dLon is measured from the 15° central meridian, so a point on that meridian gives eta 0
        // and an east value of exactly 500 000 m.
        val dLon = Math.toRadians(p.lon - LON0)
        val s = sin(phi)
        // phiStar is the conformal latitude, computed from a series in the sine of the latitude
        // with the coefficients a to d.
        val phiStar = phi - s * cos(phi) * (a + b * s * s + c * s * s * s * s + d * s * s * s * s * s * s)
        val xi = atan(tan(phiStar) / cos(dLon))
        val eta = atanh(cos(phiStar) * sin(dLon))
        var x = xi
        var y = eta
        // Four beta terms correct xi and eta. The sums are then scaled by K0 times aRoof, and the
        // false easting is added to east.
        for (k in 1..4) {
            x += beta[k - 1] * sin(2 * k * xi) * cosh(2 * k * eta)
            y += beta[k - 1] * cos(2 * k * xi) * sinh(2 * k * eta)
        }
        return Point(K0 * aRoof * x, K0 * aRoof * y + FALSE_EAST)
    }
}
