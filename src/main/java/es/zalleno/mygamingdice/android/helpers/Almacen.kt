package es.zalleno.mygamingdice.android.helpers

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

private const val TAG = "Almacen"

private const val ARCHIVO_PREFERENCIAS : String ="es.zalleno.mygamingdice.android.PREFERENCES"
/**
 * The only known option names; FLAGS exposes this same array.
 */
private val FLAGS_USUARIO: Array<String> = arrayOf(
    "efectosOff"
)

val FLAGS = FLAGS_USUARIO

object Almacen {
    lateinit var storagePref: SharedPreferences
    var iniciado: Boolean = false

    fun init() {
    }

    /**
     * Inicializa el objeto (si no lo estaba previamente)
     */
    fun start(context: Context) {
        // Only the first call opens the preferences. Later calls, even with another Context, keep
        // the first instance.
        if (iniciado) return
        iniciado = true
        storagePref = context.getSharedPreferences(ARCHIVO_PREFERENCIAS, Context.MODE_PRIVATE)
    }

    /**
     * Finaliza el almacén sincronizando las preferencias
     */
    fun end() {
        sincronizar()
    }

    /**
     * Actualiza el valor de una opción concreta
     * @param nombreOpcion Nombre de la opción a modificar
     * @param valor Nuevo valor para la opción
     */
    fun actualizarOpcion(nombreOpcion: String, valor: Boolean) {
        FLAGS.contains(nombreOpcion)
        // storagePref is lateinit, so writing before start() throws instead of reaching the null
        // branch.
        val editor = storagePref.edit()
        if (editor != null) {
            // Keys carry a prefix: "efectosOff" is stored as "yourgamedice.efectosOff".
            editor.putBoolean("yourgamedice.$nombreOpcion", valor)
            editor.apply()
        } else {
            Log.e(TAG, "ERROR FATAL no se pueden guardar las opciones persistentemente");
        }
    }

    fun recuperarOpcion(nombreOpcion: String): Boolean {
        FLAGS.contains(nombreOpcion)
        // Before start(), every option reads as false, the same value as a missing key.
        if (!iniciado) return false
        return storagePref.getBoolean("yourgamedice.$nombreOpcion", false)
    }

    private fun sizeOfSharedPrefs(): Long {
        // This is the byte length of the map's text form, not the size of the file.
        return storagePref.all.toString().toByteArray().size.toLong()
    }

    private fun sincronizar() {
        storagePref.edit().commit()
    }
}
