package se.torrorex.karta

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun firstStartOpensWelcomeAndHelpButtonOpensHelp() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(main)
        assertEquals(WelcomeActivity::class.java.name, shadow.nextStartedActivity.component?.className)

        main.findViewById<Button>(R.id.mainHelp).performClick()
        assertEquals(HelpActivity::class.java.name, shadow.nextStartedActivity.component?.className)
    }
}
