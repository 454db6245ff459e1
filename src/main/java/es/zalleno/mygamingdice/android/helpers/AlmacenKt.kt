@file:JvmName("AlmacenKt")

package es.zalleno.mygamingdice.android.helpers

private const val TAG = "Almacen"

private const val ARCHIVO_PREFERENCIAS : String ="es.zalleno.mygamingdice.android.PREFERENCES"
/**
 * The only known option names; FLAGS exposes this same array.
 */
private val FLAGS_USUARIO: Array<String> = arrayOf(
    "efectosOff"
)

val FLAGS = FLAGS_USUARIO
