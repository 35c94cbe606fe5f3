package se.torrorex.karta.geo

/** En punkt i WGS84, grader. */
data class LatLon(val lat: Double, val lon: Double)
