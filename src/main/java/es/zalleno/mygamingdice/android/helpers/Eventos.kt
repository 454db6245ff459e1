/*
 * Turns accelerometer and magnetometer readings into dice gestures reported to MainActivity. A
 * tilt past fixed pitch and roll limits counts as an overturn, and a sharp change in acceleration
 * magnitude counts as a shake. configurarEventos must run first, because it fetches the
 * SensorManager that iniciarEventos and pararEventos use to register and unregister both
 * listeners. Accelerometer samples feed both the orientation tracker and the shake detector, while
 * magnetic samples feed only the orientation tracker. A non-null timerShake means a shake group is
 * in progress.
 */
package es.zalleno.mygamingdice.android.helpers

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log

import es.zalleno.mygamingdice.android.MainActivity

import java.util.Timer
import kotlin.math.sqrt

private const val TAG = "Eventos"

class Eventos(internal val actividad: MainActivity) {
    private var sm: SensorManager? = null
    private var timerShake: Timer? = null
    private var lastAcceleration = 0f
    /**
     * Decaying sum of magnitude changes. Each sample keeps 95% of it and adds the new delta, so
     * one jolt stays above accThreshold for several samples.
     */
    private var acceleration = 0f
    private var accFactor = 0.95f
    private var accThreshold = 3.0f
    private var intervaloGrupoShake = 0.5

    // los valores de cambio de inclinación para detectar volcado (pitch positivo y roll negativo)
    private val pThreshold = 10.0f
    private val rThreshold = -15.0f

    // Detectar volcado y sacudida
    private val accListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            trackMagAcc(event)
            detectShake(event)
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    private val magListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            trackMagAcc(event)
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    var noMags = true
    var noAccels = true
    var accels = FloatArray(3)
    var mags = FloatArray(3)



    fun configurarEventos() {
        sm = actividad.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // Acelerómetro
        actividad.apply {
            // Starting from standard gravity makes the first reading of a device at rest give a
            // delta close to zero, so it is not taken as a shake.
            lastAcceleration = SensorManager.GRAVITY_EARTH
            acceleration = 0.00f
        }

        iniciarEventos()
    }

    fun iniciarEventos() {
        sm?.run {
            registerListener(accListener, getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
            registerListener(magListener, getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun pararEventos() {
        sm?.run {
            unregisterListener(accListener)
            unregisterListener(magListener)
        }
    }

    fun trackMagAcc(event: SensorEvent) {
        // detecta el volcado
        when (event.sensor.type) {
            Sensor.TYPE_MAGNETIC_FIELD -> {
                mags = event.values.clone()
                noMags = false
            }

            Sensor.TYPE_ACCELEROMETER -> {
                accels = event.values.clone()
                noAccels = false
            }
        }

        // Orientation needs one fresh reading from each sensor. Clearing both flags makes the next
        // computation wait for a new pair instead of reusing an old one.
        if (! noMags && ! noAccels) {
            computeAPR()
            noMags = true
            noAccels = true
        }
    }

    private fun computeAPR() {
        val r = FloatArray(9)
        // getRotationMatrix returns false when the readings can't give a rotation, and then no
        // overturn check runs.
        if ( SensorManager.getRotationMatrix(r, null, accels, mags) ) {
            val orientation = FloatArray(3)
            SensorManager.getOrientation(r, orientation)
            // radianes a grados
            val azimuth = orientation[0] * 57.29578f
            val pitch = orientation[1] * 57.29578f
            val roll = orientation[2] * 57.29578f

            detectOverturn(azimuth, pitch, roll)
        }
    }

    private fun detectOverturn(azimuth: Float, pitch: Float, roll: Float) {
        // Example: pitch 0.3 rad is about 17.2° and roll -0.4 rad is about -22.9°, so both limits
        // are passed and eventoVolcado fires. Azimuth is not used.
        if (pitch > pThreshold && roll < rThreshold) {
            actividad.eventoVolcado()
        }
    }

    /* Para detectar el shake, solo nos basamos en el acelerómetro, sin usar el giroscopio
     */
    fun detectShake(event: SensorEvent) {
        val mX = event.values[0]
        val mY = event.values[1]
        val mZ = event.values[2]
        val currentAcceleration = sqrt(mX*mX + mY*mY + mZ*mZ)
        val delta = currentAcceleration - lastAcceleration
        lastAcceleration = currentAcceleration
        acceleration = accFactor*acceleration + delta
        // Example: at rest the magnitude is about 9.81. A jump to 14 gives delta 4.19 and
        // acceleration 4.19, which is a shake. If the magnitude stays at 14, acceleration decays
        // to 3.98, 3.78 and so on, and drops below 3 after seven more samples.
        if (acceleration > accThreshold) {
            timerShake?.let {                          // Si entra aquí es porque está activo, desde detectShake
            // Estamos en otra vuelta de sacudida
                actividad.eventoShake()
                // The pending timer is handed to Utiles.quitarTimer and replaced, so the end of
                // the group is counted again from this latest shake.
                Utiles.quitarTimer(it)
                timerShake = Utiles.ponerTimer(intervaloGrupoShake) {
                    actividad.run {
                        runOnUiThread {
                            // Clearing timerShake lets the next shake open a new group with
                            // eventoInicioShake.
                            actividad.eventoFinShake()
                            timerShake = null
                        }
                    }
                }
            } ?: run {
            // En este caso acabo de empezar con a agitación
                actividad.eventoInicioShake()
                actividad.eventoShake()
                timerShake = Utiles.ponerTimer(intervaloGrupoShake) {
                    actividad.run {
                        runOnUiThread {
                            actividad.eventoFinShake()
                            timerShake = null
                        }
                    }
                }
            }
        }
    }

    private fun informar(msg: String) {
        Log.i(TAG, msg)
    }
}
