/*
 * Keeps one process-wide download state and the set of ids being fetched or queued, and passes
 * each new state to registered callbacks on the main thread. Screens call listen when shown and
 * unlisten when hidden, and read state for the value at that moment.
 */
package se.torrorex.karta

import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

/** Appens gemensamma nedladdningsläge, som skärmarna kan följa. */
object Downloads {

    sealed class State {
        class Running(val name: String, val done: Long, val total: Long, val queued: Int, val retrying: Boolean) : State()
        class Done(val name: String, val file: File) : State()
        class AppReady(val file: File) : State()
        class Failed(val name: String, val message: String?, val revoked: Boolean = false) : State()
    }

    @Volatile var state: State? = null
        private set

    /** Id:n för jobbet som körs och jobben i kön. */
    @Volatile var pending: Set<String> = emptySet()
        private set

    val running: Boolean get() = pending.isNotEmpty()

    private val listeners = CopyOnWriteArraySet<(State?) -> Unit>()

    /**
     * The field is written before the post, so anyone reading state sees the new value before the
     * listeners run.
     */
    fun set(s: State) {
        state = s
        // Lyssnarna anropas på huvudtråden.
        Handler(Looper.getMainLooper()).post { listeners.forEach { it(s) } }
    }

    fun setPending(ids: Set<String>) {
        pending = ids
    }

    fun listen(l: (State?) -> Unit) {
        listeners += l
    }

    fun unlisten(l: (State?) -> Unit) {
        listeners -= l
    }
}
