/*
 * Runs a paged first-run guide: a name and registration page, a page that locates the phone and
 * offers the nearest map plus the overview map, an information page, and a report page that is
 * added only when BuildConfig.REPORT_URL is non-empty. show() drives every page change: it resets
 * the shared widgets (name input, two action buttons, status text, next button), then the page's
 * own method fills them in. Registration, approval polling and catalog fetching run on plain
 * threads and post results back with runOnUiThread, checking first that the activity is still
 * alive. The token stored in prefs decides whether the name page is skipped and whether a position
 * fix can lead to a download offer, and the result Intent tells the caller whether a fix was
 * obtained.
 */
package se.torrorex.karta

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import se.torrorex.karta.geo.LatLon
import se.torrorex.karta.geo.Sweref

/**
 * Välkomstguide: namn och registrering, karta för den egna orten, ViMAL och ev. rapportering.
 */
class WelcomeActivity : AppCompatActivity() {

    private enum class Page { NAME, MAP, VIMAL, REPORT }

    /** Sidorna i den ordning de visas. */
    private val pages: List<Page> = buildList {
        add(Page.NAME)
        add(Page.MAP)
        add(Page.VIMAL)
        // With the report page the list has 4 entries, otherwise 3, and the step counter and the
        // done label on the last page follow that size.
        if (BuildConfig.REPORT_URL.isNotEmpty()) add(Page.REPORT)
    }

    /**
     * Position in pages, always clamped by show(); it is the only state saved across re-creation.
     */
    private var index = 0
    private val page: Page get() = pages[index]

    /**
     * Lazy, so it is first evaluated on first use in onCreate rather than during construction.
     */
    private val prefs by lazy { DownloadService.prefs(this) }
    /**
     * Holds only the fix timeout; findPosition and onDestroy clear all of its callbacks.
     */
    private val main = Handler(Looper.getMainLooper())

    private lateinit var stepText: TextView
    private lateinit var titleText: TextView
    private lateinit var bodyText: TextView
    private lateinit var nameInput: EditText
    private lateinit var action: Button
    private lateinit var action2: Button
    private lateinit var statusText: TextView
    private lateinit var nextButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        if (intent.getBooleanExtra("night", false)) Night.apply(window.decorView, true)

        stepText = findViewById(R.id.welcomeStep)
        titleText = findViewById(R.id.welcomeTitle)
        bodyText = findViewById(R.id.welcomeBody)
        nameInput = findViewById(R.id.welcomeName)
        action = findViewById(R.id.welcomeAction)
        action2 = findViewById(R.id.welcomeAction2)
        statusText = findViewById(R.id.welcomeStatus)
        nextButton = findViewById(R.id.welcomeNext)

        findViewById<Button>(R.id.welcomeSkip).setOnClickListener { close() }
        // Default next behaviour; showName() swaps it for register() and registered() puts the
        // same logic back.
        nextButton.setOnClickListener {
            if (index < pages.lastIndex) show(index + 1) else close()
        }

        val content = findViewById<View>(R.id.welcomeContent)
        // Padding also covers the keyboard (ime), so the name field stays visible while typing;
        // insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        // Markeras som sedd så fort guiden öppnats, även om den avbryts.
        prefs.edit().putBoolean(PREF_SEEN, true).apply()

