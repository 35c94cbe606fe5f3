/*
 * Tests the main screen. On first start it opens the welcome guide with the night flag, and the
 * help screen's result reopens the guide. A map picked from the catalogue dialog starts
 * DownloadService with its id. An update check either offers, downloads and announces a newer app,
 * or reports up to date and removes the APK. Registered runs first mark the guide as seen and get
 * an approved token from StandIn.
 */
package se.torrorex.karta

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun firstStartOpensWelcomeAndHelpButtonOpensHelp() {
        // Set before the activity is built, so that onCreate passes night true to the welcome
        // screen.
        Settings(app).startInNight = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(main)
        // The welcome screen is the first activity started, because this test does not set
        // PREF_SEEN.
        val welcome = shadow.nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, welcome.component?.className)
        assertTrue(welcome.getBooleanExtra("night", false))

        main.findViewById<Button>(R.id.mainHelp).performClick()
        val help = shadow.nextStartedActivity
        assertEquals(HelpActivity::class.java.name, help.component?.className)
        // Om-fliken svarar "welcome": guiden öppnas igen.
        shadow.receiveResult(help, Activity.RESULT_OK, Intent().putExtra("welcome", true))
        assertEquals(WelcomeActivity::class.java.name, shadow.nextStartedActivity.component?.className)
    }

    /** MainActivity efter välkomstguiden, med en godkänd telefon. */
    private fun registeredMain(name: String): MainActivity {
        // Marking the guide as seen keeps onCreate from launching WelcomeActivity, so the next
        // started activity or dialog belongs to the step under test.
        DownloadService.prefs(app).edit().putBoolean(WelcomeActivity.PREF_SEEN, true).commit()
        StandIn.approvedToken(app, name)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun latestDialog(): AlertDialog {
        // The catalogue is fetched on a background thread, so the test waits until a dialog exists
        // and is showing.
        StandIn.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun chosenMapFromTheCatalogListGoesToDownloadService() {
        val main = registeredMain("Listtelefon")
        main.findViewById<Button>(R.id.mainMaps).performClick()
        val list = latestDialog().listView
        // Item labels are the name followed by the size in parentheses, so the prefix "Kiruna ("
        // picks that entry.
        val kiruna = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith("Kiruna (") }
        // performItemClick needs a view for the row, which getView builds from the adapter.
        list.performItemClick(list.adapter.getView(kiruna, null, list), kiruna, 0)

        val started = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, started.component?.className)
        // The chosen entry's id travels in the id extra of the service intent.
        assertEquals("kiruna", started.getStringExtra("id"))
    }

    /** Som när Om-fliken svarar "checkUpdates". */
    private fun checkUpdates(main: MainActivity) {
        main.findViewById<Button>(R.id.mainHelp).performClick()
        // The help screen never actually finishes; its result is injected with the checkUpdates
        // extra.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK,
            Intent().putExtra("checkUpdates", true))
    }

    @Test
    fun newerVersionIsOfferedDownloadedAndOlderGivesUpToDate() {
        val main = registeredMain("Uppdaterare")
        checkUpdates(main)
        val offer = latestDialog()
        // The offer text includes the news lines of the published update.
        assertTrue(offer.findViewById<TextView>(android.R.id.message)!!.text.contains("Snabbare nedladdning"))
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The download button starts DownloadService, which is then run by hand so the APK gets
        // written.
        StandIn.waitFor { shadowOf(app).peekNextStartedService() != null }
        StandIn.runService(shadowOf(app).nextStartedService)

        val apk = DownloadService.updateApk(app)
        assertTrue(StandIn.data.resolve("app-civil.apk").toFile().readBytes().contentEquals(apk.readBytes()))
        // The install button becomes visible once the AppReady state reaches the screen's listener
        // on the main thread.
        StandIn.waitFor { main.findViewById<View>(R.id.mainInstall).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.update_ready_notification), shadowOf(app.getSystemService(
            NotificationManager::class.java)).allNotifications.single().extras.getCharSequence("android.text").toString())

        val props = StandIn.data.resolve("app.properties").toFile()
        val published = props.readText()
        // Lowering the published versionCode to 48 makes it no newer than this build, which the
        // about text shows as 48, so this second check takes the up-to-date branch.
        props.writeText(published.replace("versionCode=49", "versionCode=48"))
        try {
            checkUpdates(main)
            StandIn.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_none) }
            // The up-to-date branch removes the APK downloaded earlier.
            assertFalse(apk.exists())
        } finally {
            // The published file is restored even when an assertion fails, so later tests see
            // versionCode 49 again.
            props.writeText(published)
        }
    }
}
