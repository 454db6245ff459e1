/*
 * Plays three sound effects through a single SoundPool, honouring the user's effects option stored
 * in Almacen. start must run before any other call, because it builds the pool behind the lateinit
 * field, queues the loads and reads each clip's duration. Every public play goes through sonido,
 * which first stops the other effects and then plays only if effects are on. playSound also skips
 * a request made before the clip's duration has passed since its last play.
 */
package es.zalleno.mygamingdice.android.helpers

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.util.Log

import es.zalleno.mygamingdice.android.R

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

private const val TAG = "Sonido"

object Sonido {
    private lateinit var mSoundPool: SoundPool
    private val mSoundPoolMap = mutableMapOf<Int,Int>()
    private var mSoundPoolLoaded = mutableMapOf<Int, Boolean>()
    private var lastRequest = mutableMapOf<Int, LocalDateTime>()
    private val durations = mutableMapOf<Int,Long>()
    private val mStreams = mutableMapOf<Int,Int>()      // resource id => stream id of its last play
    private val streamsEfectos = listOf(R.raw.clave, R.raw.agitar, R.raw.lanzar)

    fun start(context: Context) {
        loadSoundPool(context)
    }

    private fun getSoundDurationMillis(context: Context, sound: Int): Long {
        // A throwaway MediaPlayer is used only to read the clip length in milliseconds, and is
        // then released.
        val mp = MediaPlayer.create(context, sound)
        return mp.duration.toLong().also { mp.release() }
    }

    private fun loadSoundPool(context: Context) {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // SoundPool.Builder
        mSoundPool = SoundPool.Builder().apply {
            setMaxStreams(2)
            setAudioAttributes(audioAttributes)
        }.build()

        // Loads finish asynchronously. Status 0 means success, and the load time seeds lastRequest
        // so the throttle has a starting point.
        mSoundPool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) {
                mSoundPoolLoaded[sampleId] = true
                lastRequest[sampleId] = LocalDateTime.now()
            } else {
                Log.e(TAG, "ERROR imposible cargar el recurso de sonido $sampleId")
            }
        }

        streamsEfectos.forEach { resId ->
            mSoundPoolLoaded[resId] = false
            // load returns the pool's sample ID, which is the key that play and the loaded flags
            // use.
            mSoundPoolMap[resId] = mSoundPool.load(context, resId, 1)
            durations[resId] = getSoundDurationMillis(context, resId)
        }
    }

    /**
     * Yields null until the load listener has marked the sample ready, so a request made too early
     * plays nothing.
     */
    private fun getSampleId(resId: Int): Int? =
        mSoundPoolMap[resId]?.let {
            if (mSoundPoolLoaded[it] == true) {
                it
            } else null
        }

    // repeatWhat: 1 => 1 vez, 2 => 2 veces ... ,n => n veces; 0 => bucle infinito
    private fun playSound(sound: Int, repeatWhat: Int = 1) {
        getSampleId(sound)?.let { sampleId ->
            val duracion = durations[sound]  // ms
            val lastInvocation = lastRequest[sampleId]
            val thisMoment = LocalDateTime.now()
            val millisLastInv =  ChronoUnit.MILLIS.between(lastInvocation, thisMoment)
            // Example: with an 800 ms clip last played 500 ms ago, the request is dropped. At 900
            // ms it plays.
            if (millisLastInv >= duracion!!) {                     // solo ejecuta 1 sonido entre pulsos
                // SoundPool's loop count is the number of extra repeats, so repeatWhat 1 becomes 0
                // (play once) and 0 becomes -1 (loop forever).
                mStreams[sound] = mSoundPool.play(sampleId, 1.0f, 1.0f, 1, repeatWhat-1, 1.0f)
                lastRequest[sampleId] = thisMoment
            }
        }
    }

    // A sound asked for again is left playing: playSound's throttle decides whether it restarts.
    fun pararSonidos(salvo: Int = 0) {
        streamsEfectos.filter { it != salvo }.forEach {
            stopSound(it)
        }
    }

    private fun stopSound(sound: Int) {
        mStreams[sound]?.let {
            mSoundPool.stop(it)
        }
    }

    private fun sonido(id: Int, repeatWhat: Int = 1) {
        pararSonidos(id)                    // si queremos poder mezclarlos hay que quitar esta línea
        if (activeSound()) {
            playSound(id, repeatWhat)
        }
    }
    fun pulsadoBoton() {
        sonido(R.raw.clave)
    }

    fun nuevaTirada() {
        sonido(R.raw.clave)
    }

    fun lanzadoDado() {
        sonido(R.raw.lanzar)
    }

    fun agitadoDado() {
        sonido(R.raw.agitar)
    }

    fun startShakeSound() {
        // infinite loop
        sonido(R.raw.agitar, 0)
    }

    fun stopShakeSound() {
        stopSound(R.raw.agitar)
    }

    /**
     * The option is stored inverted: efectosOff true means muted.
     */
    fun activeSound() : Boolean = !Almacen.recuperarOpcion("efectosOff")

    private fun efectosOn() {
        Almacen.actualizarOpcion("efectosOff", false)
    }

    private fun efectosOff() {
        Almacen.actualizarOpcion("efectosOff", true)
    }

    fun switchEfectos() {
        if (activeSound())
            efectosOff()
        else {
            efectosOn()
        }
    }

    fun sonidoNinguno() {}
}
