/*
 * Lists the server endpoints as enum constants, each built once by appending a path to
 * Constants.kURLBase when the enum class is first loaded. getUrl returns that full string.
 */
package com.bravidor.entregas.Networking

import com.bravidor.entregas.Utility.Constants

/**
 * URLs constants
 */
enum class WS(private val url: String) {
    //Login and home
    Get_Usuario(Constants.kURLBase + "/get_usuario/"),
    Get_Entregas(Constants.kURLBase + "/get_entregas_full/"),
    Get_Token(Constants.kURLBase + "/get_token/"),

    //Entrega
    Get_DetailsEntrega(Constants.kURLBase + "/get_entregas_detalle/"),
    Get_Causas_NoEntrega(Constants.kURLBase + "/get_causas_noentrega/"),
    Get_Fecha_Entrega(Constants.kURLBase + "/get_dias_entrega/"),
    Get_Rutas(Constants.kURLBase + "/get_distancias/"),


    //Eventos
    Get_Tipo_Evento(Constants.kURLBase + "/get_tipo_evento/"),
    Set_Evento(Constants.kURLBase + "/set_evento/"),
    Set_Fin_Evento(Constants.kURLBase + "/set_fin_evento/"),
    Get_Evento(Constants.kURLBase + "/get_evento/"),

    //Entrega marcado
    Set_Marcado_Incompleto(Constants.kURLBase + "/set_marcado_incompleto/"),
    Set_Marcado_Completo(Constants.kURLBase + "/set_marcado_completo/"),
    Set_devices(Constants.kURLBase + "/set_devices/"),

    //Guardar
    Set_No_Entrega(Constants.kURLBase + "/set_no_entrega/"),
    /**
     * This path ends without a trailing slash, unlike most entries, so any text appended to it
     * joins the last segment directly.
     */
    Set_Entrega(Constants.kURLBase + "/set_entrega"),
    Set_Ruta(Constants.kURLBase + "/set_ruta/"),
    Cancel_Ruta(Constants.kURLBase + "/cancel_ruta/"),

    //Log out
    Cerrar_Sesion(Constants.kURLBase + "/end_session"),

    //App version
    Get_Last_Version(Constants.kURLBase + "/get_last_version");

    /**
     * Returns the URL concatenated at construction; the base is read only once, so later changes
     * to kURLBase are not reflected here.
     */
    fun getUrl(): String = url
}
