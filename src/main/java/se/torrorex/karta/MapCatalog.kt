/*
 * Fetches the device's map catalogue, package files and app updates over HTTPS from a fixed list
 * of base servers, using a bearer token obtained through registration. Every public call goes
 * through anyBase, which tries each base in turn, starting with the one that last succeeded, and
 * moves on only when a plain network error occurs. Downloads pass through downloadResumable. It
 * continues a partial file with a Range request, hashes the old and new bytes together, checks
 * size and SHA-256, and only then renames the part file onto the target. Redirects are followed by
 * hand, once, without sending the token on.
 */
package se.torrorex.karta

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Den personliga katalogen mot karttjänsten. */
object MapCatalog {

    // Servrarna prövas i tur och ordning; den som senast svarade prövas först.
    private val BASES = listOf(
        "https://maps.example",
        "https://tunnel.example:8443",
    )

    /**
     * Index into BASES of the base whose call last returned normally. It is shared by all calls
     * and marked volatile so that a parallel call sees the latest choice.
     */
    @Volatile private var preferred = 0

    /// Kör [block] mot varje bas tills en når fram; givna svar
    /// (godkännande, nedladdning) faller direkt, bara nätfel går vidare.
    private fun <T> anyBase(block: (String) -> T): T {
        var last: IOException? = null
        // Läses en gång: ett parallellt anrop som byter bas ändrar inte den här ordningen.
        val start = preferred
        for (k in BASES.indices) {
            // With two bases and start = 1, the order tried is 1, then 0.
            val i = (start + k) % BASES.size
            try {
                val out = block(BASES[i])
                // A lambda that returns null, such as appUpdate on 404, still counts as success
                // and moves the preference.
                preferred = i
                return out
            } catch (e: IOException) {
                // These subclasses report a real answer from a server, so trying another base
                // would not change it. Any other IOException is remembered and the next base is
                // tried. Exceptions that are not IOExceptions, such as org.json's JSONException,
                // are not caught here and leave at once.
                when (e) {
                    is NotApprovedException, is DownloadCancelledException,
                    is CorruptDownloadException -> throw e
                    is RejectedException -> throw e
                    else -> last = e
                }
            }
        }
        // The message is used only when BASES is empty, because otherwise every pass stores an
        // exception in last.
        throw last ?: IOException("ingen väg till kartservice")
    }

    /// Registrerar enheten och ger tokenkandidaten (status pending tills
    /// den godkänts).
    fun register(name: String): Registration = anyBase { base ->
        val c = URL("$base/api/registrera").openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 30_000
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The build flavour is sent with the name so the server knows which edition registers.
        val body = JSONObject().put("namn", name).put("utgava", BuildConfig.FLAVOR).toString()
        c.outputStream.use { it.write(body.toByteArray()) }
        // This request has no Authorization header, because the token is what it returns.
        when (c.responseCode) {
            200 -> {
                val json = JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
                Registration(
                    token = json.getString("nyckel"),
                    status = json.optString("status", "pending"),
                    name = json.optString("namn", name),
                )
            }
            // Rejections are thrown as RejectedException, so the other bases are not asked.
            429 -> throw RejectedException("många nya telefoner just nu, försök igen om en timme")
            400 -> throw RejectedException("namnet godtogs inte (1–40 tecken)")
            else -> throw IOException("HTTP ${c.responseCode}")
        }
    }

    /// Appens senaste utgåva, eller null om ingen finns (404).
    fun appUpdate(token: String): AppUpdate? = anyBase { base ->
        val c = openOrNull(URL("$base/api/${BuildConfig.APP_FEED}.json"), token) ?: return@anyBase null
        val json = JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        // The release notes array is optional. Blank entries are dropped.
        val nyheter = json.optJSONArray("nyheter")
        AppUpdate(
            versionCode = json.getLong("versionCode"),
            versionName = json.getString("versionName"),
            size = json.optLong("storlek", -1L),
            sha256 = json.optString("sha256").ifEmpty { null },
            nyheter = if (nyheter != null)
                (0 until nyheter.length()).map { nyheter.optString(it) }.filter { it.isNotBlank() }
            else emptyList(),
        )
    }

