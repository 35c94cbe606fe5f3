/*
 * Runs a foreground service that downloads map packages and app update APKs one at a time on a
 * single worker thread. onStartCommand turns intent extras into a job, ignores duplicates, queues
 * it with app updates in front, and starts the worker if none is running. work() takes jobs under
 * the lock until the queue is empty or a stop reason is set, then posts a summary notification and
 * stops the service. download() resumes a .part file only if its stored checksum matches, retries
 * network errors with growing waits, and on success replaces older package files and stores
 * checksums in shared preferences.
 */
package se.torrorex.karta

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException

/**
 * Förgrundstjänst som hämtar kartpaket och appuppdateringar ur en kö, ett jobb
 * i taget. Delfiler behålls mellan försök så länge kontrollsumman är densamma.
 */
class DownloadService : Service() {
  /**
   * A queued download; id drives duplicate detection, the pending set and the part-file preference
   * key, and sha256 decides whether an existing part file may be resumed.
   */
  private sealed class Job(
    val id: String,
    val name: String,
    val size: Long,
    val sha256: String?,
    val token: String,
  ) {
    class Map(val entry: CatalogEntry, token: String) :
      Job(entry.id, entry.name, entry.size, entry.sha256, token)

    /**
     * Always uses the id "app", so at most one update can be queued or running at once.
     */
    class App(val update: AppUpdate, name: String, token: String) :
      Job("app", name, update.size, update.sha256, token)
  }

  /** Skyddar kön, current och worker. */
  private val lock = Any()
  private val queue = ArrayDeque<Job>()
  /**
   * The job being downloaded; null between jobs and after the worker exits.
   */
  private var current: Job? = null
  /**
   * Non-null while the work loop runs; it is cleared in the same locked step that finds the queue
   * empty.
   */
  private var worker: Thread? = null
  /** Senaste startId som tagits emot under låset; stopSelf med det stoppar inte en nyare start. */
  private var lastStartId = 0

  /**
   * The only signal from cancel intents and system timeouts to the worker thread and to the
   * transfer's cancel check; null means continue.
   */
  @Volatile
  private var stop: Stop? = null

  /**
   * USER discards the part file, while TIMEOUT keeps it so a later start can resume.
   */
  private enum class Stop {
    USER, TIMEOUT
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_CANCEL) {
      // Utan pågående arbete stoppas tjänsten direkt, annars avslutar work() den.
      stop = Stop.USER
      // Checked under the lock because worker is cleared only inside it.
      synchronized(lock) { if (worker == null) stopSelf() }
      return START_NOT_STICKY
    }

    // A null job means the intent was not a valid download request (see jobOf).
    val job = intent?.let { jobOf(it) }
    ensureChannel()
    // Förgrundsnotisen visas direkt för jobbet som kör, eller annars för det nya.
    synchronized(lock) {
      lastStartId = startId
      // Calling startForeground here meets startForegroundService's requirement; it shows 0 bytes
      // until reportProgress updates it.
      val visible = current ?: job
      if (visible != null) {
        ServiceCompat.startForeground(
          this,
          NOTIFICATION_ID,
          progressNotification(visible.name, 0L, visible.size, queue.size, false),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
      }
      if (job == null) {
        // A running worker keeps the service alive, so only an idle service stops on an invalid
        // intent.
        if (worker == null) stopSelf()
        return START_NOT_STICKY
      }
      // Requesting the same map twice, whether it is running or waiting, queues it only once.
      if (job.id == current?.id || queue.any { it.id == job.id }) {
        return START_NOT_STICKY
      }
      // Appuppdateringar går före kartor i kön.
      if (job is Job.App) queue.addFirst(job) else queue.addLast(job)
      updatePending()
      if (worker == null) {
        // Cleared so that an earlier cancel or timeout does not end the new worker at once.
        stop = null
        worker = Thread(::work).also { it.start() }
      }
    }
    return START_NOT_STICKY
  }

  // Systemets tidsgräns för förgrundstjänsten: pågående nedladdning avbryts.
  @android.annotation.SuppressLint("MissingSuperCall")
  override fun onTimeout(startId: Int, fgsType: Int) {
    stop = Stop.TIMEOUT
  }

  @android.annotation.SuppressLint("MissingSuperCall", "OnTimeOut")
  override fun onTimeout(startId: Int) {
    // Older single-argument variant with the same effect.
    stop = Stop.TIMEOUT
  }

