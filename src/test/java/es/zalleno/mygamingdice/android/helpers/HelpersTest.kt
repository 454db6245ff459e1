package es.zalleno.mygamingdice.android.helpers

import android.media.SoundPool
import androidx.appcompat.app.AppCompatActivity
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import es.zalleno.mygamingdice.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSoundPool
import java.time.LocalDateTime
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

/** Robolectric's SoundPool, with the stream ids it was asked to stop */
@Implements(SoundPool::class)
class SoundPoolConParadas : ShadowSoundPool() {
    /**
     * Each stop call appends its stream id here, in call order. A test clears the list right
     * before the call it checks.
     */
    val paradas = mutableListOf<Int>()

    @Implementation
    protected fun stop(streamID: Int) { paradas += streamID }
}

/** The helpers' own public calls: consent, the option store, the sheet, the sounds and the timers. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val contexto = RuntimeEnvironment.getApplication()

    @Test
    fun eachConsentOutcomeReachesTheCallerWithItsLabel() {
        val actividad = Robolectric.buildActivity(AppCompatActivity::class.java).get()
        val etiquetas = mutableListOf<String>()
        Anuncios.solicitarConsentimientoAnuncios(actividad) { etiquetas += it }
        UserMessagingPlatform.consentRequired = true
        Anuncios.solicitarConsentimientoAnuncios(actividad) { etiquetas += it }
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, Anuncios.tipodeConsentimiento())
        UserMessagingPlatform.updateError = FormError(2, "offline")
        Anuncios.solicitarConsentimientoAnuncios(actividad) { etiquetas += it }
        assertEquals(listOf("no consent request needed", "consent request ended", "error in consent information"), etiquetas)
    }

    @Test
    fun anOptionReadsBackAndEndWritesItToDisk() {
        Almacen.iniciado = false
        Almacen.start(contexto)
        Almacen.actualizarOpcion("efectosOff", true)
        assertTrue(Almacen.recuperarOpcion("efectosOff"))
        Almacen.end()
        val archivo = contexto.getSharedPreferencesPath("es.zalleno.mygamingdice.android.PREFERENCES")
        // The stored key carries the yourgamedice. prefix, and the value is found in the file only
        // after end.
        assertTrue(archivo.readText().contains("<boolean name=\"yourgamedice.efectosOff\" value=\"true\" />"))
    }

    @Test
    fun eachDieValueTakesItsOwnCellAndOthersTheFaceOfOne() {
        Entorno.start(contexto)
        val hoja = Entorno.elementos
        val (ancho, alto) = hoja.width / 4 to hoja.height / 4
        // The sheet is cut into a 4 by 4 grid, and each cell is a row and column pair. For
        // example, value 4 is row 1, column 1, sampled at x = ancho + ancho/10, y = alto + alto/2.
        // Values 0 and 7, outside 1 to 6, must give the face of 1.
        val celdas = mapOf(1 to (0 to 0), 2 to (0 to 1), 3 to (1 to 0), 4 to (1 to 1), 5 to (0 to 2), 6 to (1 to 2),
                           0 to (0 to 0), 7 to (0 to 0))
        for ((valor, celda) in celdas) {
            val cara = Entorno.bmpValorDado(valor)
            assertEquals(ancho, cara.width)
            // A point inside the placeholder's shape, away from the number
            val color = hoja.getPixel(celda.second * ancho + ancho / 10, celda.first * alto + alto / 2)
            assertEquals("value $valor", color, cara.getPixel(ancho / 10, alto / 2))
        }
    }

    @Test
    @Config(shadows = [SoundPoolConParadas::class])
    fun aLoadedSoundPlaysOnceInItsDurationAndNotWithEffectsOff() {
        // Each sound lasts 200 ms here, so each 250 ms sleep lets the earlier sound's time pass
        // before the next play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        Almacen.start(contexto)
        Almacen.actualizarOpcion("efectosOff", false)
        Sonido.start(contexto)
        // mSoundPool is private, so reflection reads it to reach its shadow.
        val campo = Sonido::class.java.getDeclaredField("mSoundPool").apply { isAccessible = true }
        val pool = shadowOf(campo.get(Sonido) as SoundPool) as SoundPoolConParadas
        pool.notifyResourceLoaded(R.raw.lanzar, true)
        pool.notifyResourceLoaded(R.raw.agitar, true)
        Thread.sleep(250)
        Sonido.lanzadoDado()
        assertTrue(pool.wasResourcePlayed(R.raw.lanzar))
        pool.clearPlayed()
        // A second throw within the first one's 200 ms is not played again.
        Sonido.lanzadoDado()
        assertFalse(pool.wasResourcePlayed(R.raw.lanzar))
        Thread.sleep(250)
        Sonido.startShakeSound()
        pool.paradas.clear()
        Sonido.stopShakeSound()
        // The loop is stopped by the stream id that play gave (always 1 here), not by a sample id
        assertEquals(listOf(1), pool.paradas)
        // efectosOff was set to false above, so switching turns effects off and the next throw
        // plays nothing.
        Sonido.switchEfectos()
        Sonido.lanzadoDado()
        assertFalse(pool.wasResourcePlayed(R.raw.lanzar))
    }

    @Test
    fun aTimerRunsOnceUnlessRemovedAndDateDifferencesTruncate() {
        val veces = AtomicInteger()
        Utiles.ponerTimer(0.1) { veces.incrementAndGet() }
        // The second timer is removed before its 0.1 s pass. After 400 ms only the first has
        // fired, once, and the 100 is never added.
        Utiles.quitarTimer(Utiles.ponerTimer(0.1) { veces.addAndGet(100) })
        assertEquals(0, veces.get())
        Thread.sleep(400)
        assertEquals(1, veces.get())

        // Differences truncate toward zero: 1999 ms gives 1 and -1500 ms gives -1.
        assertEquals(1, Utiles.dateDiffSeconds(Date(0), Date(1999)))
        assertEquals(-1, Utiles.dateDiffSeconds(Date(1500), Date(0)))
        // Each time counts in whole seconds, so times 1.1 s apart differ by 2
        val t = LocalDateTime.of(2026, 3, 29, 2, 0)
        assertEquals(2, Utiles.datetimeDiffSeconds(t.plusNanos(900_000_000), t.plusSeconds(2)))
    }
}