    /// Hämtar APK:n med storlek- och SHA-256-kontroll mot publiceringen.
    fun downloadApp(
        update: AppUpdate, token: String, part: File, target: File,
        cancelled: () -> Boolean, progress: (Long) -> Unit,
    ) = anyBase { base ->
        downloadResumable(
            URL("$base/api/${BuildConfig.APP_FEED}.apk"), update.size, update.sha256, token,
            part, target, cancelled, progress,
        )
    }

    /// SHA-256 för filen som hexsträng.
    fun sha256(file: File): String {
        val d = java.security.MessageDigest.getInstance("SHA-256")
        file.inputStream().use { feed(it, d) }
        // Each byte becomes two lowercase hex digits, giving a 64-character string. This matches
        // the format compared in downloadResumable.
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    /// Enhetens godkännandestatus, t.ex. "approved" eller "pending". Null om
    /// tokenen inte känns igen (401).
    fun status(token: String): String? = anyBase { base ->
        val c = connect(URL("$base/api/status"), token)
        // Reading responseCode is what sends the request.
        when (c.responseCode) {
            200 -> JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
                .getString("status")
            401 -> null
            else -> throw IOException("HTTP ${c.responseCode}")
        }
    }

    /**
     * The catalogue must hold an array "paket". A missing required field throws JSONException,
     * which ends the call without trying another base.
     */
    fun fetch(token: String): List<CatalogEntry> = anyBase { base ->
        val json = JSONObject(
            open(URL("$base/api/katalog.json"), token)
                .inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        )
        val paket = json.getJSONArray("paket")
        (0 until paket.length()).map { i ->
            val e = paket.getJSONObject(i)
            // Exactly the first four numbers are read. A shorter array throws.
            val sw = e.getJSONArray("sweref")
            CatalogEntry(
                id = e.getString("id"),
                name = e.getString("namn"),
                file = e.getString("fil"),
                size = e.optLong("storlek", -1L),
                sha256 = e.optString("sha256").ifEmpty { null },
                sweref = DoubleArray(4) { j -> sw.getDouble(j) },
                hasElevation = e.optBoolean("hojd", false),
            )
        }
    }

    /// Hämtar ett paket och kontrollerar om möjligt storleken.
    fun download(
        entry: CatalogEntry, token: String, part: File, target: File,
        cancelled: () -> Boolean, progress: (Long) -> Unit,
    ) = anyBase { base ->
        downloadFrom(URL("$base/api/${entry.file}"), entry, token, part, target, cancelled, progress)
    }

    /// Återupptagbar hämtning med kontrollsumma (se [downloadResumable]).
    internal fun downloadFrom(
        url: URL, entry: CatalogEntry, token: String,
        part: File, target: File, cancelled: () -> Boolean, progress: (Long) -> Unit,
    ) = downloadResumable(url, entry.size, entry.sha256, token, part, target, cancelled, progress)

    /// Fortsätter [part] med Range, kontrollerar storlek och SHA-256 och
    /// flyttar sedan filen till [target].
    private fun downloadResumable(
        url: URL, size: Long, sha256: String?, token: String,
        part: File, target: File,
        cancelled: () -> Boolean, progress: (Long) -> Unit,
    ) {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        // Bytes already on disk from an earlier, interrupted attempt.
        var have = part.length()
        // This branch runs when the size is known and smaller than the part file. For example,
        // with size 100 and have 150, the part is deleted and the download starts from zero.
        if (size in 0..<have) {                 // större än paketet: trasig, gissa inte
            part.delete()
            have = 0
        }
        // The existing bytes are hashed first, so the final digest covers the whole file and not
        // only the resumed tail.
        if (have > 0) part.inputStream().use { feed(it, digest) }

        // When the size is unknown (-1), a request is always made. When have already equals size,
        // the network is skipped and only the checks below run.
        if (size < 0 || have < size) {
            // Omdirigeringar följs manuellt, se connectFollowing.
            val c = connectFollowing(url, token, if (have > 0) "bytes=$have-" else null)
            // 206 means the server honoured the Range request, so bytes are appended. 200 means it
            // sent the whole file, so the part is truncated and the digest reset, because it
            // already holds the old bytes.
            val append = when (c.responseCode) {
                200 -> {
                    have = 0
                    digest.reset()
                    false
                }
                206 -> true
                else -> throw failure(c, url)
            }
            c.inputStream.use { input ->
                FileOutputStream(part, append).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var lastReported = 0L
                    while (true) {
                        // Cancellation is checked before each read. The part file is kept, so a
                        // later call can resume.
                        if (cancelled()) throw DownloadCancelledException()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        have += read
                        // 1 shl 20 is 1 MiB. Progress is reported each time at least that much has
                        // arrived since the last report, with the running total of bytes, not the
                        // increment.
                        if (have - lastReported >= (1 shl 20)) {
                            lastReported = have
                            progress(have)
                        }
                    }
                }
            }
        }

        // A wrong length deletes the part, so the next try starts over instead of resuming from
        // bad data.
        if (size >= 0 && have != size) {
            part.delete()                   // trasigt, nästa försök börjar om
            throw CorruptDownloadException("fel storlek ($have av $size byte)")
        }
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        if (sha256 != null && !hex.equals(sha256, ignoreCase = true)) {
            part.delete()
            throw CorruptDownloadException("fel kontrollsumma")
        }
        // Any older target is removed first, so the rename does not have to replace an existing
        // file.
        target.delete()
        if (!part.renameTo(target)) throw IOException("filen kunde inte sparas")
    }

