/*
 * Tests the map download path against StandIn: queued jobs are run, the stored files are compared
 * with the source, part files are continued or thrown away, and a revoked device empties the
 * queue. Results are read from the package files in mapDir, from the text of the single
 * notification and from Downloads.pending.
 */
package se.torrorex.karta

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mapDir = DownloadService.mapDir(app)

    /** Köar kartorna som appen gör och kör intenterna som DownloadService.start skickade. */
    private fun download(token: String, vararg ids: String) {
        // The catalogue is fetched once, so each started job gets the same entry object the app
        // would pass.
        val catalog = MapCatalog.fetch(token)
        for (id in ids) DownloadService.start(app, catalog.single { it.id == id }, token)
        // One started-service intent is taken per id, in the order they were started, and all of
        // them are run in a single call.
        StandIn.runService(*ids.map { shadowOf(app).nextStartedService }.toTypedArray())
    }

    /**
     * Expects exactly one notification and returns its android.text extra, which is the summary
     * line.
     */
    private fun summary(): String = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.single().extras.getCharSequence("android.text").toString()

    private fun source(id: String): ByteArray = StandIn.data.resolve("$id.mbtiles").toFile().readBytes()

    @Test
    fun mapIsDownloadedCheckedAndReplacesTheOlderVersion() {
        val token = StandIn.approvedToken(app, "Hämtartelefon")
        // An older file for the same package uses the id-number.mbtiles name and must be gone once
        // the new download is in place.
        val old = File(mapDir, "stockholm-1.mbtiles").apply { writeText("gammal") }
        download(token, "stockholm")

        val files = DownloadService.packageFiles(mapDir, "stockholm")
        assertEquals(1, files.size)
        // The new file keeps the id-digits.mbtiles naming, and it is the only file left for the
        // package.
        assertTrue(files[0].name.matches(Regex("stockholm-\\d+\\.mbtiles")))
        assertFalse(old.exists())
        assertTrue(source("stockholm").contentEquals(files[0].readBytes()))
        assertTrue(summary().contains("Stockholm"))
    }

    @Test
    fun partFileIsResumedWithRangeAndAWrongResultIsNotKept() {
        val token = StandIn.approvedToken(app, "Återupptagare")
        val entry = MapCatalog.fetch(token).single { it.id == "kiruna" }
        // Delfilen från ett tidigare försök med fel innehåll: fortsätts den med Range blir summan fel.
        val part = DownloadService.partFile(mapDir, "kiruna").apply { writeText("X".repeat(20)) }
        DownloadService.prefs(app).edit().putString(DownloadService.partKey("kiruna"), entry.sha256).commit()
        download(token, "kiruna")
        // Twenty wrong bytes followed by the rest of the file give the wrong checksum. The run
        // must report this in the summary and remove both the part file and any package file.
        assertTrue(summary().contains("fel kontrollsumma"))
        assertFalse(part.exists())
        assertTrue(DownloadService.packageFiles(mapDir, "kiruna").isEmpty())

        // Rätt början fortsätts till hela paketet.
        part.writeBytes(source("kiruna").copyOf(20))
        DownloadService.prefs(app).edit().putString(DownloadService.partKey("kiruna"), entry.sha256).commit()
        download(token, "kiruna")
        // With the first 20 bytes correct, the finished file must equal the source byte for byte.
        assertTrue(source("kiruna").contentEquals(DownloadService.packageFiles(mapDir, "kiruna").single().readBytes()))
    }

    @Test
    fun revokedDeviceStopsTheRestOfTheQueue() {
        val token = StandIn.approvedToken(app, "Återkallad")
        val catalog = MapCatalog.fetch(token)
        // The device is revoked after the catalogue fetch, so it is the download requests that get
        // refused.
        StandIn.service.revoke("Återkallad")
        DownloadService.start(app, catalog.single { it.id == "malmo" }, token)
        DownloadService.start(app, catalog.single { it.id == "stockholm" }, token)
        // Both queued jobs are run together, as a single queue.
        StandIn.runService(shadowOf(app).nextStartedService, shadowOf(app).nextStartedService)

        val text = summary()
        // Only the first job's failure reaches the summary. Stockholm is never mentioned, nothing
        // is left in mapDir and pending is cleared.
        assertTrue(text.contains("Malmö") && text.contains("återkallats"))
        assertFalse(text.contains("Stockholm"))
        assertTrue(mapDir.listFiles()!!.isEmpty())
        assertTrue(Downloads.pending.isEmpty())
    }
}
