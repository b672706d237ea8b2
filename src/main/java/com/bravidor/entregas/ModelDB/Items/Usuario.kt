/*
 * Keeps the driver's session in one process-wide object: device details read when the object is
 * first used, map and location coordinates, and profile fields such as the token and ids, cached
 * in memory and filled lazily from shared preferences. setValue and setDoubleValue write only the
 * in-memory fields. getValue and getDoubleValue return the cached value, or, while it is still
 * empty or 0.0, read it from the Constants preferences, falling back to a file opened through a
 * Context. isValid reads the private fields directly, so the matching getters or setters must run
 * first. clearValues empties memory only, while clear also blanks the stored strings.
 */
package com.bravidor.entregas.ModelDB.Items

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import com.bravidor.entregas.ModelDB.Managers.FiltroEnum
import com.bravidor.entregas.Utility.Constants.sharedPreferences
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum

object Usuario {

    var osType ="Android"
    var codeVersion = 17
    val appVersion = "1.2.1"
    /**
     * Read from Build once, when the object is first accessed; a later assignment replaces it for
     * the whole process.
     */
    var osVersion =  Build.VERSION.RELEASE
    /**
     * Joins manufacturer and model with " - ", so a manufacturer "Maker" and model "X1" give
     * "Maker - X1".
     */
    var deviceModel = Build.MANUFACTURER+" - "+Build.MODEL
    var app_ws_id = "21"
    var reportToAWS:Boolean =true
    /**
     * The pin and current coordinates are public and are not read or written by any method here;
     * neither clear nor clearValues resets them.
     */
    var pin_lat:Double = 0.0
    var pin_lng:Double =0.0
    var currentLat:Double =0.0
    var currentLng:Double =0.0

    /**
     * An empty string marks a field as not yet loaded, and getValue then reads preferences. A
     * value stored as empty is therefore read again on every call.
     */
    private var token:String = ""
    private var usuario_id:String = ""
    private var usuario:String = ""
    private var nombre:String = ""
    private var almacen_id:String = ""
    private var almacen_nombre:String = ""
    private var clave_empleado:String = ""
    /**
     * Unlike the other profile fields this one is public, so code can assign it directly without
     * going through setValue; isValid requires it.
     */
    var id_chofer:String = ""
    private var push_token:String=""
    /**
     * 0.0 means not loaded for getDoubleValue; these are kept apart from the pin and current
     * coordinates above.
     */
    private var lat : Double = 0.0
    private var lng : Double = 0.0
    private var foto : String = ""
    var fechaEntrega : String = ""
    var filtro = FiltroEnum.Todas
    var locationInterval : Long = 10000
    /**
     * Both clear methods empty this list in place rather than replacing it, so any code holding
     * the same list sees it become empty.
     */
    var clientes = ArrayList<Cliente>()
    var appState : String = "closed"
    var tarea = Evento()

    /**
     * Stores the string in the matching in-memory field only; nothing is written to preferences,
     * so the value lasts until the process ends or a clear runs. A null value leaves the field
     * unchanged, and keys with no branch here, such as lat or lng, fall into the empty else.
     */
    public fun setValue(value: String?, property: PrefsEnum) {
        when (property) {
            PrefsEnum.token -> {
                if (value != null) {
                    token = value
                }
            }
            PrefsEnum.usuario_id -> {
                if (value != null) {
                    usuario_id = value
                }
            }
            PrefsEnum.usuario -> {
                if (value != null) {
                    usuario = value
                }
            }
            PrefsEnum.nombre -> {
                if (value != null) {
                    nombre = value
                }
            }
            PrefsEnum.almacen_id -> {
                if (value != null) {
                    almacen_id = value
                }
            }
            PrefsEnum.almacen_nombre -> {
                 if (value != null) {
                     almacen_nombre = value
                 }
            }
            PrefsEnum.clave_empleado -> {
                if (value != null) {
                    clave_empleado = value
                }
            }
            PrefsEnum.id_chofer -> {
                if (value != null) {
                    id_chofer = value
                }
            }
            PrefsEnum.push_token -> {
                if (value != null) {
                    push_token = value
                }
            }
            PrefsEnum.foto -> {
                if (value != null) {
                    foto = value
                }
            }
            else -> {}
        }
    }