  /**
   * Publishes the ids of the current and queued jobs; always called under the lock after either
   * changes.
   */
  private fun updatePending() {
    Downloads.setPending(
      (listOfNotNull(current?.id) + queue.map(Job::id)).toSet()
    )
  }

  private fun work() {
    val done = mutableListOf<String>()
    val failed = mutableListOf<String>()
    var appReady = false
    while (true) {
      // Taking the next job and clearing worker happen in one locked step, so a job added
      // concurrently either gets picked up by this loop or starts a new worker.
      val job = synchronized(lock) {
        (if (stop == null) queue.removeFirstOrNull() else null).also {
          current = it
          if (it == null) {
            queue.clear()
            worker = null
          }
          updatePending()
        }
      } ?: break
      val result = download(job)
      Downloads.set(result)
      // A Failed state with a null message, as after a user cancel, adds no line to the summary.
      when (result) {
        is Downloads.State.Done -> done += job.name
        is Downloads.State.AppReady -> appReady = true
        is Downloads.State.Failed -> {
          // Ett återkallat godkännande stoppar hela kön.
          result.message?.let { failed += getString(R.string.download_failed_named, job.name, it) }
          if (result.revoked) stop = Stop.USER
        }
        else -> Unit
      }
    }

    synchronized(lock) {
      // En arbetare som startats sedan loopen tog slut äger nu notisen och tjänsten.
      if (worker != null) return
      // Removes the progress notification; the summary below reuses the same notification id.
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
      // With one finished map and a ready update, this gives two lines, followed by one line per
      // failure.
      val lines = listOfNotNull(
        getString(R.string.update_ready_notification).takeIf { appReady },
        done.takeIf { it.isNotEmpty() }?.let { getString(R.string.download_done, it.joinToString(", ")) },
      ) + failed
      if (lines.isNotEmpty()) notify(resultNotification(lines.joinToString("\n"), failed.isEmpty()))
      stopSelf(lastStartId)
    }
  }

  /**
   * Hämtar ett jobb, karta eller app, med upp till tre nya försök vid nätverksfel.
   */
  private fun download(job: Job): Downloads.State {
    val prefs = prefs(this)
    val partFile = when (job) {
      is Job.Map -> partFile(mapDir(this), job.id)
      is Job.App -> File(updateDir(this), "karttjanst-torrorex.apk.part")
    }
    val target = when (job) {
      is Job.Map -> File(
        mapDir(this),
        // Versionerad i namnet: äldre paket rensas först när det här är på plats.
        "${job.id}-${System.currentTimeMillis()}.mbtiles",
      )
      is Job.App -> updateApk(this)
    }

    // The finished APK is reused without downloading when its stored checksum equals the requested
    // one; this needs a non-null checksum.
    if (job is Job.App && target.exists() && job.sha256 != null && prefs.getString(SHA_APP, null) == job.sha256) {
      return Downloads.State.AppReady(target)
    }

    // En delfil som hämtats för en annan version kan inte fortsättas.
    if (partFile.exists() && prefs.getString(partKey(job.id), null) != job.sha256) partFile.delete()
    // A null checksum is stored as a removal, so a later job without a checksum also reads null
    // and resumes the part file.
    prefs.edit().putString(partKey(job.id), job.sha256).apply()

    var lastReport = 0L
    // Throttles progress to one report per second; lastReport starts at 0, so the first callback
    // always reports.
    val report = { done: Long ->
      val now = System.currentTimeMillis()
      if (now - lastReport >= 1_000) {
        lastReport = now
        reportProgress(job, done, retrying = false)
      }
    }

    var attempt = 0
    // Shows the bytes already in the part file, so a resumed download starts at its saved length.
    reportProgress(job, partFile.length(), retrying = false)
    while (true) {
      try {
        // The lambda lets the transfer see a pending cancel or timeout.
        when (job) {
          is Job.Map -> MapCatalog.download(
            job.entry, job.token, partFile, target, { stop != null }, report,
          )
          is Job.App -> MapCatalog.downloadApp(
            job.update, job.token, partFile, target, { stop != null }, report,
          )
        }
        // All preference changes after success go through one editor and one apply.
        val editor = prefs.edit().remove(partKey(job.id))
        when (job) {
          // Gamla versioner kastas först när den nya är på plats.
          is Job.Map -> {
            // Removes every other versioned file for this id together with its checksum key,
            // keeping only the new target.
            packageFiles(mapDir(this), job.id).filter { it != target }.forEach {
              it.delete()
              editor.remove(shaKey(it))
            }
            job.sha256?.let { editor.putString(shaKey(target), it.lowercase()) }
          }
          is Job.App -> editor.putString(SHA_APP, job.sha256)
        }
        editor.apply()
        return when (job) {
          is Job.Map -> Downloads.State.Done(job.name, target)
          is Job.App -> Downloads.State.AppReady(target)
        }
      } catch (e: DownloadCancelledException) {
        // On timeout the part file and its key stay, so the next request resumes from there.
        if (stop == Stop.TIMEOUT) return Downloads.State.Failed(
          job.name,
          getString(R.string.download_timeout),
        )
        // Användaren avbröt: delfilen tas bort.
        partFile.delete()
        prefs.edit().remove(partKey(job.id)).apply()
        return Downloads.State.Failed(job.name, null)
      } catch (e: NotApprovedException) {
        // A revoked status makes work() stop the rest of the queue.
        return Downloads.State.Failed(job.name, e.message, e.status == "revoked")
      } catch (e: CorruptDownloadException) {
        // Corrupt data is not retried.
        return Downloads.State.Failed(job.name, e.message)
      } catch (e: IOException) {
        // Väntetiden fördubblas för varje nytt försök.
        if (attempt == 3 || stop != null) {
          // Waits are 15 s, 30 s and 60 s for attempts 0, 1 and 2; a failure at attempt 3 ends the
          // job, so there are four tries in total.
          return Downloads.State.Failed(job.name, e.message ?: e.javaClass.simpleName)
        }
        reportProgress(job, partFile.length(), retrying = true)
        val sleepUntil = System.currentTimeMillis() + (15_000L shl attempt)
        // Sleeps in 500 ms steps so that a cancel or timeout ends the wait within about half a
        // second.
        while (System.currentTimeMillis() < sleepUntil && stop == null) Thread.sleep(500)
        attempt++
      }
    }
  }

