/*
 * Exposes a SharedPreferences store as typed Kotlin properties. Each getter reads its key on every
 * access with a fallback default, and each setter writes back with apply(). Nothing is cached, so
 * changes made through another handle to the same store show up on the next read. The companion
 * holds the storage keys and the lists of values offered for some settings.
 */
package se.torrorex.karta

import android.content.Context
import android.content.SharedPreferences
import se.torrorex.karta.geo.CoordFormat
import se.torrorex.karta.geo.Rapport

/**
 * Typade inställningar ovanpå SharedPreferences.
 */
class Settings(private val prefs: SharedPreferences) {

    /**
     * Gets its store from DownloadService.prefs(context) rather than creating one here.
     */
    constructor(context: Context) : this(DownloadService.prefs(context))

    /**
     * The default of 25 is one of QR_POINT_CHOICES, but the setter stores any Int.
     */
    var qrPoints: Int
        get() = prefs.getInt(QR_POINTS, 25)
        set(value) = prefs.edit().putInt(QR_POINTS, value).apply()

    var qrMillis: Int
        get() = prefs.getInt(QR_MILLIS, 1500)
        set(value) = prefs.edit().putInt(QR_MILLIS, value).apply()

    /**
     * Falls back from the stored key to BuildConfig.DEFAULT_COORDS and then to MGRS. For example,
     * a stored string that CoordFormat.of maps to null falls through to the build default.
     */
    var coordFormat: CoordFormat
        get() = CoordFormat.of(prefs.getString(COORD_FORMAT, null)) ?: CoordFormat.of(BuildConfig.DEFAULT_COORDS) ?: CoordFormat.MGRS
        set(value) = prefs.edit().putString(COORD_FORMAT, value.key).apply()

    var angleDegrees: Boolean
        get() = prefs.getBoolean(ANGLE_DEGREES, BuildConfig.DEFAULT_ANGLE_DEGREES)
        set(value) = prefs.edit().putBoolean(ANGLE_DEGREES, value).apply()

    /**
     * Stored apart from reportMgrsDigits, so the two can differ even though both default to 4.
     */
    var mgrsDigits: Int
        get() = prefs.getInt(MGRS_DIGITS, 4)
        set(value) = prefs.edit().putInt(MGRS_DIGITS, value).apply()

    var keepScreenOn: Boolean
        get() = prefs.getBoolean(KEEP_SCREEN_ON, false)
        set(value) = prefs.edit().putBoolean(KEEP_SCREEN_ON, value).apply()

    var volumeKeys: Boolean
        get() = prefs.getBoolean(VOLUME_KEYS, true)
        set(value) = prefs.edit().putBoolean(VOLUME_KEYS, value).apply()

    var compassOverlay: Boolean
        get() = prefs.getBoolean(COMPASS_OVERLAY, false)
        set(value) = prefs.edit().putBoolean(COMPASS_OVERLAY, value).apply()

    var startInNight: Boolean
        get() = prefs.getBoolean(START_NIGHT, false)
        set(value) = prefs.edit().putBoolean(START_NIGHT, value).apply()

    /**
     * The default of 2000 metres is one of REPORT_NEAR_CHOICES.
     */
    var reportNearM: Int
        get() = prefs.getInt(REPORT_NEAR, 2000)
        set(value) = prefs.edit().putInt(REPORT_NEAR, value).apply()

    /**
     * Stored as the enum's key string. A missing or unrecognised value reads back as WORDS.
     */
    var reportPrio: Rapport.Prio
        get() = Rapport.Prio.of(prefs.getString(REPORT_PRIO, null)) ?: Rapport.Prio.WORDS
        set(value) = prefs.edit().putString(REPORT_PRIO, value.key).apply()

    var reportMaxErrorM: Int
        get() = prefs.getInt(REPORT_MAX_ERROR, 100)
        set(value) = prefs.edit().putInt(REPORT_MAX_ERROR, value).apply()

    var reportMgrsDigits: Int
        get() = prefs.getInt(REPORT_MGRS_DIGITS, 4)
        set(value) = prefs.edit().putInt(REPORT_MGRS_DIGITS, value).apply()

    var reportFromMe: Boolean
        get() = prefs.getBoolean(REPORT_FROM_ME, true)
        set(value) = prefs.edit().putBoolean(REPORT_FROM_ME, value).apply()

    /**
     * Rebuilt from the four current values on each read. reportMgrsDigits is not part of it.
     */
    val reportOptions: Rapport.Options
        get() = Rapport.Options(reportNearM, reportMaxErrorM, reportPrio, reportFromMe)

    /**
     * These strings are the saved names. Renaming one leaves earlier values under the old name
     * unread, so that setting returns to its default.
     */
    companion object {
        const val QR_POINTS = "qr_punkter"
        const val QR_MILLIS = "qr_tid"
        const val COORD_FORMAT = "koordinatformat"
        const val ANGLE_DEGREES = "vinklar_grader"
        const val MGRS_DIGITS = "mgrs_siffror"
        const val KEEP_SCREEN_ON = "skarm_tand"
        const val VOLUME_KEYS = "volymknappar"
        const val COMPASS_OVERLAY = "kompassvisning"
        const val START_NIGHT = "starta_nattlage"
        const val REPORT_NEAR = "rapport_upk_nara"
        const val REPORT_PRIO = "rapport_forval"
        const val REPORT_MAX_ERROR = "rapport_maxfel"
        const val REPORT_MGRS_DIGITS = "rapport_mgrs_siffror"
        const val REPORT_FROM_ME = "rapport_fran_mig"

        /** Valbara närhetsgränser i meter. */
        val REPORT_NEAR_CHOICES = listOf(500, 1000, 2000, 5000)

        /** Valbara maxfel i meter. */
        val REPORT_MAX_ERROR_CHOICES = listOf(50, 100, 200)

        /** Valbara antal punkter och tider (ms) för QR-koden. */
        val QR_POINT_CHOICES = listOf(5, 10, 15, 20, 25, 30)
        // The QR time default of 1500 ms is one of these choices.
        val QR_MILLIS_CHOICES = listOf(1000, 1500, 2000, 3000)
    }
}
