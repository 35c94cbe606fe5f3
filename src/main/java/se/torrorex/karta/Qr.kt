/*
 * Encodes the text as a QR code with a quiet zone of two modules, then copies the bit matrix into
 * a black and white ARGB bitmap with one pixel per matrix cell.
 */
package se.torrorex.karta

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** QR-kod för [text], [side] bildpunkter i fyrkant. */
fun qrBitmap(text: String, side: Int): Bitmap {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, mapOf(EncodeHintType.MARGIN to 2))
    val pixels = IntArray(m.width * m.height) { i -> if (m[i % m.width, i / m.width]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888)
}
