package se.torrorex.karta.geo

/** Koordinatformat att visa; [key] är det sparade värdet. */
enum class CoordFormat(val key: String) {
    MGRS("mgrs"), SWEREF("sweref"), WGS84("wgs84");

    companion object {
        fun of(key: String?): CoordFormat? = entries.firstOrNull { it.key == key }
    }
}
