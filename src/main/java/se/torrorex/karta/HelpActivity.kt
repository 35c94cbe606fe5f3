/*
 * Shows a single screen with four tabs, where each tab switches which shared views are visible.
 * Help and About share one scrolling text area, while Settings and Feedback each have their own
 * panel. onCreate connects the tab buttons to show and builds the settings panel once from a
 * Settings object. It then chooses the first tab from saved state, then from the intent's "tab"
 * extra, and otherwise falls back to HELP. show rewrites the shared text views for the chosen tab
 * and records it in current, which onSaveInstanceState saves. Some About buttons only finish with
 * a result Intent carrying a boolean flag, while feedback and sharing pass plain text to a system
 * chooser.
 */
package se.torrorex.karta

import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import se.torrorex.karta.geo.CoordFormat
import se.torrorex.karta.geo.Rapport

/**
 * Hjälp - hjälptext, inställningar, om-information (med licenstexterna från
 * assets/licenser.txt och nyhetsloggen) samt återkoppling.
 */
class HelpActivity : AppCompatActivity() {

    /**
     * The constant names are what gets stored in saved state and matched against the intent's
     * "tab" extra through Tab.valueOf, so renaming one changes which strings are accepted.
     */
    private enum class Tab { HELP, SETTINGS, ABOUT, FEEDBACK }

    /**
     * Insertion-ordered map from each tab to its button; show walks it to enable every button
     * except the current tab's.
     */
    private val tabs = linkedMapOf<Tab, Button>()
    /**
     * The tab last passed to show, saved under "tab" so that a recreated activity reopens the same
     * tab.
     */
    private var current = Tab.HELP
    /**
     * Shared by HELP and ABOUT, so show replaces its text on every switch to either tab.
     */
    private lateinit var helpText: TextView
    private lateinit var licenseText: TextView
    private lateinit var newsText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        helpText = findViewById(R.id.helpText)
        licenseText = findViewById(R.id.licenseText)
        newsText = findViewById(R.id.newsText)

