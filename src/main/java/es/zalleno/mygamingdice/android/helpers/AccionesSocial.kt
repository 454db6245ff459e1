package es.zalleno.mygamingdice.android.helpers

import java.io.Serializable

/**
 * Modelo serializable con las acciones sociales realizadas
 */
data class AccionesSocial(
    var accionesRealizadas: Map<String, MutableList<String>> = mutableMapOf()
) : Serializable