    /**
     * Follows the same rules as setValue for the two coordinate keys: null is ignored, other keys
     * do nothing, and nothing is persisted.
     */
    public fun setDoubleValue(value: Double?, property: PrefsEnum) {
        when (property) {

            PrefsEnum.lat -> {
                if (value != null) {
                    lat = value
                }
            }
            PrefsEnum.lng -> {
                if (value != null) {
                    lng = value
                }
            }
            else -> {}
        }
    }
    
    public fun getDoubleValue(context : Context?, property: PrefsEnum): Double {
        var pref : SharedPreferences? = null
        when (property) {

            PrefsEnum.lat -> {
                if(lat == 0.0){
                    // The Constants preferences take priority; the context is consulted only when
                    // they are null.
                    if(sharedPreferences != null){
                        lat = sharedPreferences!!.getString(PrefsEnum.lat.value, "").toDoubleOrNull() ?:0.0
                        return lat
                    }else if(context != null){
                        // Mode 0 is Context.MODE_PRIVATE. The closing brace ends the else-if here,
                        // so the pref check below runs whenever the Constants preferences were
                        // null. With no context, pref stays null and lat becomes 0.0.
                        pref = context.getSharedPreferences(PrefsEnum.prefsName.value, 0)}
                        if (pref != null) {
                            lat = pref.getString(PrefsEnum.lat.value, "")?.toDoubleOrNull() ?:0.0
                        }else{
                            lat = 0.0
                        }
                    return lat

                }
                return lat

            }
            PrefsEnum.lng -> {
                if(lng == 0.0){
                    if(sharedPreferences != null){
                        lng = sharedPreferences!!.getString(PrefsEnum.lng.value, "").toDoubleOrNull() ?:0.0
                        return lng
                    }else if(context != null){
                        // Same layout as lat: the brace closes the else-if, and a null context
                        // leaves pref null, so lng resolves to 0.0.
                        pref = context.getSharedPreferences(PrefsEnum.prefsName.value, 0)}
                    if (pref != null) {
                        lng = pref.getString(PrefsEnum.lng.value, "")?.toDoubleOrNull() ?:0.0
                    }else{
                        lng = 0.0
                    }
                    return lng
                }
                return lng

            }
            else -> {
                return 0.0
            }
        }
    }

