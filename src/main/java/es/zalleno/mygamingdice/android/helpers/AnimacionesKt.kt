@file:JvmName("AnimacionesKt")

package es.zalleno.mygamingdice.android.helpers

/**
 * This is file-private, so it does not clash with the TAG in AlmacenKt.
 */
private const val TAG = "Animaciones"