  private fun reportProgress(job: Job, done: Long, retrying: Boolean) {
    // The queue is read under the lock because this runs on the worker thread.
    val queued = synchronized(lock) { queue.size }
    Downloads.set(Downloads.State.Running(job.name, done, job.size, queued, retrying))
    notify(progressNotification(job.name, done, job.size, queued, retrying))
  }

  private fun notify(n: Notification, id: Int = NOTIFICATION_ID) {
    // Notiser som inte kan visas ignoreras.
    runCatching {
      getSystemService(NotificationManager::class.java).notify(id, n)
    }
  }

  private fun ensureChannel() {
    // Called on every start; creating a channel again with an existing id does not make a second
    // one.
    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel(CHANNEL_ID, getString(R.string.download_channel), NotificationManager.IMPORTANCE_LOW),
    )
  }

  /**
   * SINGLE_TOP reuses MainActivity when it is already on top.
   */
  private fun openApp(): PendingIntent = PendingIntent.getActivity(
    this,
    0,
    Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
  )

  private fun progressNotification(
    name: String,
    done: Long,
    total: Long,
    queued: Int,
    retrying: Boolean,
  ): Notification {
    // Sends ACTION_CANCEL back to onStartCommand.
    val cancel = PendingIntent.getService(
      this,
      1,
      Intent(this, DownloadService::class.java).setAction(ACTION_CANCEL),
      PendingIntent.FLAG_IMMUTABLE,
    )
    // Rounds to whole megabytes, e.g. 1,572,864 bytes is 1.5 MB and shows as 2.
    val mb = { bytes: Long -> getString(R.string.megabytes, Math.round(bytes / 1_048_576.0)) }
    val text = buildString {
      append(if (retrying) getString(R.string.download_retrying) else getString(R.string.download_of, mb(done), mb(total)))
      if (queued > 0) append(" · ").append(getString(R.string.download_queued, queued))
    }
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle(getString(R.string.download_title, name))
      .setContentText(text)
      .setProgress(if (total > 0) 1000 else 0, if (total > 0) (1000 * done / total).toInt() else 0, total <= 0)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(openApp())
      .addAction(0, getString(R.string.btn_cancel), cancel)
      .build()
  }

  private fun resultNotification(text: String, success: Boolean): Notification =
    NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(if (success) android.R.drawable.stat_sys_download_done else android.R.drawable.stat_notify_error)
      .setContentTitle(getString(R.string.app_name))
      .setContentText(text)
      .setStyle(NotificationCompat.BigTextStyle().bigText(text))
      .setAutoCancel(true)
      .setContentIntent(openApp())
      .build()

  companion object {
    private const val CHANNEL_ID = "nedladdning"
    private const val NOTIFICATION_ID = 1
    private const val ACTION_CANCEL = "se.torrorex.karta.AVBRYT"
    // Preference key for the checksum of the finished APK.
    private const val SHA_APP = "sha:app"

    // The extra names must match those read in jobOf.
    fun start(context: Context, entry: CatalogEntry, token: String) {
      ContextCompat.startForegroundService(
        context,
        Intent(context, DownloadService::class.java)
          .putExtra("kind", "map")
          .putExtra("id", entry.id)
          .putExtra("name", entry.name)
          .putExtra("file", entry.file)
          .putExtra("size", entry.size)
          .putExtra("sha256", entry.sha256)
          .putExtra("sweref", entry.sweref)
          .putExtra("hojd", entry.hasElevation)
          .putExtra("token", token),
      )
    }

    fun startApp(context: Context, update: AppUpdate, token: String) {
      ContextCompat.startForegroundService(
        context,
        Intent(context, DownloadService::class.java)
          .putExtra("kind", "app")
          .putExtra("versionCode", update.versionCode)
          .putExtra("versionName", update.versionName)
          .putExtra("size", update.size)
          .putExtra("sha256", update.sha256)
          .putExtra("token", token),
      )
    }

    fun cancel(context: Context) {
      // Does nothing unless Downloads.running is true.
      if (!Downloads.running) return
      context.startService(Intent(context, DownloadService::class.java).setAction(ACTION_CANCEL))
    }

    /**
     * Bygger ett jobb från intentens extras; null om något obligatoriskt saknas.
     */
    private fun Context.jobOf(i: Intent): Job? {
      val token = i.getStringExtra("token") ?: return null
      // An app job needs only the token; missing fields fall back to version code 0, version name
      // "?" and size -1.
      if (i.getStringExtra("kind") == "app") {
        val update = AppUpdate(
          versionCode = i.getLongExtra("versionCode", 0),
          versionName = i.getStringExtra("versionName") ?: "?",
          size = i.getLongExtra("size", -1L),
          sha256 = i.getStringExtra("sha256"),
        )
        return Job.App(update, getString(R.string.update_name, update.versionName), token)
      }
      // A map job needs an id, a file and sweref; the name falls back to the id.
      val id = i.getStringExtra("id") ?: return null
      return Job.Map(
        CatalogEntry(
          id = id,
          name = i.getStringExtra("name") ?: id,
          file = i.getStringExtra("file") ?: return null,
          size = i.getLongExtra("size", -1L),
          sha256 = i.getStringExtra("sha256"),
          sweref = i.getDoubleArrayExtra("sweref") ?: return null,
          hasElevation = i.getBooleanExtra("hojd", false),
        ),
        token,
      )
    }

    // Both directories are created on every call if they are missing.
    fun mapDir(context: Context): File = File(context.filesDir, "kartor").also { it.mkdirs() }
    fun updateDir(context: Context): File = File(context.cacheDir, "uppdatering").also { it.mkdirs() }
    fun updateApk(context: Context): File = File(updateDir(context), "karttjanst-torrorex.apk")

    /** Tar bort nedladdad uppdatering och dess sparade kontrollsummor. */
    fun forgetUpdate(context: Context) {
      // Also removes any update part file, since it lives in the same directory.
      updateDir(context).listFiles()?.forEach { it.delete() }
      prefs(context).edit().remove(SHA_APP).remove(partKey("app")).apply()
    }

    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("karta", Context.MODE_PRIVATE)

    // Paketfilerna för ett id, sorterade på tidsstämpeln i namnet.
    fun packageFiles(dir: File, id: String): List<File> {
      // The id is escaped, so id "a.b" matches "a.b-42.mbtiles" but not "axb-42.mbtiles"; sorting
      // on the parsed number puts "-9" before "-10".
      val pattern = Regex("^${Regex.escape(id)}-\\d+\\.mbtiles$")
      return dir.listFiles { f -> f.isFile && pattern.matches(f.name) }
        ?.sortedBy { it.name.removeSuffix(".mbtiles").substringAfterLast('-').toLongOrNull() }
        .orEmpty()
    }

    // Each map id has one part file, so a resumed download continues the same file whatever the
    // target's timestamp.
    fun partFile(dir: File, id: String) = File(dir, "$id.part")
    fun partKey(id: String) = "part:$id"
    // Keyed by file name, so each versioned package keeps its own checksum.
    fun shaKey(f: File) = "sha:${f.name}"
  }
}
