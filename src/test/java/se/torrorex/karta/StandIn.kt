package se.torrorex.karta

import android.content.Context
import android.content.Intent
import android.os.Looper
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import se.torrorex.stubs.MapService

/**
 * Karttjänstens stand-in (stubs/) på en kopia av exempeldatan, startad en gång för testerna på
 * båda portarna; JVM:en pekar maps.example och tunnel.example hit (pom.xml, argLine).
 */
object StandIn {
    val data: Path = Files.createTempDirectory("karta-data").also { File("stubs/data").copyRecursively(it.toFile()) }
    val service = MapService(data, Path.of("stubs/karta.p12")).apply { listen(443); listen(8443) }

    /** Registrerar och godkänner telefonen och sparar tokenen som välkomstguiden gör. */
    fun approvedToken(context: Context, name: String): String {
        val token = MapCatalog.register(name).token
        service.approve(name)
        DownloadService.prefs(context).edit().putString("token", token).commit()
        return token
    }

    /** Kör huvudtråden tills [done] är sant (högst tio sekunder). */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "väntade förgäves" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Ger intenterna till DownloadService som Android gör och väntar tills tjänsten stoppat sig. */
    fun runService(vararg intents: Intent): DownloadService {
        val controller = Robolectric.buildService(DownloadService::class.java, intents[0]).create()
        intents.forEachIndexed { i, intent -> controller.withIntent(intent).startCommand(0, i + 1) }
        waitFor { shadowOf(controller.get()).isStoppedBySelf }
        return controller.get()
    }
}
