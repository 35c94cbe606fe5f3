/*
 * Tests the help screen under Robolectric. It covers tab switching, settings stored through
 * Settings and shown again on reopening, and the about tab's version, licence, news and returned
 * choices. It also checks the share QR dialog and its send intent, feedback text with an optional
 * device line, and night colours on both the screen and its dialog. Views are found by walking the
 * decor view tree and, for settings, by their exact label text.
 */
package se.torrorex.karta

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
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
import org.robolectric.shadows.ShadowDialog
import se.torrorex.karta.geo.CoordFormat

@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a fully set-up HelpActivity. The night extra is the same one MainActivity passes when
     * night mode is set at start.
     */
    private fun help(night: Boolean = false): HelpActivity = Robolectric.buildActivity(HelpActivity::class.java,
        Intent(app, HelpActivity::class.java).putExtra("night", night)).setup().get()

    /**
     * Depth first, with each view listed before its children, so every descendant of the window
     * ends up in the list.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * single fails the test when no view, or more than one view, of type T has exactly this label,
     * so labels must be unique per type.
     */
    private inline fun <reified T : TextView> HelpActivity.labelled(text: String): T =
        views(window.decorView).filterIsInstance<T>().single { it.text.toString() == text }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
     */
    private fun HelpActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun helpTabShowsHelpAndTabsSwitchPanels() {
        val h = help()
        assertTrue(h.findViewById<TextView>(R.id.helpText).text.contains("Kartor"))
        // Help is the panel shown at start, with the other two hidden.
        assertTrue(h.shown(R.id.helpScroll) && !h.shown(R.id.settingsPanel) && !h.shown(R.id.feedbackPanel))
        h.findViewById<Button>(R.id.tabSettings).performClick()
        assertTrue(!h.shown(R.id.helpScroll) && h.shown(R.id.settingsPanel))
        h.findViewById<Button>(R.id.tabFeedback).performClick()
        assertTrue(h.shown(R.id.feedbackPanel) && !h.shown(R.id.settingsPanel))
    }

    @Test
    fun settingsAreStoredAndShownOnReopening() {
        // Each label is clicked once. The asserts below pin what each one maps to, for example "1
        // m" to five MGRS digits and "3 s" to 3000 ms.
        val choices = listOf("WGS84", "Streck", "1 m", "10", "3 s")
        val checks = listOf("Håll skärmen tänd", "Starta i nattläge", "Visa kompass", "Volymknapparna")
        val h = help()
        choices.forEach { h.labelled<CompoundButton>(it).performClick() }
        // A click toggles the box. The first three checks go from off to on and Volymknapparna
        // goes from on to off, as the asserts show.
        checks.forEach { h.labelled<CheckBox>(it).performClick() }

        // The Settings instance created here also sees the edits made further down, so it reads
        // the stored values on each property access.
        val s = Settings(app)
        assertEquals(CoordFormat.WGS84, s.coordFormat)
        assertFalse(s.angleDegrees)
        assertEquals(5, s.mgrsDigits)
        assertEquals(10, s.qrPoints)
        assertEquals(3000, s.qrMillis)
        assertTrue(s.keepScreenOn && s.startInNight && s.compassOverlay && !s.volumeKeys)

        val again = help()
        (choices + checks.dropLast(1)).forEach { assertTrue(it, again.labelled<CompoundButton>(it).isChecked) }
        assertFalse(again.labelled<CheckBox>("Volymknapparna").isChecked)

        // An unknown or missing stored coordinate format falls back to SWEREF.
        DownloadService.prefs(app).edit().putString(Settings.COORD_FORMAT, "okänt").commit()
        assertEquals(CoordFormat.SWEREF, s.coordFormat)
        DownloadService.prefs(app).edit().remove(Settings.COORD_FORMAT).commit()
        assertEquals(CoordFormat.SWEREF, s.coordFormat)
    }

    @Test
    fun aboutShowsVersionLicencesNewsAndReturnsItsChoices() {
        val h = help()
        h.findViewById<Button>(R.id.tabAbout).performClick()
        // On the about tab, the help text shows the version name and code as 0.48.0 (48).
        assertTrue(h.findViewById<TextView>(R.id.helpText).text.contains("0.48.0 (48)"))
        assertTrue(h.findViewById<TextView>(R.id.licenseText).text.contains("Apache License 2.0"))
        assertTrue(h.findViewById<TextView>(R.id.newsText).text.contains("0.48.0"))
        h.findViewById<Button>(R.id.aboutCheckUpdate).performClick()
        // Each about button finishes the screen with a result carrying one boolean extra, which
        // MainActivity's result handler reads.
        assertTrue(h.isFinishing && shadowOf(h).resultIntent.getBooleanExtra("checkUpdates", false))

        val w = help()
        w.findViewById<Button>(R.id.tabAbout).performClick()
        w.findViewById<Button>(R.id.aboutWelcome).performClick()
        assertTrue(w.isFinishing && shadowOf(w).resultIntent.getBooleanExtra("welcome", false))
    }

    private fun shareDialog(h: HelpActivity): AlertDialog {
        h.findViewById<Button>(R.id.tabAbout).performClick()
        h.findViewById<Button>(R.id.aboutShare).performClick()
        // Idling the main looper lets posted work for the dialog run before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun shareShowsAQrCodeOfTheLinkAndSendsItAsText() {
        val dialog = shareDialog(help())
        // The QR image is the only ImageView in the dialog that holds a BitmapDrawable.
        val bitmap = (views(dialog.window!!.decorView).filterIsInstance<ImageView>()
            .single { it.drawable is BitmapDrawable }.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Decoding the pixels back with ZXing checks that the image really encodes the share URL,
        // not just that an image is there.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(
            RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals(BuildConfig.SHARE_URL, decoded.text)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until some activity start has been recorded before taking it.
        StandIn.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // The started intent carries the actual send intent in EXTRA_INTENT.
        val sent = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains(BuildConfig.SHARE_URL))
    }

    private fun feedback(h: HelpActivity, text: String, device: Boolean): Intent? {
        h.findViewById<EditText>(R.id.feedbackText).setText(text)
        h.findViewById<CheckBox>(R.id.feedbackInfo).isChecked = device
        h.findViewById<Button>(R.id.feedbackSend).performClick()
        // Returns the send intent carried by the started activity, or null when nothing was
        // started.
        return shadowOf(h).nextStartedActivity?.getParcelableExtra(Intent.EXTRA_INTENT)
    }

    @Test
    fun feedbackSendsTextWithTheDeviceLineWhenTicked() {
        val h = help()
        // The device line holds the app label, the version name and code, the Android release,
        // then the maker and model.
        val device = "Karta 0.48.0 (48), Android ${Build.VERSION.RELEASE}, ${Build.MANUFACTURER} ${Build.MODEL}"
        val with = feedback(h, "Kartan är bra", true)!!
        assertEquals(Intent.ACTION_SEND, with.action)
        // With the box ticked, the text is followed by a blank line, the signature separator "-- "
        // and the device line; unticked, the text is sent on its own.
        assertEquals("Kartan är bra\n\n-- \n$device", with.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Kartan är bra", feedback(h, "Kartan är bra", false)!!.getStringExtra(Intent.EXTRA_TEXT))

        // Text made only of whitespace starts nothing and sets the feedback_empty error on the
        // field.
        assertNull(feedback(h, "   ", true))
        assertEquals(app.getString(R.string.feedback_empty), h.findViewById<EditText>(R.id.feedbackText).error)
    }

    @Test
    fun nightExtraColoursTheScreenAndTheShareDialog() {
        val red = ContextCompat.getColor(app, R.color.night_text)
        val night = help(night = true)
        // A checkbox, the help text and the hint in the share dialog all get the night red, so a
        // dialog opened from a night screen is painted too.
        assertEquals(red, night.labelled<CheckBox>("Starta i nattläge").currentTextColor)
        assertEquals(red, night.findViewById<TextView>(R.id.helpText).currentTextColor)
        val hint = app.getString(R.string.share_app_hint, BuildConfig.SHARE_URL)
        assertEquals(red, views(shareDialog(night).window!!.decorView).filterIsInstance<TextView>()
            .single { it.text.toString() == hint }.currentTextColor)

        val day = help()
        // Without the night extra, the same checkbox keeps the day text colour and the dialog hint
        // is not red.
        assertEquals(ContextCompat.getColor(app, R.color.text), day.labelled<CheckBox>("Starta i nattläge").currentTextColor)
        val dayHint = views(shareDialog(day).window!!.decorView).filterIsInstance<TextView>().single { it.text.toString() == hint }
        assertTrue(dayHint.currentTextColor != red)
    }
}
