package se.torrorex.karta

import se.torrorex.karta.geo.Sweref

/**
 * Ett kartpaket i katalogen. [sweref] är paketets ruta i SWEREF 99 TM:
 * [nord min, öst min, nord max, öst max].
 */
class CatalogEntry(
    val id: String,
    val name: String,
    val file: String,
    val size: Long,
    val sha256: String?,
    val sweref: DoubleArray,
    val hasElevation: Boolean,
) {
    /** Avstånd i meter från punkten till rutan; 0.0 inuti. */
    fun distanceTo(p: Sweref.Point): Double {
        val dn = maxOf(sweref[0] - p.north, 0.0, p.north - sweref[2])
        val de = maxOf(sweref[1] - p.east, 0.0, p.east - sweref[3])
        return Math.hypot(dn, de)
    }
}

/** Appens senaste publicerade utgåva. */
class AppUpdate(
    val versionCode: Long,
    val versionName: String,
    val size: Long = -1L,
    val sha256: String? = null,
    val nyheter: List<String> = emptyList(),
)

/** Svaret på en registrering: token, status ("pending", "approved" …) och namnet. */
class Registration(val token: String, val status: String, val name: String)