    // Returns the cached value; when empty it is loaded from the shared preferences
    public fun getValue(context : Context?, property: PrefsEnum): String {
        // pref stays null unless the Constants preferences are missing and a context was passed;
        // every key below repeats the same load-then-cache pattern.
        var pref : SharedPreferences? = null
        when (property) {
            PrefsEnum.token -> {
                if(token == ""){
                    if(sharedPreferences != null){
                        // getString with a non-null default returns that default for a missing
                        // key, so an absent token yields "" and stays unloaded.
                        token = sharedPreferences!!.getString(PrefsEnum.token.value, "")!!
                        return token
                    }else if(context != null){
                        // Falls through to the check below; without a context pref is null and the
                        // token resolves to "".
                        pref = context.getSharedPreferences(PrefsEnum.prefsName.value, 0)}
                    if (pref != null) {
                        // The elvis turns a null result from the context-opened file into "",
                        // keeping the field non-null.
                        token = pref.getString(PrefsEnum.token.value, "") ?: ""
                    }else{
                        token = ""
                    }
                    return token
                }
                return token
            }
            PrefsEnum.usuario_id -> {
                if(usuario_id == ""){
                    if(sharedPreferences != null){
                        usuario_id = sharedPreferences!!.getString(PrefsEnum.usuario_id.value, "")!!
                        return usuario_id
                    }else if(context != null){
                        pref = context.getSharedPreferences(PrefsEnum.prefsName.value, 0)}
                    if (pref != null) {
                        usuario_id = pref.getString(PrefsEnum.usuario_id.value, "") ?: ""
                    }else{
                        usuario_id = ""
                    }
                    return usuario_id
                }
                return usuario_id
            }
            PrefsEnum.usuario -> {
                if(usuario == ""){
                    if(sharedPreferences != null){
                        usuario = sharedPreferences!!.getString(PrefsEnum.usuario.value, "")!!
                        return usuario
                    }else if(context != null){
                        pref = context.getSharedPreferences(PrefsEnum.prefsName.value, 0)}
                    if (pref != null) {
                        usuario = pref.getString(PrefsEnum.usuario.value, "") ?: ""
                    }else{
                        usuario = ""
                    }
                    return usuario
                }
                return usuario
            }
            PrefsEnum.nombre -> {
                if(nombre == ""){
                    if(sharedPreferences != null){
                        nombre = sharedPreferences!!.getString(PrefsEnum.nombre.value, "")!!
                        return nombre
                    }else if(context != null){
                        pref = context.getSharedPreferences(PrefsEnum.prefsName.value, 0)}
                    if (pref != null) {
                        nombre = pref.getString(PrefsEnum.nombre.value, "") ?: ""
                    }else{
                        nombre = ""
                    }
                    return nombre
                }
                return nombre
            }
            PrefsEnum.almacen_id -> {
                if(almacen_id == ""){
                    if(sharedPreferences != null){
                        almacen_id = sharedPreferences!!.getString(PrefsEnum.almacen_id.value, "")!!
                        return almacen_id
                    }else if(context != null){
                        pref = context.getSharedPreferences(PrefsEnum.prefsName.value, 0)}
                    if (pref != null) {
                        almacen_id = pref.getString(PrefsEnum.almacen_id.value, "") ?: ""
                    }else{
                        almacen_id = ""
                    }
                    return almacen_id
                }
                return almacen_id
            }
            PrefsEnum.almacen_nombre -> {
                if(almacen_nombre == ""){
                    if(sharedPreferences != null){
                        almacen_nombre = sharedPreferences!!.getString(PrefsEnum.almacen_nombre.value, "")!!
                        return almacen_nombre
                    }else if(context != null){
                        pref = context.getSharedPreferences(PrefsEnum.prefsName.value, 0)}
                    if (pref != null) {
                        almacen_nombre = pref.getString(PrefsEnum.almacen_nombre.value, "") ?: ""
                    }else{
                        almacen_nombre = ""
                    }
                    return almacen_nombre
                }
                return almacen_nombre
            }
            PrefsEnum.clave_empleado -> {
                if(clave_empleado == ""){
                    if(sharedPreferences != null){
                        clave_empleado = sharedPreferences!!.getString(PrefsEnum.clave_empleado.value, "")!!
                        return clave_empleado
                    }else if(context != null){
                        pref = context.getSharedPreferences(PrefsEnum.prefsName.value, 0)}
                    if (pref != null) {
                        clave_empleado = pref.getString(PrefsEnum.clave_empleado.value, "") ?: ""
                    }else{
                        clave_empleado = ""
                    }
                    return clave_empleado
                }
                return clave_empleado
            }
            // Because id_chofer is public, a direct assignment elsewhere fills this cache, and
            // this branch then returns it without touching preferences.
            PrefsEnum.id_chofer -> {
                if(id_chofer ==""){
                    if(sharedPreferences != null){
                        id_chofer = sharedPreferences!!.getString(PrefsEnum.id_chofer.value, "")!!
                        return id_chofer
                    }else if(context != null){
                        pref = context.getSharedPreferences(PrefsEnum.prefsName.value, 0)}
                    if (pref != null) {
                        id_chofer = pref.getString(PrefsEnum.id_chofer.value, "") ?: ""
                    }else{
                        id_chofer = ""
                    }
                    return id_chofer
                }
                return id_chofer
            }
            // Neither clear method resets foto or push_token, in memory or in preferences, so once
            // loaded they stay cached after a clear.
            PrefsEnum.foto -> {
                if(foto == ""){
                    if(sharedPreferences != null){
                        foto = sharedPreferences!!.getString(PrefsEnum.foto.value, "")!!
                        return foto
                    }else if(context != null){
                        pref = context.getSharedPreferences(PrefsEnum.prefsName.value, 0)}
                    if (pref != null) {
                        foto = pref.getString(PrefsEnum.foto.value, "") ?: ""
                    }else{
                        foto = ""
                    }
                    return foto
                }
                return foto
            }
            PrefsEnum.push_token ->{
                if(push_token ==""){
                    if(sharedPreferences != null){
                        push_token = sharedPreferences!!.getString(PrefsEnum.push_token.value, "")!!
                        return push_token
                    }else if(context != null){
                        pref = context.getSharedPreferences(PrefsEnum.prefsName.value, 0)}
                    if (pref != null) {
                        push_token = pref.getString(PrefsEnum.push_token.value, "") ?: ""
                    }else{
                        push_token = ""
                    }
                    return push_token
                }
                return push_token
            }
            else -> {
                // Keys without a string branch, including lat, lng and prefsName, return an empty
                // string.
                return ""
            }
        }
    }

