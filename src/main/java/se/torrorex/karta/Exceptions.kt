package se.torrorex.karta

import java.io.IOException

/** Tjänsten svarade 403: enheten är inte godkänd, [status] som servern angav. */
class NotApprovedException(val status: String) : IOException(
    when (status) {
        "pending" -> "telefonen väntar på godkännande"
        "revoked" -> "godkännandet har återkallats"
        else -> "telefonen är inte godkänd ($status)"
    }
)

/** Hämtningen avbröts; delfilen ligger kvar. */
class DownloadCancelledException : IOException("avbruten")

/** Fel storlek eller kontrollsumma. */
class CorruptDownloadException(message: String) : IOException(message)

/** Tjänsten avvisade anropet (400, 429). */
class RejectedException(message: String) : IOException(message)