    /**
     * Reads the stream to its end into the digest. The caller closes the stream.
     */
    private fun feed(input: java.io.InputStream, digest: java.security.MessageDigest) {
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return
            digest.update(buffer, 0, read)
        }
    }

    private val REDIRECTS = setOf(301, 302, 303, 307, 308)

    /// Följer en omdirigering manuellt så att Bearer-tokenen inte skickas
    /// vidare till den nya adressen; bara https godtas.
    private fun connectFollowing(url: URL, token: String, range: String?): HttpURLConnection {
        // The header and Range must be set before responseCode is read, because that read sends
        // the request.
        val c = connect(url, token)
        c.instanceFollowRedirects = false
        c.setRequestProperty("X-Karttjanst-Omdirigering", "1")
        if (range != null) c.setRequestProperty("Range", range)
        // Any non-redirect status, including errors, is returned for the caller to judge.
        if (c.responseCode !in REDIRECTS) return c
        val loc = c.getHeaderField("Location")
        c.disconnect()
        // A relative Location is resolved against the original URL.
        val next = loc?.let { URL(url, it) } ?: throw IOException("omdirigering utan adress från ${url.host}")
        if (next.protocol != "https") throw IOException("omdirigering till ${next.protocol} vägras")
        // The second request carries neither the Authorization header nor the custom header. A
        // further redirect is not followed and fails in the caller as an unexpected status.
        val c2 = next.openConnection() as HttpURLConnection
        c2.connectTimeout = 15_000
        c2.readTimeout = 30_000
        c2.instanceFollowRedirects = false
        if (range != null) c2.setRequestProperty("Range", range)
        return c2
    }

    private fun connect(url: URL, token: String): HttpURLConnection {
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 30_000
        c.setRequestProperty("Authorization", "Bearer $token")
        return c
    }

    /**
     * Here 404 becomes an error, while openOrNull lets the caller decide.
     */
    private fun open(url: URL, token: String): HttpURLConnection =
        openOrNull(url, token) ?: throw IOException("HTTP 404 från ${url.host}")

    /**
     * On 200, the connection is returned still open, and the caller reads and closes its stream.
     */
    private fun openOrNull(url: URL, token: String): HttpURLConnection? {
        val c = connect(url, token)
        return when (c.responseCode) {
            200 -> c
            404 -> {
                c.disconnect()
                null
            }
            else -> throw failure(c, url)
        }
    }

    private fun failure(c: HttpURLConnection, url: URL): IOException =
        if (c.responseCode == 403) {
            // A 403 body is expected to be JSON with a "status" field. If the body is missing or
            // cannot be parsed, "unknown" is used.
            val status = runCatching {
                JSONObject(
                    c.errorStream.use { it.readBytes().toString(Charsets.UTF_8) },
                ).getString("status")
            }.getOrDefault("unknown")
            NotApprovedException(status)
        } else {
            // Only the status and host are reported. The connection is disconnected in both
            // branches.
            IOException("HTTP ${c.responseCode} från ${url.host}")
        }.also { c.disconnect() }
}
