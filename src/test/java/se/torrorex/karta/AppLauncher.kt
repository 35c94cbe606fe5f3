/*
 * Drives the real main screen under Robolectric and prints the visible buttons and texts of each
 * screen: the main screen, the screen it launched if there was one, and the welcome screen after a
 * registration has been submitted. The name typed in comes from the namn system property and
 * defaults to Robolectric.
 */
package se.torrorex.karta

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Startar appen som Android gör (MainActivity, under Robolectric) och skriver ut vad skärmen visar.
 * Körs med README:ns startkommando, inte av `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== MainActivity")
        print(main.window.decorView)
        // Stops after the main screen when it started nothing, which is the case once the welcome
        // guide has been seen.
        val next = shadowOf(main).nextStartedActivity ?: return
        println("== ${next.component?.shortClassName} (startad av MainActivity)")
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, next).setup().get()
        print(welcome.window.decorView)
        // Registrerar telefonen hos karttjänsten (stand-in-servern i stubs/).
        welcome.findViewById<EditText>(R.id.welcomeName).setText(System.getProperty("namn", "Robolectric"))
        welcome.findViewById<Button>(R.id.welcomeNext).performClick()
        val status = welcome.findViewById<TextView>(R.id.welcomeStatus)
        val end = System.currentTimeMillis() + 20_000
        // Posted main-thread work only runs when the looper is idled. The loop ends once the
        // status text no longer shows the sending message, or after 20 seconds.
        while (status.text == welcome.getString(R.string.register_sending) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("== Registrering")
        print(welcome.window.decorView)
    }

    private fun print(v: View) {
        // Hidden views and everything below them are skipped. Button is checked before TextView
        // because Button extends TextView.
        if (!v.isShown) return
        when (v) {
            is Button -> println("[${v.text}]")
            is TextView -> if (v.text.isNotEmpty()) println(v.text)
            is ViewGroup -> for (i in 0 until v.childCount) print(v.getChildAt(i))
        }
    }
}