    /**
     * Resets session fields in memory only. The stored preferences keep their values, so a later
     * getValue finds the fields empty and loads the old values back from storage. foto,
     * push_token, the pin and current coordinates, appState and tarea are left as they are.
     */
    fun clearValues(){
        token = ""
        usuario_id = ""
        usuario = ""
        nombre = ""
        almacen_nombre = ""
        almacen_id = ""
        clave_empleado = ""
        id_chofer = ""
        lat = 0.0
        lng = 0.0
        fechaEntrega = ""
        filtro = FiltroEnum.Todas
        clientes.clear()
    }

    /**
     * Resets the same in-memory fields as clearValues and also writes empty strings for ten keys,
     * so later getValue calls return "" and getDoubleValue returns 0.0. When the Constants
     * preferences are null, each safe call stops and the stored values are left as they were.
     */
    public fun clear() {
        LogUtility.logMessage("Clearing Shared Preferences")
        token = ""
        usuario_id = ""
        usuario = ""
        nombre = ""
        almacen_nombre = ""
        almacen_id = ""
        clave_empleado = ""
        id_chofer = ""
        lat = 0.0
        lng = 0.0
        fechaEntrega = ""
        filtro = FiltroEnum.Todas
        clientes.clear()
        // Each key gets its own editor and a commit, which writes synchronously, so the ten writes
        // happen one after another on the calling thread.
        sharedPreferences?.edit()?.putString(PrefsEnum.token.value, "")?.commit()
        sharedPreferences?.edit()?.putString(PrefsEnum.usuario_id.value, "")?.commit()
        sharedPreferences?.edit()?.putString(PrefsEnum.usuario.value, "")?.commit()
        sharedPreferences?.edit()?.putString(PrefsEnum.nombre.value, "")?.commit()
        sharedPreferences?.edit()?.putString(PrefsEnum.almacen_nombre.value, "")?.commit()
        sharedPreferences?.edit()?.putString(PrefsEnum.almacen_id.value, "")?.commit()
        sharedPreferences?.edit()?.putString(PrefsEnum.clave_empleado.value, "")?.commit()
        sharedPreferences?.edit()?.putString(PrefsEnum.id_chofer.value, "")?.commit()
        sharedPreferences?.edit()?.putString(PrefsEnum.lat.value, "")?.commit()
        sharedPreferences?.edit()?.putString(PrefsEnum.lng.value, "")?.commit()

    }

    /**
     * Checks the in-memory fields as they are, without loading from preferences. After a restart
     * it returns false until getValue or setValue has filled token, usuario, usuario_id and
     * id_chofer. The almacen fields and clave_empleado are not required.
     */
    fun isValid(): Boolean {
       return token != "" && usuario != "" && usuario_id != "" && id_chofer != ""
    }
}
