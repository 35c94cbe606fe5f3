/*
 * Switches a whole window between night and day colours by walking every view from the root.
 * Before repainting, it saves each view's day background, text colours and tint in a view tag.
 * That tag also serves as the on flag: isOn checks it on the decor view, and DialogBuilder
 * repaints a dialog's window when it is shown if the owning activity is in night mode.
 */
package se.torrorex.karta

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

/** Nattläge: mörk bakgrund och dämpad röd text, och tillbaka till dagfärgerna. */
object Night {

    /** Dagfärgerna som vyn hade innan nattläget slogs på. */
    private class Day(val background: Drawable?, val text: ColorStateList?, val tint: ColorStateList?)

    fun apply(view: View, on: Boolean) {
        val root = view.rootView
        val dark = ContextCompat.getColor(view.context, R.color.night_background)
        val red = ContextCompat.getColor(view.context, R.color.night_text)
        fun paint(v: View) {
            val day = v.getTag(R.id.night) as? Day
            // The saved tag makes both directions repeatable: applying night twice does not
            // overwrite the day colours, and turning night off on a day view changes nothing.
            if (on && day == null) {
                v.setTag(R.id.night, Day(v.background, (v as? TextView)?.textColors, v.backgroundTintList))
                // The root always gets the dark background; other views get it only if they
                // already had a background and are not text views, so transparent layouts stay
                // transparent.
                if (v === root || (v.background != null && v !is TextView)) v.setBackgroundColor(dark)
                if (v is TextView) v.setTextColor(red)
                if (v is Button && v !is CompoundButton) v.backgroundTintList = ColorStateList.valueOf(dark)
            } else if (!on && day != null) {
                v.setTag(R.id.night, null)
                v.background = day.background
                if (v is TextView && day.text != null) v.setTextColor(day.text)
                v.backgroundTintList = day.tint
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) paint(v.getChildAt(i))
        }
        paint(root)
    }

    /** Sant när aktivitetens fönster visas i nattläge. */
    fun isOn(context: Context): Boolean =
        (context as? Activity)?.window?.decorView?.getTag(R.id.night) != null

    /** AlertDialog.Builder vars dialoger följer aktivitetens nattläge. */
    class DialogBuilder(private val owner: Context) : AlertDialog.Builder(owner) {
        override fun create(): AlertDialog = super.create().also { d ->
            if (isOn(owner)) d.setOnShowListener { d.window?.let { apply(it.decorView, true) } }
        }
    }
}
