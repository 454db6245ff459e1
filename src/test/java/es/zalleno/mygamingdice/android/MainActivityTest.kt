/*
 * Drives MainActivity under Robolectric the way a user and the phone's sensors would: views are
 * clicked, and accelerometer and magnetometer readings are pushed through the shadow SensorManager
 * to whatever listeners the activity has registered. Each test then checks view visibility, the
 * info texts, the image bitmaps and the activity's mode flags. The @Before step adds both sensors
 * before the activity is built and set up. esperar moves real time and the main looper's clock
 * forward together, so timers, posts and animations all advance before a check reads their
 * results.
 */
package es.zalleno.mygamingdice.android

import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.ads.AdView
import es.zalleno.mygamingdice.android.helpers.Almacen
import es.zalleno.mygamingdice.android.helpers.Entorno
import es.zalleno.mygamingdice.android.helpers.Sonido
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** The app's jobs, through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
    private val acelerometro = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
    private val magnetometro = SensorBuilder.newBuilder().setType(Sensor.TYPE_MAGNETIC_FIELD).build()
    /**
     * Kept so tests can take the same activity through later lifecycle steps, such as pause and
     * stop or a full destroy.
     */
    private lateinit var controlador: ActivityController<MainActivity>
    private lateinit var actividad: MainActivity

    @Before
    fun arrancar() {
        // Robolectric's MediaPlayer decodes no audio, so each sound is given a length of 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        shadowOf(sm).addSensor(acelerometro)
        shadowOf(sm).addSensor(magnetometro)
        controlador = Robolectric.buildActivity(MainActivity::class.java).setup()
        actividad = controlador.get()
        // Runs whatever the setup posted to the main looper before any test looks at the views.
        esperar(0)
    }

    private fun <T : View> vista(id: Int): T = actividad.findViewById(id)

    private fun imagen(id: Int) = (vista<ImageView>(id).drawable as BitmapDrawable).bitmap

    /**
     * Finds which face from 1 to 6 the die's bitmap matches. single throws when none or more than
     * one match, so a bare call asserts that the die shows exactly one valid face.
     */
    private fun cara(id: Int) = (1..6).single { imagen(id).sameAs(Entorno.bmpValorDado(it)) }

    /** Real time for the timers, the same time on the main looper's clock for posts and animations. */
    private fun esperar(ms: Long) {
        shadowOf(Looper.getMainLooper()).idle()
        // Moves in 10 ms steps, so esperar(50) makes five steps. Anything under 10 ms only runs
        // what is already due.
        repeat((ms / 10).toInt()) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    private fun leer(sensor: Sensor, x: Float, y: Float, z: Float) = shadowOf(sm).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(sensor, floatArrayOf(x, y, z)).setTimestamp(0).build(), sensor)

    /**
     * A single jolt along z. The default of 14 is enough for the tests to enter shaking mode.
     */
    private fun sacudir(fuerza: Float = 14f) = leer(acelerometro, 0f, 0f, fuerza)

    // Pitch above 10 degrees and roll below -15: the phone is face down
    private fun volcar() {
        leer(acelerometro, 5f, -3f, 7f)
        leer(magnetometro, 0f, 30f, -30f)
    }

    private fun assertVisibles(visibles: Int, vararg ids: Int) =
        ids.forEach { assertEquals(visibles, vista<View>(it).visibility) }

    private fun assertTextos(info: Int, info2: Int) {
        assertEquals(actividad.getString(info), vista<TextView>(R.id.info).text.toString())
        assertEquals(actividad.getString(info2), vista<TextView>(R.id.info2).text.toString())
    }

    @Test
    fun startShowsTheCupInTheMiddleAndBothButtons() {
        val tapete = vista<View>(R.id.tapete)
        // A non-zero height shows that layout has run, so the centre checks compare real sizes.
        // They allow 1 pixel for rounding.
        assertTrue(tapete.height > 0)
        assertEquals(tapete.width / 2f, actividad.centroMano().x, 1f)
        assertEquals(tapete.height / 2f, actividad.centroMano().y, 1f)
        assertVisibles(View.VISIBLE, R.id.mano)
        assertVisibles(View.INVISIBLE, R.id.dado, R.id.dado1, R.id.dado2)
        assertTextos(R.string.jugar, R.string.jugar2)
        // The expected icon follows the stored sound option rather than a fixed state.
        assertTrue(imagen(R.id.sonido).sameAs(if (Sonido.activeSound()) Entorno.bSonidoOn() else Entorno.bSonidoOff()))
        assertTrue(imagen(R.id.numdados).sameAs(Entorno.bDosDados()))
    }

    @Test
    fun soundButtonSwitchesTheStoredOptionAndANewStartKeepsIt() {
        val sonabaAntes = Sonido.activeSound()
        // One click flips the option. If sound was on, efectosOff becomes true and the button
        // shows the off icon, and the reverse holds when sound was off.
        vista<View>(R.id.sonido).performClick()
        assertEquals(sonabaAntes, Almacen.recuperarOpcion("efectosOff"))
        val esperada = if (sonabaAntes) Entorno.bSonidoOff() else Entorno.bSonidoOn()
        assertTrue(imagen(R.id.sonido).sameAs(esperada))

        // A full teardown and a new activity show that the choice comes back from storage, not
        // from the old views.
        controlador.pause().stop().destroy()
        actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        esperar(0)
        assertTrue(imagen(R.id.sonido).sameAs(esperada))
    }

    @Test
    fun diceButtonMakesTheThrowShowTwoDice() {
        vista<View>(R.id.numdados).performClick()
        assertTrue(actividad.twoDice)
        assertTrue(imagen(R.id.numdados).sameAs(Entorno.bUnDado()))
        sacudir()
        // A shake followed by face down makes a throw. With two dice, only dado1 and dado2 appear,
        // each on a valid face.
        volcar()
        assertVisibles(View.INVISIBLE, R.id.dado)
        assertVisibles(View.VISIBLE, R.id.dado1, R.id.dado2)
        cara(R.id.dado1)
        cara(R.id.dado2)
    }

    @Test
    fun shakingSwingsTheCupUntilHalfASecondAfterTheLastJolt() {
        val mano = vista<View>(R.id.mano)
        val tramos = mutableSetOf<Animation>()
        // Frames come only as the clock moves, so each leg of the swing takes its own time
        ShadowChoreographer.setPaused(true)
        sacudir()
        assertTrue(actividad.shakingMode && actividad.isShaking)
        var ultimaSacudida = 0L
        // Each jolt is stronger than the last, so the shake level stays above its threshold
        for (fuerza in 18..46 step 4) {
            // Forces 18, 22, … 46 give eight jolts, each followed by five 50 ms waits, about two
            // seconds of shaking in all. Every distinct Animation set on the cup counts as one
            // leg.
            sacudir(fuerza.toFloat())
            ultimaSacudida = System.currentTimeMillis()
            repeat(5) {
                esperar(50)
                mano.animation?.let { tramos += it }
            }
        }
        // Three legs a cycle: two whole cycles have run
        assertTrue("${tramos.size} legs", tramos.size >= 6)
        assertTrue(actividad.isShaking)
        // Polls in 10 ms steps, up to 3 s after the last jolt, for the swing to end, then checks
        // that it lasted at least half a second.
        while (actividad.isShaking && System.currentTimeMillis() - ultimaSacudida < 3000) esperar(10)
        assertFalse(actividad.isShaking)
        assertTrue(System.currentTimeMillis() - ultimaSacudida >= 500)
    }

    @Test
    fun faceDownThrowsTheDieOnlyAfterAShake() {
        // Face down with no shake before it throws nothing.
        volcar()
        assertFalse(actividad.diceMode)
        assertVisibles(View.INVISIBLE, R.id.dado)

        sacudir()
        volcar()
        assertTrue(actividad.diceMode)
        assertVisibles(View.INVISIBLE, R.id.mano, R.id.dado1, R.id.dado2)
        assertVisibles(View.VISIBLE, R.id.dado)
        cara(R.id.dado)
        assertTextos(R.string.dados, R.string.dados2)
    }

    @Test
    fun tapOnTheBoardReturnsFromTheDiceToTheCup() {
        // A tap while the cup is already showing leaves it there.
        vista<View>(R.id.tapete).performClick()
        assertFalse(actividad.diceMode)
        assertVisibles(View.VISIBLE, R.id.mano)

        sacudir()
        volcar()
        vista<View>(R.id.tapete).performClick()
        assertFalse(actividad.diceMode)
        assertVisibles(View.VISIBLE, R.id.mano)
        assertVisibles(View.INVISIBLE, R.id.dado, R.id.dado1, R.id.dado2)
        assertTextos(R.string.jugar, R.string.jugar2)
    }

    @Test
    fun shakesAreHeardOnlyWhileTheAppIsVisible() {
        // Once stopped, the activity holds no sensor listener, so a shake is not heard. start
        // alone, with no resume, is enough to hear the next one.
        controlador.pause().stop()
        assertTrue(shadowOf(sm).listeners.isEmpty())
        sacudir()
        assertFalse(actividad.shakingMode)
        controlador.start()
        sacudir()
        assertTrue(actividad.shakingMode)
    }

    @Test
    fun bannerGetsOneAdViewAsWideAsItself() {
        val banner = vista<RelativeLayout>(R.id.banner)
        assertEquals(1, banner.childCount)
        val anuncio = banner.getChildAt(0) as AdView
        assertEquals("ca-app-pub-0000000000000000/0000000000", anuncio.adUnitId)
        // The ad's width is in dp: the banner's pixel width divided by density, truncated. For
        // example, 1080 px at density 2.625 gives 411.
        assertEquals((banner.width / actividad.resources.displayMetrics.density).toInt(), anuncio.getAdSize()!!.width)
    }
}