        // Registrerad enhet har redan ett namn: hoppa förbi namnsidan.
        val i = savedInstanceState?.getInt("page")
            ?: if (token != null) 1 else 0
        show(i)
    }

    /**
     * Read from prefs on each access, so it turns non-null as soon as registered() stores an
     * approved token.
     */
    private val token: String? get() = prefs.getString("token", null)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the index survives re-creation; download, fix, offer and polling state start over.
        outState.putInt("page", index)
    }

    override fun onDestroy() {
        // Ends the approval loop at its next check, unregisters location listeners and cancels a
        // pending fix timeout.
        polling = false
        stopLocation()
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    @Deprecated("Tillbaka går en sida bakåt")
    override fun onBackPressed() {
        // Tillbaka går en sida bakåt; är enheten registrerad går man inte tillbaka till namnsidan.
        if (index > 0 && !(index == 1 && token != null)) show(index - 1) else close()
    }

    private fun close() {
        // The gps extra is added only when a fix was obtained.
        setResult(RESULT_OK, Intent().also { if (gotFix) it.putExtra("gps", true) })
        finish()
    }

    private fun show(i: Int) {
        // Lämnas kartsidan stoppas platssökningen.
        if (page == Page.MAP && i != index) stopLocation()

        // Example: show(5) with 4 pages lands on index 3.
        index = i.coerceIn(0, pages.lastIndex)
        stepText.text = getString(R.string.welcome_step, index + 1, pages.size)
        nameInput.visibility = View.GONE
        action.visibility = View.GONE
        action2.visibility = View.GONE
        statusText.text = ""
        nextButton.setText(if (index == pages.lastIndex) R.string.welcome_done
            else R.string.welcome_next)
        // Re-enabled because register() disables it while a request is in progress.
        nextButton.isEnabled = true

        when (page) {
            Page.NAME -> showName()
            Page.MAP -> showMap()
            Page.VIMAL -> {
                titleText.setText(R.string.welcome_vimal_title)
                bodyText.text = html(getString(R.string.welcome_vimal_body))
            }
            Page.REPORT -> {
                titleText.setText(R.string.welcome_report_title)
                bodyText.text = html(getString(R.string.welcome_report_body))
                button(action, R.string.welcome_report_open) {
                    // Catches a missing browser or a bad URL, which then shows a status message
                    // instead of crashing.
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.REPORT_URL)))
                    }.onFailure { statusText.setText(R.string.report_no_browser) }
                }
            }
        }
    }

    private fun html(s: String): Spanned =
        Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT)

    /**
     * Makes a button visible and enabled and replaces its click listener, so reusing action for
     * retry or download drops the earlier handler.
     */
    private fun button(b: Button, text: Int, onClick: () -> Unit) {
        b.setText(text)
        b.isEnabled = true
        b.visibility = View.VISIBLE
        b.setOnClickListener { onClick() }
    }

    // --- Namn ----------------------------------------------------------------------------

    private fun showName() {
        titleText.setText(R.string.welcome_name_title)
        bodyText.text = html(getString(R.string.welcome_name_body))

        // Redan registrerad: inget mer att göra här.
        if (token != null) {
            statusText.setText(R.string.welcome_name_registered)
            return
        }
        nameInput.visibility = View.VISIBLE
        nextButton.setText(R.string.btn_register)
        nextButton.setOnClickListener { register() }
    }

    private fun register() {
        // Trimmed, so a name of only spaces counts as missing.
        val name = nameInput.text.toString().trim()
        if (name.isEmpty()) {
            nameInput.error = getString(R.string.register_name_missing)
            return
        }
        // Stops a second request while one is running; only the failure path turns it back on.
        nextButton.isEnabled = false
        statusText.setText(R.string.register_sending)
        Thread {
            // Any exception from the network call is kept in the Result and shown as its message
            // or class name.
            val result = runCatching { MapCatalog.register(name) }
            runOnUiThread {
                // The activity may have been closed while the request ran.
                if (isFinishing || isDestroyed) return@runOnUiThread
                result.onFailure {
                    nextButton.isEnabled = true
                    statusText.setText(getString(R.string.register_failed,
                        it.message ?: it.javaClass.simpleName))
                }
                result.onSuccess { r ->
                    if (r.status == "approved") registered(r.token) else waitForApproval(r.token, r.name)
                }
            }
        }.start()
    }

    private fun registered(t: String) {
        // Tokenen sparas först när telefonen är godkänd.
        prefs.edit().putString("token", t).apply()
        // Restores the default next listener that showName() replaced, then advances, for example
        // from page 0 to the map page.
        nextButton.setOnClickListener { if (index < pages.lastIndex) show(index + 1) else close() }
        show(index + 1)
    }

    /**
     * Keeps the approval loop running; it is cleared on destroy and when a final status arrives.
     */
    private var polling = false

    private fun waitForApproval(t: String, name: String) {
        statusText.setText(getString(R.string.register_waiting_named, name))
        nameInput.isEnabled = false
        polling = true
        Thread {
            while (polling) {
                // A failed request gives null and is treated like "pending", so network errors
                // just lead to another try 3 seconds later.
                val status = runCatching { MapCatalog.status(t) }.getOrNull()
                if (status != null && status != "pending") {
                    runOnUiThread {
                        // Checked again on the UI thread because onDestroy may have stopped
                        // polling after the request returned.
                        if (!polling) return@runOnUiThread
                        polling = false
                        if (status == "approved") registered(t)
                        else {
                            // Every final status except "approved" leaves no token (none is
                            // stored before approval), so the name can be registered again.
                            prefs.edit().remove("token").apply()
                            nameInput.isEnabled = true
                            nextButton.isEnabled = true
                            statusText.setText(R.string.register_unknown)
                        }
                    }
                    return@Thread
                }
                Thread.sleep(3_000)
            }
        }.start()
    }

    // --- Kartan hemma --------------------------------------------------------------------

    /** Har guiden startat nedladdningen visar kartsidan bara att den är igång. */
    private var downloadStarted = false

    /**
     * Once the guide has started a download, returning to this page shows only that status,
     * without buttons.
     */
    private fun showMap() {
        titleText.setText(R.string.welcome_map_title)
        bodyText.text = html(getString(R.string.welcome_map_body))
        if (downloadStarted) {
            statusText.setText(R.string.welcome_map_started)
            return
        }
        button(action, R.string.welcome_map_locate) { locate() }
        button(action2, R.string.welcome_map_list) { openList() }
    }

    /**
     * Without fine location permission the launcher asks for it, and its callback continues in
     * findPosition() if it is granted.
     */
    private fun locate() {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (fine) findPosition() else locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private var locationManager: LocationManager? = null
    private val listeners = ArrayList<LocationListener>()
    /**
     * Set by the first usable fix so that several providers cannot handle a fix twice; failure
     * paths clear it to allow a retry.
     */
    private var gotFix = false

    @SuppressLint("MissingPermission")
    private fun findPosition() {
        locationManager = getSystemService(LocationManager::class.java)
        // From API 28 the combined location switch is checked; earlier, either the GPS or the
        // network provider being on is enough.
        val gpsOn = if (Build.VERSION.SDK_INT >= 28) locationManager!!.isLocationEnabled else
            locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        if (!gpsOn) {
            statusText.setText(R.string.welcome_map_location_off)
            button(action, R.string.welcome_map_location_settings) {
                runCatching { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                // After opening settings the button turns back into locate, so the user can retry
                // on return.
                button(action, R.string.welcome_map_locate) { locate() }
            }
            return
        }
        action.isEnabled = false
        statusText.setText(R.string.welcome_map_searching)
        // Clears listeners, fix and timeout from an earlier attempt, so repeated taps never stack
        // listeners and a new fix is accepted.
        stopLocation()
        gotFix = false
        // Removes a timeout from an earlier attempt so it cannot fire during this search.
        main.removeCallbacksAndMessages(null)

        // Färsk nog fix räcker.
        val last = runCatching { locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
        // Example: a GPS fix 90 s old with 50 m accuracy is used at once; one 3 minutes old (over
        // 120 000 ms) starts a new search.
        if (last != null && System.currentTimeMillis() - last.time < 120_000 && usable(last)) {
            onFix(last)
            return
        }
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (!locationManager!!.isProviderEnabled(provider)) continue
            val l = LocationListener { if (usable(it)) onFix(it) }
            listeners.add(l)
            // One listener per enabled provider, at most every 1 000 ms with no minimum distance;
            // whichever first gives a usable fix wins.
            locationManager!!.requestLocationUpdates(provider, 1_000, 0f, l)
        }
        main.postDelayed({
            // The timeout acts only if no fix arrived and the user is still on the map page; it
            // turns action into a retry button.
            if (!gotFix && page == Page.MAP) {
                stopLocation()
                action.isEnabled = true
                button(action, R.string.welcome_map_retry) { locate() }
                statusText.setText(R.string.welcome_map_no_fix)
            }
        }, FIX_TIMEOUT_MS)
    }

    /**
     * A location without accuracy counts as usable; with accuracy, 1 500 m passes and 2 500 m is
     * ignored while the listener keeps waiting.
     */
    private fun usable(l: Location) = !l.hasAccuracy() || l.accuracy <= 2_000f

    private fun stopLocation() {
        listeners.forEach { locationManager?.removeUpdates(it) }
        listeners.clear()
    }

    private fun onFix(location: Location) {
        if (gotFix) return
        gotFix = true
        stopLocation()
        val t = token
        // gotFix stays true here, so closing still reports gps.
        if (t == null) {
            statusText.setText(R.string.not_registered)
            return
        }
        // Distances to catalog entries are computed in these projected coordinates.
        val here = Sweref.forward(LatLon(location.latitude, location.longitude))
        statusText.setText(R.string.catalog_loading)
        Thread {
            val result = runCatching { MapCatalog.fetch(t) }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                result.onFailure {
                    // Cleared so that the retry can handle a new fix.
                    gotFix = false
                    button(action, R.string.welcome_map_retry) { locate() }
                    statusText.setText(getString(R.string.catalog_failed,
                        it.message ?: it.javaClass.simpleName))
                }
                result.onSuccess { all ->
                    // Närmaste karta, översiktskartan oräknad.
                    val nearest = all.filter { it.id != OVERVIEW_ID }.minByOrNull { it.distanceTo(here) }
                    if (nearest == null) {
                        statusText.setText(R.string.welcome_map_none)
                        return@runOnUiThread
                    }
                    // Översiktskartan följer med när den inte redan finns hemma.
                    val dir = DownloadService.mapDir(this)
                    val have = { e: CatalogEntry -> DownloadService.packageFiles(dir, e.id).isNotEmpty() }
                    val overview = all.firstOrNull { it.id == OVERVIEW_ID }
                    // Overview first, then the nearest map, minus any whose package files already
                    // exist; example: overview present, nearest missing gives just the nearest
                    // map.
                    offer = listOfNotNull(overview, nearest).filterNot(have)

                    // A distance of exactly zero picks the wording that says the phone is within
                    // the map rather than near it.
                    val inside = nearest.distanceTo(here) == 0.0
                    // Ligger närmaste karta mer än 30 km bort erbjuds ingen nedladdning.
                    if (nearest.distanceTo(here) > 30_000) {
                        // The offer is already computed but no download button is shown.
                        gotFix = false
                        statusText.setText(R.string.welcome_map_far)
                        button(action, R.string.welcome_map_retry) { locate() }
                        return@runOnUiThread
                    }
                    if (offer.isEmpty()) {
                        statusText.setText(getString(R.string.welcome_map_have, nearest.name))
                        return@runOnUiThread
                    }
                    // Example: 157 286 400 bytes in total is shown as 150 MB.
                    val total = offer.sumOf { it.size }
                    statusText.setText(getString(
                        if (inside) R.string.welcome_map_found else R.string.welcome_map_found_near,
                        nearest.name, megabytes(total)))
                    button(action, R.string.welcome_map_download) { download() }
                }
            }
        }.start()
    }

    private var offer: List<CatalogEntry> = emptyList()

    private fun download() {
        // Without a token nothing starts.
        val t = token ?: return
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            // The permission dialog is shown, but downloads start immediately without waiting for
            // the answer.
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Entries already in Downloads.pending are skipped, so a repeated tap does not queue them
        // twice.
        offer.filterNot { it.id in Downloads.pending }.forEach { DownloadService.start(this, it, t) }
        downloadStarted = true
        action.visibility = View.GONE
        action2.visibility = View.GONE
        statusText.setText(R.string.welcome_map_started)
    }

    private fun openList() {
        // Asks the caller to open the map list; unlike close(), the gps extra is always present,
        // true or false.
        setResult(RESULT_OK, Intent().putExtra("catalog", true).putExtra("gps", gotFix))
        finish()
    }

    /**
     * Divides by 1 048 576 and rounds to the nearest whole number, so 1.5 MiB shows as 2.
     */
    private fun megabytes(bytes: Long) = getString(R.string.megabytes, Math.round(bytes / 1_048_576.0))

    /**
     * Registered as a field so it exists before the activity starts, as the activity result API
     * requires.
     */
    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) findPosition() else statusText.setText(R.string.welcome_map_denied)
    }

    // Resultatet spelar ingen roll: nedladdningen startar ändå.
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * FIX_TIMEOUT_MS bounds each location search; OVERVIEW_ID is excluded when finding the nearest
     * map and added to the offer when it is missing locally.
     */
    companion object {
        /** Hur länge en GPS-fix väntas. */
        private const val FIX_TIMEOUT_MS = 20_000L
        /** Id för översiktskartan över hela Sverige. */
        private const val OVERVIEW_ID = "sverige-oversikt"

        /**
         * Written as true in onCreate each time the guide opens.
         */
        const val PREF_SEEN = "valkomst_sedd"
    }
}
