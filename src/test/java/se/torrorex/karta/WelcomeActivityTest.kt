package se.torrorex.karta

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.torrorex.karta.geo.LatLon
import se.torrorex.karta.geo.Sweref

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = DownloadService.prefs(app)

    private fun welcome(): WelcomeActivity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

    private fun WelcomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun WelcomeActivity.click(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun registerWaitsForApprovalAndDropsARefusedToken() {
        val w = welcome()
        w.click(R.id.welcomeNext)
        assertEquals(app.getString(R.string.register_name_missing), w.findViewById<EditText>(R.id.welcomeName).error)
        assertEquals("", w.text(R.id.welcomeStatus))

        // Över 40 tecken: tjänstens skäl visas.
        w.findViewById<EditText>(R.id.welcomeName).setText("n".repeat(41))
        w.click(R.id.welcomeNext)
        StandIn.waitFor { w.text(R.id.welcomeStatus).contains("1–40") }

        // Medan den väntar sparas ingen token, så en ny guide börjar på namnsidan; återkallad släpps den.
        w.findViewById<EditText>(R.id.welcomeName).setText("Nekad")
        w.click(R.id.welcomeNext)
        StandIn.waitFor { w.text(R.id.welcomeStatus) == app.getString(R.string.register_waiting_named, "Nekad") }
        assertNull(prefs.getString("token", null))
        assertEquals("1 av 3", welcome().text(R.id.welcomeStep))
        StandIn.service.revoke("Nekad")
        StandIn.waitFor { w.text(R.id.welcomeStatus) == app.getString(R.string.register_unknown) }
        assertNull(prefs.getString("token", null))

        w.findViewById<EditText>(R.id.welcomeName).setText("Godkänd")
        w.click(R.id.welcomeNext)
        StandIn.waitFor { w.text(R.id.welcomeStatus) == app.getString(R.string.register_waiting_named, "Godkänd") }
        StandIn.service.approve("Godkänd")
        StandIn.waitFor { w.text(R.id.welcomeStep) == "2 av 3" }
        assertEquals("approved", MapCatalog.status(prefs.getString("token", null)!!))
        assertEquals(app.getString(R.string.welcome_map_title), w.text(R.id.welcomeTitle))
    }

    /** Godkänd telefon på kartsidan, med platsbehörighet och en fix på [lat], [lon]. */
    private fun located(name: String, lat: Double, lon: Double): WelcomeActivity {
        StandIn.approvedToken(app, name)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val w = welcome()
        w.click(R.id.welcomeAction)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 10f; time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        StandIn.waitFor { w.text(R.id.welcomeStatus) != app.getString(R.string.catalog_loading) &&
            w.text(R.id.welcomeStatus) != app.getString(R.string.welcome_map_searching) }
        return w
    }

    private fun startedIds(): List<String?> =
        generateSequence { shadowOf(app).nextStartedService }.map { it.getStringExtra("id") }.toList()

    @Test
    fun nearestMapAndOverviewAreOfferedAndDownloaded() {
        val w = located("Stockholmare", 59.3268, 18.0717)
        val found = app.getString(R.string.welcome_map_found, "Stockholm", app.getString(R.string.megabytes, 0))
        assertEquals(found, w.text(R.id.welcomeStatus))
        // Lämnas kartsidan utan nedladdning och söks platsen igen, tas den nya fixen emot.
        w.click(R.id.welcomeNext)
        @Suppress("DEPRECATION") w.onBackPressed()
        w.click(R.id.welcomeAction)
        StandIn.waitFor { w.text(R.id.welcomeStatus) == found }
        w.click(R.id.welcomeAction)
        assertEquals(listOf("sverige-oversikt", "stockholm"), startedIds())
        assertEquals(app.getString(R.string.welcome_map_started), w.text(R.id.welcomeStatus))

        w.click(R.id.welcomeSkip)
        assertTrue(shadowOf(w).resultIntent.getBooleanExtra("gps", false))
    }

    @Test
    fun farAwayGivesRetry() {
        val far = located("Östersundare", 63.1792, 14.6357)
        assertEquals(app.getString(R.string.welcome_map_far), far.text(R.id.welcomeStatus))
        assertEquals(app.getString(R.string.welcome_map_retry), far.text(R.id.welcomeAction))
    }

    @Test
    fun aMapAtHomeIsNotOfferedAgain() {
        File(DownloadService.mapDir(app), "sverige-oversikt-1.mbtiles").writeText("hemma")
        val w = located("Malmöbo", 55.6050, 13.0038)
        w.click(R.id.welcomeAction)
        assertEquals(listOf("malmo"), startedIds())
    }

    @Test
    fun swerefForwardMatchesPublishedCoordinates() {
        val stockholm = Sweref.forward(LatLon(59.3268, 18.0717))
        assertEquals(6580472.942, stockholm.north, 0.5)
        assertEquals(674760.984, stockholm.east, 0.5)
        val kiruna = Sweref.forward(LatLon(67.8558, 20.2253))
        assertEquals(7536069.970, kiruna.north, 0.5)
        assertEquals(719583.123, kiruna.east, 0.5)
        val ostersund = Sweref.forward(LatLon(63.1792, 14.6357))
        assertEquals(7005607.441, ostersund.north, 0.5)
        assertEquals(481660.550, ostersund.east, 0.5)
    }

    @Test
    fun guidePagesStepsAndResults() {
        val fresh = welcome()
        assertEquals("1 av 3", fresh.text(R.id.welcomeStep))
        fresh.click(R.id.welcomeSkip)
        assertTrue(fresh.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(fresh).resultCode)
        assertTrue(prefs.getBoolean(WelcomeActivity.PREF_SEEN, false))

        prefs.edit().putString("token", "registrerad").commit()
        val w = welcome()
        assertEquals("2 av 3", w.text(R.id.welcomeStep))
        w.click(R.id.welcomeNext)
        assertEquals("3 av 3", w.text(R.id.welcomeStep))
        assertEquals(app.getString(R.string.welcome_vimal_title), w.text(R.id.welcomeTitle))
        assertEquals(app.getString(R.string.welcome_done), w.text(R.id.welcomeNext))
        @Suppress("DEPRECATION") w.onBackPressed()
        assertEquals("2 av 3", w.text(R.id.welcomeStep))
        w.click(R.id.welcomeAction2)
        val result = shadowOf(w).resultIntent
        assertTrue(result.getBooleanExtra("catalog", false))
        assertFalse(result.getBooleanExtra("gps", true))
    }
}
