/*
 * Profile and status screen for the driver: it shows the app version, name, photo, a text summary
 * of location permissions, providers and service state, and a small QR of the stored token that
 * opens QRViewerActivity when tapped. updateValues builds all of this after the activity is
 * created and again on each resume. Logging out starts in closeSessionDialog, which demands a sync
 * while the database holds pending data; closeSession then sends the request, and the two
 * networkManagerDidFinish callbacks handle the reply, clearing local data and stopping services on
 * success.
 */
package com.bravidor.entregas.Fragments.Resumen

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.bumptech.glide.Glide
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.bravidor.entregas.BaseFragment
import com.bravidor.entregas.MainActivity
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.MyLocationService
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Networking.NetworkManagerListener
import com.bravidor.entregas.Networking.VallenError
import com.bravidor.entregas.R
import com.bravidor.entregas.Services.MyNetworkService
import com.bravidor.entregas.Services.MyRebootService
import com.bravidor.entregas.SyncManager.SyncManager
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum

import org.json.JSONObject

class ResumenFragment : BaseFragment(), NetworkManagerListener {

    private val FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION
    private val COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION
    /**
     * Held while the logout request runs; its replies arrive through the listener set in
     * closeSession.
     */
    var networkManager:NetworkManager?=null
    /**
     * Created in closeSession and dismissed by either network callback.
     */
    var progressDialog:ProgressDialog?=null
    /**
     * Stays null without an activity, and then updateValues skips the GPS and network provider
     * lines.
     */
    private var locationManager: LocationManager?=null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_resumen, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // view is non-null here because onCreateView always returns the inflated layout.
        view!!.findViewById<LinearLayout>(R.id.closeSessionLayout).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                closeSessionDialog()
            }
        })

        // Must be set before updateValues below, otherwise the first status text would lack the
        // provider lines.
        activity?.let{
            locationManager = it.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }

        updateValues()
    }

    /**
     * Needs the fragment's view, as every lookup uses view!!; calling it again overwrites the
     * texts and replaces the QR click listener rather than adding another.
     */
    fun updateValues(){

        val appVersion = view!!.findViewById<TextView>(R.id.appVersion)
        if (appVersion != null) {
            appVersion.text = "Versión: 1.2.1 - Code (17)"
        }

        val choferTV = view!!.findViewById<TextView>(R.id.choferTV)
        if (choferTV != null) {
            choferTV.text = Usuario.getValue(activity, PrefsEnum.nombre)
        }

        Glide.with(this)
            .load(Usuario.getValue(activity, PrefsEnum.foto))
            .into(view!!.findViewById<ImageView>(R.id.choferFoto))

        val mActivity = activity

        // Later checks overwrite earlier ones, so one phrase survives: both granted gives "normal
        // y precisa", only fine gives "precisa aceptados", only coarse gives "normal activados",
        // neither gives "desactivados".
        var permissions  = ""
        if (mActivity != null) {
            if (ActivityCompat.checkSelfPermission(mActivity, FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                permissions = "Permisos de ubicación precisa aceptados"
            }else {
                permissions = "Permisos de ubicación desactivados"
            }
            if (ActivityCompat.checkSelfPermission(mActivity, COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                permissions = "Permisos de ubicación normal activados"
            }
            if (ActivityCompat.checkSelfPermission(mActivity, FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.checkSelfPermission(mActivity, COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    permissions = "Permisos de ubicación normal y precisa activados"
                }
            }

            // Each provider appends its own line; GPS on and network off appends "GPS activado"
            // and then "RED desactivado".
            if(locationManager != null){
                if ( locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    permissions = "$permissions\nUbicación por GPS activado"
                }else{
                    permissions = "$permissions\nUbicación por GPS desactivado"
                }

                if ( locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    permissions = "$permissions\nUbicación por RED activado"
                }else{
                    permissions = "$permissions\nUbicación por RED desactivado"
                }
            }

            // When the location service isn't running, the screen also asks the host to start it,
            // but only if that host is MainActivity.
            if(isMyServiceRunning(MyLocationService::class.java)){
                permissions = "$permissions\nServicio de geolocalización activado"
            }else{
                permissions = "$permissions\nServicio de geolocalización desactivado"
                mActivity?.let {
                    when(it){
                        is MainActivity -> {
                            it.startLocationService()
                        }
                    }
                }
            }

            val gpsServiceTV = view!!.findViewById<TextView>(R.id.gpsServiceTV)

            if (gpsServiceTV != null) {
                gpsServiceTV.text = permissions
            }
        }

        // Encodes the token preference as a 200x200 bitmap; on failure a snack bar shows the error
        // and the image is left unchanged.
        try{
            val encoder = BarcodeEncoder()

            val qrCode = Usuario.getValue(activity, PrefsEnum.token)
            val bitmap = encoder.encodeBitmap(
                qrCode,
                BarcodeFormat.QR_CODE,
                200,
                200
            )
            view!!.findViewById<ImageView>(R.id.qrImageView)?.setImageBitmap(bitmap)
        }catch(e:Exception){
            showSnackBarMessage("Error: $e")
        }

        // Tapping opens the screen-width version of the same code.
        view!!.findViewById<ImageView>(R.id.qrImageView)?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(activity, QRViewerActivity::class.java)
                startActivity(intent)
            }
        })
    }

    /**
     * Refreshes the status so changes made elsewhere, such as turning on GPS, appear on return; on
     * first display this follows onActivityCreated's call, so updateValues runs twice.
     */
    override fun onResume() {
        super.onResume()
        updateValues()
    }

    fun closeSessionDialog(){
        // Logout is blocked while hasPendingData is true; a null dbManager counts as no pending
        // data.
        if(Constants.dbManager?.hasPendingData()==true){
            val alertDialogBuilder = AlertDialog.Builder(activity)
            // Not cancelable and with only a sync button; syncing doesn't continue into logout, so
            // the user must tap close session again afterwards.
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setTitle("Tienes información sin sincronizar")
            alertDialogBuilder.setMessage("Para cerrar sesión debes sincronizar todos los datos")
            alertDialogBuilder.setPositiveButton("Sincronizar"){dialog, which->
                if(!Constants.isSynchronizing){
                    if(activity != null){
                        syncronize()
                    }
                }
            }
            alertDialogBuilder.show()
        }else{
            val alertDialogBuilder = AlertDialog.Builder(activity)
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setTitle("Deseas cerrar sesión")
            alertDialogBuilder.setMessage("No tienes datos pendientes de sincronizar")
            alertDialogBuilder.setPositiveButton("Aceptar"){dialog, which->
                closeSession()
            }
            alertDialogBuilder.setNegativeButton("Cancelar"){dialog, which->

            }
            alertDialogBuilder.show()
        }
    }

    /**
     * Starts SyncManager.syncPartidas only with internet and no sync already running; each blocked
     * case shows its own toast.
     */
    fun syncronize(){
        activity?.let{
            if(NetworkManager.isInternetAvailable(it)){
                if(!Constants.isSynchronizing){
                    val syncManager = SyncManager()
                    syncManager.syncPartidas(it)
                }else{
                    Toast.makeText(it, "La sincronización se encuentra en proceso", Toast.LENGTH_SHORT).show()
                }
            }else{
                Toast.makeText(it, "No tienes conexión a internet para sincronizar", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Stops MyLocationService, MyNetworkService and MyRebootService; called after a successful
     * logout.
     */
    fun stopLocationService(){
        if(activity != null){
            activity?.stopService(Intent(activity, MyLocationService::class.java))
            activity?.stopService(Intent(activity, MyNetworkService::class.java))
            activity?.stopService(Intent(activity, MyRebootService::class.java))
        }
    }

    /**
     * Compares fully qualified class names against every running service the system reports;
     * returns false when the ActivityManager is unavailable.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>):Boolean {
        val manager = activity?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if(manager == null) return false
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.getName() == service.service.getClassName()) {
                return true
            }
        }
        return false
    }

    /**
     * The non-cancelable progress dialog blocks the screen until a network callback dismisses it.
     */
    fun closeSession(){
        progressDialog = ProgressDialog(activity)
        progressDialog?.setTitle("Cerrando sesión")
        progressDialog?.setMessage("Por favor espera....")
        progressDialog?.setCancelable(false)
        progressDialog?.show()

        networkManager = NetworkManager(activity)
        networkManager?.listener = this
        networkManager?.cerrar_sesion()
    }

    override fun networkManagerDidFinish(
        withResult: JSONObject,
        fromSession: NetworkManager
    ) {
        progressDialog?.dismiss()
        LogUtility.logMessage("ResumenFragment NetworkFinish: "+ withResult.toString())
        // A reply lacking code or message only gets logged and closes the dialog, with no other
        // feedback.
        if(withResult.has("code") && withResult.has("message")) {
            val mCode = withResult!!.optString("code")
            // "0001" counts as a successful logout: a separate manager calls updateDevice, then
            // the local database, user preferences and services are cleared and MainActivity is
            // finished.
            if (mCode == "0001") {
                // This local shadows the networkManager field, which still holds the manager that
                // sent the logout.
                var networkManager = NetworkManager(activity)
                networkManager.updateDevice()
                Constants.dbManager?.clearDB()
                Usuario.clear()
                stopLocationService()
                if(activity is MainActivity){
                    activity?.finish()
                }
            } else {
                val message = withResult.optString("message")
                showSnackBarMessage(message ?: "Intenta más tarde")
            }
        }
    }

    override fun networkManagerDidFinish(
        withError: VallenError,
        fromSession: NetworkManager
    ) {
        // On a network failure the session stays open and no local data is cleared; only the error
        // text is shown.
        LogUtility.logMessage("ResumenFragment NetworkFinishError: "+ withError.errorMessage)
        progressDialog?.dismiss()
        showSnackBarMessage(withError.errorMessage)
    }
}
