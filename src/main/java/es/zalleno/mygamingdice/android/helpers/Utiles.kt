/*
 * Builds TextViews positioned by a RectF, measures the seconds between two dates, and schedules
 * one-shot or repeating java.util.Timer tasks. The label builders set position and size from the
 * rect and return the view without adding it to any layout, so the caller must attach it. Each
 * public timer overload converts seconds to milliseconds and passes them to a private helper that
 * creates a new Timer. The caller keeps the returned Timer and later passes it to quitarTimer; its
 * tasks run on that Timer's own thread, not on the UI thread.
 */
package es.zalleno.mygamingdice.android.helpers

import android.content.Context
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Date
import java.util.Timer
import kotlin.concurrent.timerTask

object Utiles {
    fun crearEtiquetaSecundaria(
        context: Context,
        fr: RectF,
        texto: String,
        color: Int,
        font: Typeface,
        numberOfLines: Int = 1,
        alignment: Int = TextView.TEXT_ALIGNMENT_CENTER,
        autosize: Boolean = true,
        textSizePx: Float = 50F
    ): TextView {
        val tituloNombreEs = TextView(context)
        tituloNombreEs.x = fr.left
        tituloNombreEs.y = fr.top
        tituloNombreEs.width = fr.width().toInt()
        tituloNombreEs.height = fr.height().toInt()
        tituloNombreEs.gravity = Gravity.CENTER
        tituloNombreEs.text = texto
        tituloNombreEs.setTextColor(color)
        tituloNombreEs.typeface = font
        tituloNombreEs.maxLines = numberOfLines
        tituloNombreEs.textAlignment = alignment
        // Uniform autosize fits the text to the view's size, so textSizePx is ignored; when
        // autosize is false, 50F means 50 pixels whatever the screen density.
        if (autosize)
            tituloNombreEs.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        else
            tituloNombreEs.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        return tituloNombreEs
    }

    /**
     * Apart from uniform autosize on one centred line, color, typeface and text size stay at
     * TextView defaults.
     */
    fun crearEtiquetaTitulo(
        context: Context,
        fr: RectF,
        texto: String
    ): TextView {
        val tituloNombreEs = TextView(context)
        tituloNombreEs.x = fr.left
        tituloNombreEs.y = fr.top
        tituloNombreEs.width = fr.width().toInt()
        tituloNombreEs.height = fr.height().toInt()
        tituloNombreEs.gravity = Gravity.CENTER
        tituloNombreEs.text = texto
        tituloNombreEs.maxLines = 1
        tituloNombreEs.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
        tituloNombreEs.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        return tituloNombreEs
    }

    fun dateDiffSeconds(t1: Date, t2: Date): Long {
        // Integer division truncates toward zero, so 1999 ms gives 1 and -1500 ms gives -1; the
        // result is positive when t2 is later.
        return (t2.time - t1.time)/1000
    }

    fun datetimeDiffSeconds(t1: LocalDateTime, t2: LocalDateTime): Long {
        // Both values use the same offset, so it cancels out; toEpochSecond drops fractions of a
        // second, so 10:00:00.9 to 10:00:01.1 gives 1.
        return t2.toEpochSecond(ZoneOffset.UTC) - t1.toEpochSecond(ZoneOffset.UTC)
    }

    private fun miPonerTimer(retrasoMs: Long, bloqueTareas: () -> Unit): Timer {
        val timer = Timer()
        timer.schedule(timerTask { bloqueTareas() }, retrasoMs)
        return timer
    }

    fun ponerTimer(cuandoPasenEstosSecs: Long, bloqueTareas: () -> Unit) = miPonerTimer(1000 * cuandoPasenEstosSecs, bloqueTareas)
    /**
     * Fractional seconds are truncated to whole milliseconds, so 0.0015 s becomes 1 ms.
     */
    fun ponerTimer(cuandoPasenEstosSecs: Double, bloqueTareas: () -> Unit) = miPonerTimer((1000 * cuandoPasenEstosSecs).toLong(), bloqueTareas)

    private fun miPonerTimerInfinito(retrasoMs: Long, periodoMs: Long, bloqueTareas: () -> Unit): Timer {
        val timer = Timer()
        timer.schedule(timerTask { bloqueTareas() }, retrasoMs, periodoMs)
        return timer
    }

    /**
     * The first run is immediate, with a delay of 0, and later runs follow every interval; Timer
     * rejects a period of zero or less with IllegalArgumentException.
     */
    fun ponerTimerInfinito(intervaloSecs: Long, bloqueTareas: () -> Unit) = miPonerTimerInfinito(0, 1000 * intervaloSecs, bloqueTareas)
    fun ponerTimerInfinito(intervaloSecs: Double, bloqueTareas: () -> Unit) = miPonerTimerInfinito(0, (1000 * intervaloSecs).toLong(), bloqueTareas)

    /**
     * A null timer is ignored; cancel stops future runs, purge clears cancelled tasks from the
     * queue, and the cancelled Timer cannot be rescheduled.
     */
    fun quitarTimer(timer: Timer?) {
        timer?.let {
            timer.cancel()
            timer.purge()
        }
    }

}
