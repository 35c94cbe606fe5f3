/*
 * Shows the shared download state on the main screen, starts the map list, help and welcome
 * screens, and reacts to what those screens return. Catalogue and update lookups run on a
 * background thread through withToken, which needs a saved token and hands the result back on the
 * UI thread. The chosen map or app update is then passed to DownloadService. A callback is
 * attached to Downloads in onStart and removed in onStop, so the status text and the install
 * button follow the state only while the screen is visible.
 */
package se.torrorex.karta

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

/**
 * Huvudskärmen: nedladdningsläget, kartlistan och hjälpen. Första gången öppnas välkomstguiden.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Lazy, so it is first read after the activity has its context. It shares the preferences that
     * DownloadService uses, which hold the token and the welcome flag.
     */
    private val prefs by lazy { DownloadService.prefs(this) }
    private val token: String? get() = prefs.getString("token", null)
    private lateinit var statusText: TextView
    private lateinit var installButton: Button
    /**
     * Kept as one instance so that unlisten removes the same lambda that listen added; a new
     * lambda would not match the one in the set.
     */
    private val follow = { s: Downloads.State? -> showState(s) }

    // Skärmarnas resultat: catalog, checkUpdates eller welcome.
    private val screen = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data ?: return@registerForActivityResult
        // Only the first true extra is acted on, in this order; a result without an intent does
        // nothing.
        when {
            data.getBooleanExtra("catalog", false) -> openCatalog()
            data.getBooleanExtra("checkUpdates", false) -> checkUpdates()
            data.getBooleanExtra("welcome", false) -> open(WelcomeActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Night colours are applied to the decor view right after the layout is set, so every view
        // inflated from it is painted.
        if (Settings(this).startInNight) Night.apply(window.decorView, true)
        statusText = findViewById(R.id.mainStatus)
        installButton = findViewById(R.id.mainInstall)
        installButton.setOnClickListener { install() }
        findViewById<Button>(R.id.mainMaps).setOnClickListener { openCatalog() }
        findViewById<Button>(R.id.mainHelp).setOnClickListener { open(HelpActivity::class.java) }
        // A null savedInstanceState means a fresh start rather than a recreation such as a
        // rotation, so the guide is not reopened every time the activity is rebuilt.
        if (savedInstanceState == null && !prefs.getBoolean(WelcomeActivity.PREF_SEEN, false)) {
            open(WelcomeActivity::class.java)
        }
    }

    override fun onStart() {
        super.onStart()
        Downloads.listen(follow)
        // Shows any state that was set while the screen was hidden, because listeners only hear
        // later changes.
        showState(Downloads.state)
    }

    override fun onStop() {
        Downloads.unlisten(follow)
        super.onStop()
    }

    /**
     * Every screen gets the night flag so it can start in the same colours.
     */
    private fun open(screenClass: Class<*>): Unit =
        screen.launch(Intent(this, screenClass).putExtra("night", Settings(this).startInNight))

    private fun showState(s: Downloads.State?) {
        // The install button is visible only while the state is AppReady.
        installButton.visibility = if (s is Downloads.State.AppReady) View.VISIBLE else View.GONE
        statusText.text = when (s) {
            is Downloads.State.Running -> getString(R.string.download_title, s.name) + ": " +
                if (s.retrying) getString(R.string.download_retrying)
                else getString(R.string.download_of, megabytes(s.done), megabytes(s.total))
            is Downloads.State.Done -> getString(R.string.download_done, s.name)
            is Downloads.State.AppReady -> getString(R.string.update_ready_notification)
            is Downloads.State.Failed -> s.message?.let { getString(R.string.download_failed_named, s.name, it) }
                ?: getString(R.string.main_idle)
            null -> getString(R.string.main_idle)
        }
    }

    /**
     * Rounds to whole mebibytes: 1 572 864 bytes is 1.5 and shows as 2, and anything below 524 288
     * bytes shows as 0.
     */
    private fun megabytes(bytes: Long) = getString(R.string.megabytes, Math.round(bytes / 1_048_576.0))

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /** Kör [call] i bakgrunden med den sparade tokenen och lämnar svaret på huvudtråden. */
    private fun <T> withToken(call: (String) -> T, failed: Int, done: (String, T) -> Unit) {
        // Without a saved token, only a toast is shown and no thread is started.
        val t = token ?: return toast(getString(R.string.not_registered))
        Thread {
            val result = runCatching { call(t) }
            runOnUiThread {
                // The result is dropped if the activity is finishing or destroyed by the time the
                // call returns, so no toast or dialog goes to a closing window.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // When the exception has no message, its class name is used instead; the failed
                // string resource takes that text as its one argument.
                result.onFailure { toast(getString(failed, it.message ?: it.javaClass.simpleName)) }
                result.onSuccess { done(t, it) }
            }
        }.start()
    }

    /**
     * The tapped index picks the entry from the same list the labels were built from, so the
     * labels and all must stay in the same order.
     */
    private fun openCatalog() = withToken(MapCatalog::fetch, R.string.catalog_failed) { t, all ->
        Night.DialogBuilder(this)
            .setTitle(R.string.main_maps)
            .setItems(all.map { "${it.name} (${megabytes(it.size)})" }.toTypedArray()) { _, i ->
                DownloadService.start(this, all[i], t)
            }
            .setNegativeButton(R.string.btn_close, null)
            .show()
    }

    private fun checkUpdates() = withToken(MapCatalog::appUpdate, R.string.update_failed) { t, update ->
        if (update == null || update.versionCode <= BuildConfig.VERSION_CODE) {
            toast(getString(R.string.update_none))
            DownloadService.forgetUpdate(this)
            return@withToken
        }
        Night.DialogBuilder(this)
            .setTitle(getString(R.string.update_offer, update.versionName, megabytes(update.size)))
            .setMessage(NewsText.html(update.nyheter, false, getString(R.string.news_heading)))
            .setPositiveButton(R.string.btn_download) { _, _ -> DownloadService.startApp(this, update, t) }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    /** Öppnar den hämtade APK:n för installation. */
    private fun install() {
        // The authority is the package name plus .filer, and it must match a FileProvider declared
        // for this app.
        val uri = FileProvider.getUriForFile(this, "$packageName.filer", DownloadService.updateApk(this))
        // If no installer can be started, the failure is swallowed without any message.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
    }
}
