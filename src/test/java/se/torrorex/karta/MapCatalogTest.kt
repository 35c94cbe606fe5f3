package se.torrorex.karta

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapCatalogTest {
    private val server = StandIn.service

    @Test
    fun registerStatusCatalogAndUpdateReachTheService() {
        val r = MapCatalog.register("Katalogtelefon")
        assertEquals("pending", r.status)
        assertEquals("pending", MapCatalog.status(r.token))
        server.approve("Katalogtelefon")
        assertEquals("approved", MapCatalog.status(r.token))

        val stockholm = MapCatalog.fetch(r.token).single { it.id == "stockholm" }
        val file = StandIn.data.resolve("stockholm.mbtiles").toFile()
        assertEquals(file.length(), stockholm.size)
        assertEquals(MapCatalog.sha256(file), stockholm.sha256)
        assertTrue(stockholm.hasElevation)
        assertEquals(6_600_000.0, stockholm.sweref[2], 0.0)

        val update = MapCatalog.appUpdate(r.token)!!
        assertEquals(49L, update.versionCode)
        assertEquals(2, update.nyheter.size)
    }

    @Test
    fun answersBecomeExceptionsOrNull() {
        assertThrows(RejectedException::class.java) { MapCatalog.register("x".repeat(41)) }
        val token = MapCatalog.register("Väntande").token
        val e = assertThrows(NotApprovedException::class.java) { MapCatalog.fetch(token) }
        assertEquals("pending", e.status)
        assertNull(MapCatalog.status("okänd"))

        server.approve("Väntande")
        val props = StandIn.data.resolve("app.properties")
        val saved = Files.readAllBytes(props)
        Files.delete(props)
        try {
            assertNull(MapCatalog.appUpdate(token))
        } finally {
            Files.write(props, saved)
        }
    }

    @Test
    fun networkFailureGoesOnToTheOtherBase() {
        server.close(443)
        try {
            assertEquals("pending", MapCatalog.register("Tunneltelefon").status)
        } finally {
            server.listen(443)
        }
    }
}