        tabs[Tab.HELP] = findViewById(R.id.tabHelp)
        tabs[Tab.SETTINGS] = findViewById(R.id.tabSettings)
        tabs[Tab.ABOUT] = findViewById(R.id.tabAbout)
        tabs[Tab.FEEDBACK] = findViewById(R.id.tabFeedback)
        // Each listener captures its own tab, so a click calls show with the tab the button was
        // stored under.
        tabs.forEach { (tab, button) -> button.setOnClickListener { show(tab) } }
        // Built only here; show never rebuilds it, so the controls show the values read when the
        // activity was created.
        buildSettings()
        // The checkbox label embeds the same deviceInfo string that sendFeedback appends, so the
        // user sees exactly what would be attached.
        findViewById<CheckBox>(R.id.feedbackInfo).text =
            getString(R.string.feedback_attach, deviceInfo())
        findViewById<Button>(R.id.feedbackSend).setOnClickListener { sendFeedback() }
        // Nothing is checked here: the activity returns RESULT_OK with the boolean extra
        // "checkUpdates" and closes, leaving the work to whatever started it.
        findViewById<Button>(R.id.aboutCheckUpdate).setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra("checkUpdates", true)); finish()
        }
        findViewById<Button>(R.id.aboutShare).setOnClickListener { shareApp() }
        // Same pattern with the "welcome" extra, which is handled by the calling activity after
        // finish.
        findViewById<Button>(R.id.aboutWelcome).setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra("welcome", true)); finish()
        }

        // Marginera innehållet med systemfältens, skärmurskärningens och
        // tangentbordets insatser.
        val content = findViewById<View>(R.id.helpContent)
        // The listener sits on the root content view but pads the inner helpContent view;
        // including ime() raises the bottom padding while the keyboard is open, which keeps the
        // feedback field above it.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { _, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            content.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        // Saved state wins over the intent extra, which wins over HELP; a name that matches no
        // constant makes valueOf throw, and runCatching turns that into HELP.
        val start = runCatching {
            Tab.valueOf(savedInstanceState?.getString("tab")
                ?: intent.getStringExtra("tab") ?: Tab.HELP.name)
        }.getOrDefault(Tab.HELP)
        show(start)
        // Night mode is applied to the whole window content, including the tabs and the panels.
        // Det sker efter att inställningspanelen byggts, så att den också färgas.
        if (intent.getBooleanExtra("night", false)) {
            Night.apply(window.decorView, true)
        }
        // Öppnas Om-fliken direkt rullas den till nyhetsloggen. Vid
        // återskapning (rotation) rullas den inte.
        if (savedInstanceState == null && intent.getStringExtra("tab") == Tab.ABOUT.name) {
            // post defers the scroll until after layout, when newsText.top holds its real offset
            // inside the scroll view.
            newsText.post {
                findViewById<View>(R.id.helpScroll).scrollTo(0, newsText.top)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back at the start of onCreate to choose the first tab after recreation.
        outState.putString("tab", current.name)
    }

    private fun show(tab: Tab) {
        current = tab
        // The button of the active tab is disabled, which marks it as active and makes clicking it
        // again do nothing.
        tabs.forEach { (t, b) -> b.isEnabled = (t != tab) }
        findViewById<View>(R.id.helpScroll).visibility =
            if (tab == Tab.HELP || tab == Tab.ABOUT) View.VISIBLE else View.GONE
        findViewById<View>(R.id.settingsPanel).visibility =
            if (tab == Tab.SETTINGS) View.VISIBLE else View.GONE
        findViewById<View>(R.id.feedbackPanel).visibility =
            if (tab == Tab.FEEDBACK) View.VISIBLE else View.GONE
        when (tab) {
            Tab.HELP -> {
                helpText.text = Html.fromHtml(getString(R.string.help_text), Html.FROM_HTML_MODE_COMPACT)
                // HELP hides every About-only view because both tabs share the same scroll area,
                // and those views may still be visible from an earlier switch to ABOUT.
                licenseText.visibility = View.GONE
                newsText.visibility = View.GONE
                findViewById<View>(R.id.aboutCheckUpdate).visibility = View.GONE
                findViewById<View>(R.id.aboutWelcome).visibility = View.GONE
                findViewById<View>(R.id.aboutShare).visibility = View.GONE
            }
            Tab.ABOUT -> {
                // about_text receives the version string as a format argument, and the result is
                // parsed as HTML.
                helpText.text = Html.fromHtml(getString(R.string.about_text, versionName()), Html.FROM_HTML_MODE_COMPACT)
                // The asset is read again on every switch to ABOUT; if it cannot be read,
                // about_licenses_missing is shown with the exception message, or the exception's
                // class name when the message is null.
                licenseText.text = runCatching {
                    assets.open("licenser.txt").bufferedReader().use { it.readText() }
                }.getOrElse { getString(R.string.about_licenses_missing, it.message ?: it.javaClass.simpleName) }
                licenseText.visibility = View.VISIBLE
                // On failure the raw exception message or class name replaces the news log, so the
                // tab still opens.
                newsText.text = runCatching {
                    NewsText.html(NewsText.all(this), true, getString(R.string.news_heading))
                }.getOrElse { it.message ?: it.javaClass.simpleName }
                newsText.visibility = View.VISIBLE
                findViewById<View>(R.id.aboutCheckUpdate).visibility = View.VISIBLE
                findViewById<View>(R.id.aboutWelcome).visibility = View.VISIBLE
                // An empty SHARE_URL hides the share button, so shareApp can only be reached with
                // a non-empty URL.
                findViewById<View>(R.id.aboutShare).visibility =
                    if (BuildConfig.SHARE_URL.isNotEmpty()) View.VISIBLE else View.GONE
            }
            Tab.SETTINGS, Tab.FEEDBACK -> Unit // panelerna är redan uppbyggda
        }
        // Hjälp och Om delar samma ScrollView - börja alltid från toppen vid
        // flikbyte.
        if (tab == Tab.HELP || tab == Tab.ABOUT) {
            findViewById<View>(R.id.helpScroll).scrollTo(0, 0)
        }
    }

    /**
     * Visar länken som QR-kod och text, med en knapp för att dela den som text.
     */
    private fun shareApp() {
        val url = BuildConfig.SHARE_URL
        // The QR side is three quarters of the screen width in pixels; for example, a 1080 px wide
        // screen gives 810 px.
        val side = (resources.displayMetrics.widthPixels * 0.75).toInt()
        val qr = ImageView(this).apply {
            setImageBitmap(qrBitmap(url, side))
            adjustViewBounds = true
        }
        // 16 dp converted to pixels, so at density 2.0 this is 32 px; the link text gets half of
        // that above it.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
            addView(qr)
            addView(TextView(this@HelpActivity).apply {
                text = getString(R.string.share_app_hint, url)
                // Selectable text lets the user copy the link by hand as well as through the share
                // button.
                setTextIsSelectable(true)
                setPadding(0, pad / 2, 0, 0)
            })
        }
        val dialog = Night.DialogBuilder(this)
            .setTitle(R.string.share_app_title)
            .setView(body)
            .setPositiveButton(R.string.btn_share_link) { _, _ ->
                startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject))
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text, url)),
                    getString(R.string.share_app_title)))
            }
            .setNegativeButton(R.string.btn_close, null)
            .create()
        // Utanför nattläget visas rutan med full skärmljusstyrka.
        if (!intent.getBooleanExtra("night", false)) {
            // Only this dialog's window attributes change, and they are set before show so the
            // brightness applies as soon as the dialog appears.
            dialog.window?.let { w -> w.attributes = w.attributes?.apply { screenBrightness = 1f } }
        }
        dialog.show()
    }

    private fun buildSettings() {
        // Every control takes its starting value from this object and writes back through a setter
        // as soon as it changes; there is no separate save step.
        val s = Settings(this)
        val host = findViewById<LinearLayout>(R.id.settingsList)
        // Clearing first means that calling this again replaces the rows instead of adding
        // duplicates.
        host.removeAllViews()

        // Visning
        val display = section(host, R.string.settings_display)
        choice(display, R.string.settings_coords,
            listOf(CoordFormat.MGRS to "MGRS", CoordFormat.SWEREF to "SWEREF 99",
                CoordFormat.WGS84 to "WGS84"), s.coordFormat) { s.coordFormat = it }
        choice(display, R.string.settings_angles,
            listOf(false to getString(R.string.settings_angles_mils),
                true to getString(R.string.settings_angles_degrees)), s.angleDegrees) { s.angleDegrees = it }
        // MGRS-precision: 4 siffror ger 10 m, 5 siffror ger 1 m.
        choice(display, R.string.settings_mgrs,
            listOf(4 to getString(R.string.settings_mgrs_10m),
                5 to getString(R.string.settings_mgrs_1m)), s.mgrsDigits) { s.mgrsDigits = it }
        check(display, R.string.settings_keep_screen, R.string.settings_keep_screen_note, s.keepScreenOn) { s.keepScreenOn = it }
        check(display, R.string.settings_start_night, null, s.startInNight) { s.startInNight = it }
        check(display, R.string.compass_show, R.string.settings_compass_note, s.compassOverlay) { s.compassOverlay = it }

        // Sikte
        val sight = section(host, R.string.settings_sighting)
        check(sight, R.string.settings_volume, R.string.settings_volume_note, s.volumeKeys) { s.volumeKeys = it }

        // Rapport - sektionen är avstängd i denna version.
        if (BuildConfig.REPORT_URL.isNotEmpty()) {
        val report = section(host, R.string.settings_report)
        choice(report, R.string.settings_report_prio,
            listOf(Rapport.Prio.WORDS to getString(R.string.settings_report_prio_words),
                Rapport.Prio.MILS to getString(R.string.settings_report_prio_mils),
                Rapport.Prio.ABSOLUTE to getString(R.string.settings_report_prio_abs)),
            s.reportPrio, vertical = true) { s.reportPrio = it }
        // Each distance choice is labelled through meters, so the stored value stays in metres.
        choice(report, R.string.settings_report_near,
            Settings.REPORT_NEAR_CHOICES.map { it to meters(it) },
            s.reportNearM) { s.reportNearM = it }
        note(report, R.string.settings_report_near_note)
        choice(report, R.string.settings_report_error,
            Settings.REPORT_MAX_ERROR_CHOICES.map { it to "$it m" },
            s.reportMaxErrorM) { s.reportMaxErrorM = it }
        note(report, R.string.settings_report_error_note)
        choice(report, R.string.settings_report_mgrs,
            listOf(4 to getString(R.string.settings_mgrs_10m),
                5 to getString(R.string.settings_mgrs_1m)), s.reportMgrsDigits) { s.reportMgrsDigits = it }
        check(report, R.string.settings_report_from_me,
            R.string.settings_report_from_me_note, s.reportFromMe) { s.reportFromMe = it }
        }

        // QR-överföring
        val qr = section(host, R.string.settings_qr)
        // Point counts are labelled with their plain number, and the durations use seconds, which
        // takes milliseconds.
        choice(qr, R.string.settings_qr_points,
            Settings.QR_POINT_CHOICES.map { it to it.toString() }, s.qrPoints) { s.qrPoints = it }
        choice(qr, R.string.settings_qr_time,
            Settings.QR_MILLIS_CHOICES.map { it to seconds(it) }, s.qrMillis) { s.qrMillis = it }
        note(qr, R.string.settings_qr_note)
    }

    /**
     * Whole kilometres get no decimal, values under 1000 stay in metres, and everything else gets
     * one truncated decimal with a comma: 1000 gives "1 km", 500 gives "500 m", and 2250 gives
     * "2,2 km" because 250 / 100 is 2.
     */
    private fun meters(m: Int) = if (m >= 1000 && m % 1000 == 0) "${m / 1000} km" else if (m < 1000) "$m m"
        else "${m / 1000},${m % 1000 / 100} km"

    /**
     * Uses the same scheme for milliseconds inside settings_seconds: 2000 gives "2", 1500 gives
     * "1,5", and 250 gives "0,2".
     */
    private fun seconds(ms: Int) = getString(R.string.settings_seconds,
        if (ms % 1000 == 0) (ms / 1000).toString() else "${ms / 1000},${ms % 1000 / 100}")

    /**
     * 8 dp in pixels, recomputed on each read; all spacing in the settings rows is a multiple of
     * it.
     */
    private val pad get() = (8 * resources.displayMetrics.density).toInt()

    /**
     * Adds a bold heading to host, then adds and returns a card-backed vertical layout for the
     * caller to fill, so the heading and the card are siblings in host.
     */
    private fun section(host: LinearLayout, @StringRes title: Int): LinearLayout {
        host += TextView(this).apply {
            setText(title)
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.primary_dark))
            // Första rubriken får mindre luft ovanför än de följande
            setPadding(pad / 2, if (host.childCount == 0) pad else pad * 2, 0, pad / 2)
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(pad * 3 / 2, pad, pad * 3 / 2, pad)
            host += this
        }
    }

    private fun note(host: LinearLayout, @StringRes text: Int) {
        host += TextView(this).apply {
            setText(text)
            textSize = 13f
            setTextColor(ContextCompat.getColor(context, R.color.text_muted))
            // The note is indented by four pads (32 dp at density 1) and has no top padding, so it
            // reads as belonging to the row above it.
            setPadding(pad * 4, 0, 0, pad)
        }
    }

    private fun check(host: LinearLayout, @StringRes text: Int, @StringRes noteText: Int?,
                      value: Boolean, set: (Boolean) -> Unit) {
        host += CheckBox(this).apply {
            setText(text); textSize = 15f
            setTextColor(ContextCompat.getColor(context, R.color.text))
            // The checkbox is set before the listener is attached, so the initial value is not
            // written back through set.
            isChecked = value
            setOnCheckedChangeListener { _, on -> set(on) }
        }
        if (noteText != null) note(host, noteText)
    }

    /**
     * Adds a heading and then a RadioGroup with one button per option; value selects the initially
     * checked button by equality, and if no option matches, no button is checked.
     */
    private fun <T> choice(host: LinearLayout, @StringRes text: Int, options: List<Pair<T, String>>,
                           value: T, vertical: Boolean = false, set: (T) -> Unit) {
        host += TextView(this).apply {
            setText(text); textSize = 15f
            setTextColor(ContextCompat.getColor(context, R.color.text))
            setPadding(0, pad, 0, 0)
        }
        host += RadioGroup(this).apply {
            orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            options.forEach { (v, label) ->
                val button = RadioButton(context).apply {
                    // RadioGroup.check works by view id, so each button needs its own generated
                    // id.
                    id = View.generateViewId()
                    this.text = label
                    setTextColor(ContextCompat.getColor(context, R.color.text))
                    setPadding(0, 0, pad, 0)
                }
                addView(button)
                // This runs before this button's listener is attached, so preselecting the stored
                // value does not call set.
                if (v == value) check(button.id)
                // Only true is acted on: when the group moves the check, the previously checked
                // button fires with false and is ignored, so set runs once per change with the new
                // value.
                button.setOnCheckedChangeListener { _, on -> if (on) set(v) }
            }
        }
    }

    /**
     * Lets the builders above write host += view instead of calling addView.
     */
    private operator fun LinearLayout.plusAssign(v: View) { addView(v) }

    private fun versionName(): String {
        @Suppress("DEPRECATION")
        val info = packageManager.getPackageInfo(packageName, 0)
        // Produces the version name followed by the long version code in parentheses.
        return "${info.versionName} (${PackageInfoCompat.getLongVersionCode(info)})"
    }

    /**
     * A single line, shared by the checkbox label and the feedback body.
     */
    private fun deviceInfo() = getString(R.string.app_name) + " " + versionName() +
        ", Android " + Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + " " + Build.MODEL

    private fun sendFeedback() {
        val field = findViewById<EditText>(R.id.feedbackText)
        val text = field.text.toString().trim()
        // Text that is only whitespace counts as empty: an error is set on the field and nothing
        // is sent.
        if (text.isEmpty()) { field.error = getString(R.string.feedback_empty); return }
        val body = if (findViewById<CheckBox>(R.id.feedbackInfo).isChecked) {
            // The device line follows a "-- " line, which separates the message from the attached
            // information.
            text + "\n\n-- \n" + deviceInfo()
        } else {
            text
        }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject))
            .putExtra(Intent.EXTRA_TEXT, body)
        // No recipient is set, so the user chooses both the app and the address in the chooser.
        startActivity(Intent.createChooser(send, getString(R.string.feedback_send)))
    }
}
