/*
 * Holds the report option types: a priority looked up by its stored key, where of returns null for
 * an unknown key, and the option values themselves.
 */
package se.torrorex.karta.geo

/** Rapportinställningar (avstängda i denna version). */
object Rapport {

    enum class Prio(val key: String) {
        WORDS("ord"), MILS("streck"), ABSOLUTE("absolut");

        companion object {
            fun of(key: String?): Prio? = entries.firstOrNull { it.key == key }
        }
    }

    data class Options(val nearM: Int, val maxErrorM: Int, val prio: Prio, val fromMe: Boolean)
}
