/*
 * Shows one delivery (the global currentEntrega) as an expandable list of its documents and
 * partidas, with a summary header and a footer that changes with the delivery's stage. loadViews
 * inflates the header and the three footer layouts once. loadVars then builds the adapter,
 * reloadListView attaches the header and a footer chosen from the delivery's flags, and
 * setRutaListeners wires the route and navigation controls. Warehouse and customer acceptance
 * change every partida in place, reload the list and start SyncManager when online. Other screens
 * are opened after writing currentPartida or currentDocumento, and a local broadcast makes this
 * screen rebuild its list.
 */
package com.bravidor.entregas.Fragments.Entregas.DetailsEntrega

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.valmeren.vallendemo.DetailEntregaInterface
import com.valmeren.vallendemo.DetailsEntregaAdapter
import com.crashlytics.android.Crashlytics
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.crash.FirebaseCrash
import com.bravidor.entregas.BaseActivity
import com.bravidor.entregas.Fragments.Entregas.DetailsWithImage.DetailsWithImageActivity
import com.bravidor.entregas.Fragments.Entregas.Entrega.SignEntregaActivity
import com.bravidor.entregas.ModelDB.Items.Documento
import com.bravidor.entregas.ModelDB.Items.Partida
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Networking.NetworkManagerListener
import com.bravidor.entregas.Networking.VallenError
import com.bravidor.entregas.R
import com.bravidor.entregas.SyncManager.SyncManager
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.currentDocumento
import com.bravidor.entregas.Utility.currentEntrega
import com.bravidor.entregas.Utility.currentSeconds
import com.bravidor.entregas.Utility.currentPartida

import kotlinx.android.synthetic.main.activity_details_entrega.*
import kotlinx.android.synthetic.main.entrega_layout.view.*

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class DetailsEntregaActivity : BaseActivity() {

    /**
     * Built in loadVars over dataSource; reloadListView calls notifyDataSetChanged on it after
     * each rebuild.
     */
    var adapter: DetailsEntregaAdapter? = null

    /**
     * Holds currentEntrega.documentos when that list is an ArrayList, so the adapter shows the
     * delivery's own list; otherwise it stays a fresh empty list.
     */
    var dataSource : ArrayList<Documento> = ArrayList()
    /**
     * Keeps the ProcessPhotoTask started by processPhoto; each new photo replaces the reference.
     */
    var task: AsyncTask<String, String, String>? = null
    /**
     * The three footers are inflated once in loadViews; reloadListView removes all three and adds
     * back exactly one, chosen from the delivery's stage and Usuario.fechaEntrega.
     */
    var almacenView : View? = null
    var clienteView: View? = null
    var aceptadaView: View? = null
    /**
     * Summary header used by the route and status code; setRutaListeners and checkStatusIcon look
     * up its child views by id, and reloadListView re-adds it on every reload.
     */
    var headerView : View? = null

    /**
     * Field for the name of the person receiving the delivery, found inside clienteView; every
     * edit is mirrored into currentEntrega.nombre_firma.
     */
    var receiverEditText : TextInputEditText? = null
    /**
     * Request code for SignEntregaActivity; results with it reach onActivityResult.
     */
    var REQUEST_CODE_SIGN_ACTIVITY = 7900

    /**
     * Holds one route request at a time: set_ruta and cancel_ruta replace it and onDestroy drops
     * it, so the listener object stays referenced while a request is pending.
     */
    var networkManagerRuta: NetworkManager? = null

    /**
     * Absolute path of the file the camera writes to; set in showCamera, saved in
     * onSaveInstanceState, and read back in onActivityResult, where the file is deleted after
     * decoding.
     */
    var pictureImagePath = ""
    /**
     * These request codes keep camera and permission results apart in onActivityResult and
     * onRequestPermissionsResult.
     */
    var REQUEST_CAMERA = 3000
    val PERMISSION_WRITE_EXTERNAL_STORAGE = 2100
    val PERMISSION_READ_EXTERNAL_STORAGE = 2200
    val PERMISSION_CAMERA = 2000

    /**
     * The saved photo path is restored so that a camera result delivered to a recreated activity
     * still finds its file, and loadViews builds everything that depends on currentEntrega.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_entrega)
        // A screen rebuilt while the camera was open gets back the path the photo is written to.
        pictureImagePath = savedInstanceState?.getString("pictureImagePath") ?: ""

        // Si no tenemos un cliente pasamos a cerrar la actividad
        if (currentEntrega.cliente.length == 0) {
            finish()
        }

        loadViews()
    }

    /**
     * Repeats the empty-cliente check when the screen comes back, since currentEntrega is shared
     * global state that can change while this screen is stopped.
     */
    override fun onRestart() {
        super.onRestart()

        LogUtility.logMessage("onRestart DetailsEntrega")

        // Si no tenemos un cliente pasamos a cerrar la actividad
        if (currentEntrega.cliente.length == 0) {
            finish()
        }
    }

    /**
     * onStart follows both onCreate and onRestart, so this check covers every return to the
     * foreground.
     */
    override fun onStart() {
        super.onStart()

        // Si no tenemos un cliente pasamos a cerrar la actividad
        if (currentEntrega.cliente.length == 0) {
            finish()
        }
    }

    /**
     * Builds the screen in order: header and footers first, because loadVars and reloadListView
     * attach them to the list, then the broadcast receiver and status icon. It runs once per
     * instance; each call registers updateRecyclerView again, and onDestroy unregisters it a
     * single time.
     */
    fun loadViews() {
        // Nav Header
        titleNavHeaderTV.text = "ENTREGA #" + currentEntrega.cliente_id
        this.backImageView.setOnClickListener {
            finish()
        }

        // Footer View
        this.almacenView = View.inflate(this, R.layout.layout_accept_almacen, null)
        this.clienteView = View.inflate(this, R.layout.layout_accept_cliente, null)
        this.aceptadaView = View.inflate(this, R.layout.layout_accepted_entrega, null)

        // Header View
        this.headerView = View.inflate(this, R.layout.entrega_layout, null)

        this.headerView?.documentTV?.text = currentEntrega.documentosCount.toString()
        this.headerView?.partidasTV?.text = currentEntrega.partidasCount.toString()

        this.headerView?.customerTV?.text = currentEntrega.cliente.toString()
        this.headerView?.addressTV?.text = currentEntrega.direccion.toString()
        this.headerView?.entregaValueTV?.text = currentEntrega.cliente_id.toString()
        // posicion is zero-based, so a delivery at posicion 0 shows 1.
        this.headerView?.counterTV?.text = (currentEntrega.posicion + 1).toString()
        // The details icon is hidden on this screen, which already shows the details, and the
        // directions icon is shown instead.
        this.headerView?.detailIconImageView?.visibility = View.GONE
        this.headerView?.directionsImageView?.visibility = View.VISIBLE

        // Se reemplaza en setRutaListeners
        this.headerView?.directionsImageView?.setOnClickListener { }

        // Both the signature text and the signature image open SignEntregaActivity; the typed name
        // is saved first so that onResume can reload it after signing.
        this.clienteView?.let { view ->
            val firmaTextView = view.findViewById<TextView>(R.id.firmaTextView)
            val signImageView = view.findViewById<ImageView>(R.id.signImageView)
            this.receiverEditText = view.findViewById(R.id.receiverEditText)

            firmaTextView?.let {
                it.setOnClickListener {
                    guardarNombreFirma()
                    val intent = Intent(this, SignEntregaActivity::class.java)
                    startActivityForResult(intent, REQUEST_CODE_SIGN_ACTIVITY)
                }
            }

            signImageView?.let {
                it.setOnClickListener {
                    guardarNombreFirma()
                    val intent = Intent(this, SignEntregaActivity::class.java)
                    startActivityForResult(intent, REQUEST_CODE_SIGN_ACTIVITY)
                }
            }

            receiverEditText?.let {
                it.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // Writes the name into currentEntrega in memory only; it is persisted in
                        // guardarNombreFirma and acceptClienteEntregaPressed.
                        currentEntrega.nombre_firma = receiverEditText?.text.toString()
                    }
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })
            }
        }

        // Load data
        loadVars()

        // RealoadListView
        reloadListView()

        // Register UpdateBroadcast
        registerBroadcastReceiver()

        // Check Status Icon
        checkStatusIcon()

        // Firebase Log
        FirebaseCrash.log("DetailsEntregaActivity Created")

        registerForKillActivityReceiverNotification()

        // Si estamos sincronizando
        if (Constants.isSynchronizing) {
            // Si no tenemos pendientes cancelamos isSynchronizing
            if (Constants.dbManager?.hasPendingData() != true) {
                // Both accept actions skip SyncManager while isSynchronizing is set, so clearing
                // it when nothing is pending lets them sync again; a null dbManager also counts as
                // nothing pending because of the != true test.
                Constants.isSynchronizing = false
            }
        }
    }

    /**
     * Refreshes the route controls in the header from currentEntrega. For an undelivered entrega
     * the route button is shown and reads En ruta or Iniciar ruta according to en_ruta; for a
     * delivered one it is hidden. reloadListView calls this after every rebuild, so the text
     * follows the latest en_ruta.
     */
    fun setRutaListeners() {
        if (!currentEntrega.isEntregada) {
            this.headerView?.let { view ->
                val rutaButton = view.findViewById<Button>(R.id.rutaButton)
                rutaButton?.visibility = View.VISIBLE
            }
            this.headerView?.let { view ->
                val rutaButton = view.findViewById<Button>(R.id.rutaButton)
                rutaButton?.let {
                    it.setOnClickListener {
                        if (currentEntrega.en_ruta) {
                            currentEntrega.en_ruta = false
                            cancel_ruta()
                        } else {
                            currentEntrega.en_ruta = true
                            set_ruta()
                        }
                        currentEntrega.guardar_enruta(this)
                        setRutaListeners()
                    }
                }
            }
            if (currentEntrega.en_ruta) {
                this.headerView?.let { view ->
                    val rutaButton = view.findViewById<Button>(R.id.rutaButton)
                    rutaButton?.text = "En ruta"
                }
            } else {
                this.headerView?.let { view ->
                    val rutaButton = view.findViewById<Button>(R.id.rutaButton)
                    rutaButton?.text = "Iniciar ruta"
                }
            }
        } else {
            this.headerView?.let { view ->
                val rutaButton = view.findViewById<Button>(R.id.rutaButton)
                rutaButton?.visibility = View.GONE
            }
        }
        this.headerView?.let { view ->
            val directionsImageView = view.findViewById<ImageView>(R.id.directionsImageView)
            directionsImageView?.let {
                it.setOnClickListener {
                    // Elegimos la aplicación de navegación
                    val builder = AlertDialog.Builder(this)
                    // which is the index in the item array: 0 opens Google Maps and any other
                    // index opens Waze.
                    builder.setItems(arrayOf("Google Maps", "Waze")) { _, which ->
                        if (which == 0) {
                            openGoogleMaps()
                        } else {
                            openWaze()
                        }
                    }
                    builder.show()
                }
            }
        }
        this.headerView?.findViewById<Button>(R.id.rutaButton)?.setOnClickListener(SetRutaClickListener(this))
        this.headerView?.findViewById<ImageView>(R.id.directionsImageView)?.setOnClickListener(OpenDirectionsClickListener(this))
    }

    /**
     * Tries the Maps app by package first so navigation opens directly. If that package is
     * missing, it retries with an implicit intent that any app handling the google.navigation
     * scheme can take, and only when neither resolves does it ask the user to install Maps. For
     * lat 19.4 and lng -99.1 the URI is google.navigation:q=19.4,-99.1.
     */
    fun openGoogleMaps() {
        // Create a Uri from an intent string. Use the result to create an Intent.
        val gmmIntentUri = Uri.parse("google.navigation:q=" + currentEntrega.lat + "," + currentEntrega.lng)
        LogUtility.logMessage("NavigationUri: " + gmmIntentUri.toString())

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // Make the Intent explicit by setting the Google Maps package
        mapIntent.`package` = "com.google.android.apps.maps"

        // Attempt to start an activity that can handle the Intent
        try {
            startActivity(mapIntent)
        } catch (ex: ActivityNotFoundException) {
            try {
                val unrestrictedIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                startActivity(unrestrictedIntent)
            } catch (innerEx: ActivityNotFoundException) {
                showSnackBarMessage("Por favor instala Google Maps desde Google Play")
            }
        }
    }

    fun openWaze() {
        val packageManager = this.packageManager
        packageManager?.let {
            var url = "waze://?ll=" + currentEntrega.lat + "," + currentEntrega.lng + "&navigate=yes"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
            else {
                // Waze is not installed
                showSnackBarMessage("Por favor instala Waze desde Google Play")
            }
        }
    }

    /**
     * Tells the server that the route with the stored ruta_id has ended; with an empty ruta_id
     * nothing is sent, and only the local en_ruta change made by the caller remains.
     */
    fun cancel_ruta() {
        networkManagerRuta = null

        if (currentEntrega.ruta_id.length != 0) {

            networkManagerRuta = NetworkManager(this)
            networkManagerRuta!!.listener = object : NetworkManagerListener {
                override fun networkManagerDidFinish(withResult: JSONObject, fromSession: NetworkManager) {
                    LogUtility.logMessage("Networkmanager ser_ruta result: " + withResult.toString())

                    // A reply counts as well formed only when code, data and message are all
                    // present; its message is shown whatever the code, while any other reply or a
                    // network error gets the deferred-sync notice.
                    if (withResult.has("code") && withResult.has("data") && withResult.has("message")) {
                        val message = withResult.optString("message")
                        val code = withResult.optString("code")

                        if (code == "0001") {
                            showSnackBarMessage(message)
                        } else {
                            showSnackBarMessage(message)
                        }
                    } else {
                        showSnackBarMessage("Se sincronizará la ruta más tarde")
                    }
                }

                override fun networkManagerDidFinish(withError: VallenError, fromSession: NetworkManager) {
                    LogUtility.logMessage("set_ruta error")
                    showSnackBarMessage("Se sincronizará la ruta más tarde")
                }
            }

            // The time is sent as seconds in string form.
            networkManagerRuta?.cancel_ruta(currentEntrega.ruta_id, Date().currentSeconds().toString())
        }
    }

    /**
     * Starts a route on the server for this truck, delivery place and customer, stamped with the
     * current time in seconds. It keeps the ruta_id the server returns so that cancel_ruta can
     * later end that route. Both the request and the response are logged through reportToAWSLog.
     */
    fun set_ruta() {
        networkManagerRuta = null
        networkManagerRuta = NetworkManager(this)
        networkManagerRuta!!.listener = object : NetworkManagerListener {
            override fun networkManagerDidFinish(withResult: JSONObject, fromSession: NetworkManager) {
                LogUtility.logMessage("Networkmanager ser_ruta result: " + withResult.toString())
                reportToAWSLog("SET RUTA RESPONSE - " + withResult.toString())
                // State changes only for code 0001 with a non-empty data array whose first object
                // has a non-empty ruta_id. For example, data [{ruta_id: 57}] stores 57 and saves
                // it with guardar_ruta_id. Every other outcome just shows the message and logs
                // which check failed.
                if (withResult.has("code") && withResult.has("data") && withResult.has("message")) {
                    var realCode = withResult.optString("code")
                    var message = withResult.optString("message")
                    if (realCode == "0001") {
                        var data = withResult.optJSONArray("data")
                        if (data.length() > 0) {
                            val firstObject = data.optJSONObject(0)
                            if (firstObject.has("ruta_id")) {
                                val ruta_id = firstObject.optString("ruta_id")
                                if (ruta_id != "") {
                                    currentEntrega.ruta_id = ruta_id
                                    // this@DetailsEntregaActivity is needed because a plain this
                                    // here would be the listener object.
                                    currentEntrega.guardar_ruta_id(this@DetailsEntregaActivity)
                                    LogUtility.logMessage("set_ruta ruta_id = " + ruta_id)
                                    showSnackBarMessage(message)
                                } else {
                                    Crashlytics.log("set_ruta - no_ruta_id")
                                    showSnackBarMessage(message)
                                }
                            } else {
                                Crashlytics.log("set_ruta - no_has_ruta_id")
                                showSnackBarMessage(message)
                            }
                        } else {
                            Crashlytics.log("set_ruta - data_zero")
                            showSnackBarMessage(message)
                        }
                    } else {
                        showSnackBarMessage(message)
                        Crashlytics.log("set_ruta - code - $realCode - $message")
                    }
                } else {
                    showSnackBarMessage("Se sincronizará la ruta más tarde")
                    Crashlytics.log("set_ruta - no_code - no_data - no_message")
                }
            }

            override fun networkManagerDidFinish(withError: VallenError, fromSession: NetworkManager) {
                reportToAWSLog("SET RUTA ERROR - " + withError.errorMessage)
                LogUtility.logMessage("set_ruta - network_error - " + withError.errorMessage)
                showSnackBarMessage("Se sincronizará la ruta más tarde")
            }
        }

        networkManagerRuta?.set_ruta(currentEntrega.camion_id, currentEntrega.lugar_entrega_id, currentEntrega.cliente_id,
                Date().currentSeconds().toString())

        // The sent values are also logged after set_ruta returns, so the log shows what was
        // requested even when no response arrives.
        reportToAWSLog("SET RUTA - " + currentEntrega.camion_id + " - " + currentEntrega.lugar_entrega_id  + " - " + currentEntrega.cliente_id
        + " - " + Date().currentSeconds().toString())
    }

    // Verificamos si debemos cargar la firma
    override fun onResume() {
        // Signature and receiver name are reloaded only for an accepted, not yet delivered
        // entrega, the stage in which clienteView can be the footer that asks for them. Returning
        // from SignEntregaActivity passes through here, so a freshly saved signature is shown at
        // that point.
        super.onResume()

        val firmaTextView = clienteView?.findViewById<TextView>(R.id.firmaTextView)
        val signImageView = clienteView?.findViewById<ImageView>(R.id.signImageView)

        if (!currentEntrega.isEntregada && currentEntrega.isAceptada) {
            // Si no está entregadao
            // Y ya fue aceptada, podemos cargar la firma
            currentEntrega.cargarFirma()
            currentEntrega.cargarFirmaNombre()

            // With a saved signature, the image replaces the tap-to-sign text; both open the
            // signing screen.
            if (currentEntrega.bitmap != null) {
                // Tenemos firma
                signImageView?.visibility = View.VISIBLE
                firmaTextView?.visibility = View.GONE
                signImageView?.setImageBitmap(currentEntrega.bitmap)
            } else {
                // No tenemos firma
                signImageView?.visibility = View.GONE
                firmaTextView?.visibility = View.VISIBLE
            }

            receiverEditText?.let { editText ->
                editText.setText(currentEntrega.nombre_firma)
            }
        }

        // Paired with the unregister call in onStop, so these receivers are active only while the
        // screen is in the foreground.
        registerBroadcastReceiversNotification()
    }

    override fun onStop() {
        super.onStop()
        unregisterBroadcastReceiversNotification()
        LogUtility.logMessage("OnStop DetailEntrega")
    }

    /**
     * Picks the header status icon from two flags. Accepted and delivered shows the gray check,
     * accepted but not delivered shows the truck, and not accepted shows the progress icon
     * whatever isEntregada holds.
     */
    fun checkStatusIcon() {
        if (currentEntrega.isAceptada) {
            // Entrega aceptada sea parcial/parcial sin aceptar/entregada/entregada parcial
            if (currentEntrega.isEntregada) { // Entrega aceptada ya entregada
                this.headerView?.let { view ->
                    val estatusView = view.findViewById<ImageView>(R.id.estatusEntregaImageView)
                    estatusView?.setImageResource(R.drawable.icon_check_mark_gray)
                }
            } else {
                // Entrega aceptada pero no entregada
                this.headerView?.let { view ->
                    val estatusView = view.findViewById<ImageView>(R.id.estatusEntregaImageView)
                    estatusView?.setImageResource(R.drawable.icon_truck)
                }
            }
        } else {
            // Entrega en confirmación
            this.headerView?.let { view ->
                val estatusView = view.findViewById<ImageView>(R.id.estatusEntregaImageView)
                estatusView?.setImageResource(R.drawable.icon_progress)
            }
        }
    }

    /**
     * Wires the adapter's callbacks to other screens. Each callback stores its target in
     * currentPartida or currentDocumento and nulls the other, so the opened screen finds exactly
     * one selection in the shared globals.
     */
    fun loadVars()  {
        // The as? cast yields null when documentos is not an ArrayList, and the list then starts
        // empty instead of throwing.
        this.dataSource = currentEntrega.documentos as? ArrayList ?: ArrayList()
        this.adapter = DetailsEntregaAdapter(this.dataSource, this)
        expandableListView.setAdapter(this.adapter)

        this.adapter?.setOnEntregaListener(object: DetailEntregaInterface {
            override fun photoRechazadaPressed(partida: Partida) {

                currentPartida = partida
                currentDocumento = null

                // Start intent
                val partidaIntent = Intent(this@DetailsEntregaActivity, DetailPhotoActivity::class.java)
                startActivity(partidaIntent)
            }

            override fun partidaPressed(partida: Partida) {
                // Guardamos split
                currentPartida = partida
                currentDocumento = null

                // Start intent
                val partidaIntent = Intent(this@DetailsEntregaActivity, DetailsWithImageActivity::class.java)
                startActivity(partidaIntent)
            }

            // Checking a partida and checking a documento both open RechazoActivity; which of the
            // two globals is non-null tells that screen what it is working on.
            override fun partidaChecked(partida: Partida) {
                // Guardamos split
                currentPartida = partida
                currentDocumento = null

                // Start intent
                val partidaIntent = Intent(this@DetailsEntregaActivity, RechazoActivity::class.java)
                startActivity(partidaIntent)
            }

            override fun documentoChecked(documento: Documento) {
                currentDocumento = documento
                currentPartida = null

                // Start intent
                val documentoIntent = Intent(this@DetailsEntregaActivity, RechazoActivity::class.java)
                startActivity(documentoIntent)
            }

            // The camera goes through the permission checks in showCamera; the chosen partida
            // stays in currentPartida until the photo comes back in onActivityResult.
            override fun cameraPressed(partida: Partida) {

                // Guardamos split
                currentPartida = partida
                currentDocumento = null
                this@DetailsEntregaActivity.showCamera()
            }

        })
    }

    /**
     * Creates an empty file right away, so the camera app has a real target, and returns its
     * absolute path. createTempFile puts random digits between prefix and suffix, giving names
     * like IMG_<yyyyMMdd_HHmmss>_<digits>.jpg, so two photos taken in the same second still get
     * separate files. When getExternalFilesDir returns null, createTempFile uses the default
     * temporary directory.
     */
    fun createImageFile(): String {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "IMG_" + timestamp + "_"
        // Pictures directory inside the app-specific directory
        val storageDir = this@DetailsEntregaActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        )
        // Save a file: path for use with ACTION_VIEW intents
        val mCurrentPhotoPath = image.getAbsolutePath()
        return mCurrentPhotoPath
    }

    /**
     * Needs both the camera and the write-storage permission. When one is missing, it requests
     * only that one and returns; onRequestPermissionsResult calls showCamera again on a grant, so
     * the two prompts come one after the other. With both granted, it creates the target file and
     * opens a chooser over the capture intent with REQUEST_CAMERA.
     */
    fun showCamera() {
        if (ActivityCompat.checkSelfPermission(this@DetailsEntregaActivity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.checkSelfPermission(this@DetailsEntregaActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                pictureImagePath = createImageFile()
                LogUtility.logMessage("Picture Image Path: " + pictureImagePath)

                val file = File(pictureImagePath)
                try {
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // The authority string has to match the FileProvider declared for the app in
                    // its manifest; otherwise getUriForFile throws and the catch below reports the
                    // exception.
                    val outputFileUri = FileProvider.getUriForFile(this@DetailsEntregaActivity, "com.bravidor.entregas.provider", file)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
                    // On API levels up to Lollipop the grant for the EXTRA_OUTPUT URI is not
                    // passed along automatically, so the URI is put in ClipData with explicit read
                    // and write grant flags.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        intent.clipData = ClipData.newRawUri("", outputFileUri)
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    // Create the Intent for Image Gallery.
                    startActivityForResult(Intent.createChooser(intent, "Selecciona la opción deseada"), REQUEST_CAMERA)

                } catch (e: Exception) {
                    FirebaseCrash.logcat(Log.ERROR, "App", "NPE caught")
                    FirebaseCrash.report(e)
                }

            } else {
                ActivityCompat.requestPermissions(this@DetailsEntregaActivity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSION_WRITE_EXTERNAL_STORAGE)

            }
        } else {
            ActivityCompat.requestPermissions(this@DetailsEntregaActivity, arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)
        }
    }

    /**
     * The camera app can cause this activity to be destroyed before the result returns, so the
     * pending photo path has to survive in the saved state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pictureImagePath", pictureImagePath)
    }

    /**
     * For REQUEST_CAMERA, decodes the file at pictureImagePath and hands the bitmap to
     * processPhoto; a missing file, an undecodable file and a cancelled capture all end in the
     * same error message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {

                val imgFile = File(pictureImagePath)
                var bitmap: Bitmap? = null
                if (imgFile.exists()) {
                    bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath())
                }

                if (bitmap != null) {
                    // Process Photo
                    processPhoto(bitmap)
                } else {
                    // Mostrar error
                    showSnackBarMessage("Error al tomar foto")
                }

                // Remove file recently stored
                val file = File(pictureImagePath)
                // The file is deleted whether or not decoding worked, since processPhoto only
                // needs the decoded bitmap.
                if (file.exists()) {
                    if (file.delete()) {
                        LogUtility.logMessage("Picture deleted: " + pictureImagePath)
                    }
                }

            } else {
                showSnackBarMessage("Error al tomar foto")
            }
        }

        if (requestCode == REQUEST_CODE_SIGN_ACTIVITY) {

        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled and hands it, with the bitmap, to
     * ProcessPhotoTask, kept in task; nothing else in this class dismisses that dialog.
     */
    fun processPhoto(bitmap: Bitmap)  {
        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setMessage("Procesando foto, por favor espera unos segundos...")
        progressDialog.show()

        task = ProcessPhotoTask(this, bitmap, progressDialog)
        task?.execute()
    }

    /**
     * An empty grantResults, which arrives when the request is interrupted, is handled like a
     * denial and opens the settings prompt. Camera and write-storage grants both re-enter
     * showCamera, so granting the camera leads straight on to the storage request.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSION_CAMERA) {
            if (grantResults.size > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.showCamera()
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    this.showCameraSettings()
                }
            } else {
                this.showCameraSettings()
            }
        }

        if (requestCode == PERMISSION_READ_EXTERNAL_STORAGE) {
            if (grantResults.size > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }

                else {
                    this.showStorageSettings()
                }

            } else {
                this.showStorageSettings()
            }
        }

        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.size > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.showCamera()
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    this.showStorageSettings()
                }
            } else {
                this.showStorageSettings()
            }
        }
    }

    /**
     * Offers the app's settings page after a denial, since a permission refused with don't ask
     * again can no longer be requested from inside the app.
     */
    fun showCameraSettings() {
        val builder = AlertDialog.Builder(this@DetailsEntregaActivity)
        builder.setTitle("Permisos de cámara denegados")
        builder.setMessage("Quieres activar los permisos")
        builder.setPositiveButton("Ir a ajustes", DialogInterface.OnClickListener { dialog, which -> openAppSettings() })
        builder.setNegativeButton("Cancelar", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
        builder.show()
    }

    /**
     * Same prompt for storage, but it cannot be dismissed by tapping outside, so the user has to
     * pick one of the buttons.
     */
    fun showStorageSettings() {
        val builder = AlertDialog.Builder(this@DetailsEntregaActivity)
        builder.setTitle("Permisos de escritura denegados")
        builder.setMessage("Quieres activar los permisos")
        builder.setCancelable(false)
        builder.setPositiveButton("Ir a ajustes", DialogInterface.OnClickListener { dialog, which -> openAppSettings() })
        builder.setNegativeButton("Cancelar", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
        builder.show()
    }

    /**
     * Opens this package's page in system settings; NO_HISTORY and EXCLUDE_FROM_RECENTS keep that
     * screen out of the back stack and the recents list once it is left, and any failure to start
     * it is ignored.
     */
    fun openAppSettings() {
        try {
            // Go to the detail settings of our package
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse("package:" + packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

    /**
     * Undoes the receiver registration made in loadViews and drops the route request holder.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateRecyclerView)
        networkManagerRuta = null
    }

    /**
     * Rebuilds the list whenever kUpdateDocumentosPartidasRecyclerView is broadcast; it is
     * registered with LocalBroadcastManager, so it hears only broadcasts sent within this app
     * process.
     */
    var updateRecyclerView : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            reloadListView()
        }
    }

    fun registerBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(updateRecyclerView, IntentFilter(Constants.kUpdateDocumentosPartidasRecyclerView))
    }

    /**
     * Rebuilds the header and footer around the adapter and ends by refreshing the route controls.
     * An exception in the list work is logged to Crashlytics, the list keeps whatever state it had
     * reached, and setRutaListeners still runs.
     */
    fun reloadListView() {
        try {
            // Removing before adding keeps a single header across repeated reloads;
            // removeHeaderView on a view that is not attached just returns false.
            expandableListView.removeHeaderView(this.headerView)
            expandableListView.addHeaderView(this.headerView)

            // Reload list
            adapter?.notifyDataSetChanged()

            // Expandir todas las expand views
            for (i in 0..(currentEntrega.documentos.size - 1)) {
                // With no documentos the range 0..-1 is empty and nothing expands; with three
                // documentos, groups 0, 1 and 2 expand.
                expandableListView.expandGroup(i)
            }
            // Los grupos permanecen expandidos
            expandableListView.setOnGroupClickListener(ExpandableListView.OnGroupClickListener { parent, v, groupPosition, id -> true })

            // Quitamos los footers actuales
            expandableListView.removeFooterView(almacenView)
            expandableListView.removeFooterView(clienteView)
            expandableListView.removeFooterView(aceptadaView)

            var shouldWorkWithAlmacen = false
            // An empty Usuario.fechaEntrega selects the warehouse-and-customer flow; any other
            // value limits the user to the delivered footer without accept actions.
            if (Usuario.fechaEntrega.length == 0) {
                shouldWorkWithAlmacen = true
            }

            if (shouldWorkWithAlmacen) {

                // Footer choice in this flow. Not accepted gives almacenView with the warehouse
                // accept button. Accepted and delivered gives aceptadaView. Accepted but
                // undelivered, with at least one partida checked in the warehouse, gives
                // clienteView. Accepted but undelivered with none checked gives aceptadaView
                // labelled ENTREGA NO ACEPTADA.
                if (currentEntrega.isAceptada) {
                    // La entrega fue aceptada en algun momento
                    if (currentEntrega.isEntregada) {
                        // La entrega ya fue entregada
                        expandableListView.addFooterView(this.aceptadaView!!)

                        // For example, 4 of 6 partidas accepted by the customer reads Partidas
                        // entregadas 4 / 6.
                        val checkCliente = "Partidas entregadas " + currentEntrega.partidasAceptadasClienteCount + " / " + currentEntrega.partidasCount
                        val partidasTV = this.aceptadaView?.findViewById<TextView>(R.id.partidasTextView)
                        partidasTV?.text = checkCliente

                    } else {

                        // Hay partidas aceptadas en almacén pendientes de entregar al cliente
                        if (currentEntrega.partidasAceptadasAlmacenCount > 0) {
                            expandableListView.addFooterView(this.clienteView!!)

                            val partidasTV = this.clienteView?.findViewById<TextView>(R.id.partidasTextView)
                            val checkCliente = "Partidas a aceptar " + currentEntrega.partidasAceptadasClienteCount + " / " + currentEntrega.partidasCount
                            partidasTV?.text = checkCliente

                            // Cliente Button
                            this.clienteView?.let { view ->
                                val acceptButton = view.findViewById<Button>(R.id.acceptButton)
                                // setOnClickListener replaces any earlier listener, so repeated
                                // reloads still leave a single handler on the button.
                                acceptButton?.let {
                                    it.setOnClickListener {
                                        acceptClienteEntregaPressed()
                                    }
                                }
                            }
                        } else {
                            // Ninguna partida fue aceptada en almacén
                            expandableListView.addFooterView(this.aceptadaView!!)
                            val checkCliente = "Partidas entregadas " + currentEntrega.partidasAceptadasClienteCount + " / " + currentEntrega.partidasCount
                            val partidasTV = this.aceptadaView?.findViewById<TextView>(R.id.partidasTextView)
                            partidasTV?.text = checkCliente
                            this.aceptadaView?.let { view ->
                                val acceptButton = view.findViewById<Button>(R.id.acceptButton)
                                acceptButton?.let {
                                    it.text = "ENTREGA NO ACEPTADA"
                                }
                            }
                        }
                    }

                } else {
                    // La entrega aun no ha sido aceptada
                    expandableListView.addFooterView(this.almacenView!!)
                    val partidasTV = this.almacenView?.findViewById<TextView>(R.id.partidasTextView)
                    val checkAlmacen = "Partidas a aceptar " + currentEntrega.partidasAceptadasAlmacenCount + " / " + currentEntrega.partidasCount
                    partidasTV?.text = checkAlmacen

                    // Accept Button
                    this.almacenView?.let { view ->
                        val acceptButton = view.findViewById<Button>(R.id.acceptButton)
                        acceptButton?.let {
                            it.setOnClickListener {
                                acceptEntregaAlmacenPressed()
                            }
                        }
                    }
                }

            } else {
                // El usuario de entregas no puede operar en almacen
                // Se muestra caso de que la entrega ya haya sido aceptada o no aceptada
                expandableListView.addFooterView(this.aceptadaView!!)

                val checkCliente = "Partidas entregadas " + currentEntrega.partidasAceptadasClienteCount + " / " + currentEntrega.partidasCount
                val partidasTV = this.aceptadaView?.findViewById<TextView>(R.id.partidasTextView)
                partidasTV?.text = checkCliente

                // Si no ha sido aceptada por almacen
                if (currentEntrega.partidasAceptadasAlmacenCount == 0) {
                    this.aceptadaView?.let { view ->
                        val acceptedButton = view.findViewById<Button>(R.id.acceptButton)
                        acceptedButton?.let {
                            it.text = "ENTREGA RECHAZADA"
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            LogUtility.logMessage("Details Exception : $e")
        }

        setRutaListeners()
    }

    // Entrega
    fun acceptClienteEntregaPressed() {
        // Cant partidas a entregar segun almacen
        val partidasCount = currentEntrega.partidasCount
        // Customer acceptance needs a signature bitmap, a receiver name and an active route. The
        // checks run in that order and each failure overwrites message, so when several are
        // missing only the last one is shown. For example, a missing signature with en_ruta false
        // shows the route message.
        val checkCliente = currentEntrega.partidasAceptadasClienteCount

        // Verificamos si tenemos imagen de firma
        var message = ""
        if (currentEntrega.bitmap != null) {
            message = ""
        } else {
            message = "Es necesario firmar para aceptar la entrega"
        }

        // When receiverEditText is null the name check is skipped entirely.
        receiverEditText?.let {
            if (it.text.toString().length != 0) {
                // Guardamos nombre firma
                currentEntrega.guardarNombreFirma()
            } else {
                message = "Es necesario indicar quien recibió la entrega"
            }
        }

        val en_ruta = currentEntrega.en_ruta
        if (!en_ruta) {
            message = "Es necesario que indicar que estás en ruta con este cliente"
        }

        if (message.length == 0) {

            val builder = AlertDialog.Builder(this@DetailsEntregaActivity)
            builder.setTitle("Operación en Cliente")
            builder.setCancelable(false)
            builder.setMessage("Deseas aceptar la entrega con " + checkCliente + " de " + partidasCount + " partidas disponibles")
            builder.setPositiveButton("ACEPTAR", DialogInterface.OnClickListener { dialog, which ->

                reportToAWSLog("ENTREGA CLICK - lugar_entrega_id: " + currentEntrega.lugar_entrega_id + " - " + currentEntrega.lat + " - " + currentEntrega.lng)

                // Confirming marks every partida delivered. A partida accepted but not checked in
                // the warehouse is forced to unchecked for the customer, whatever it held before.
                // Each partida then gets today's date as dd/MM/yyyy, as its delivery date if
                // accepted, otherwise as its non-delivery date.
                for (documento in currentEntrega.documentos) {
                    for (partida in documento.partidas) {
                        // entregamos todas las partidas
                        partida.setEntregado(true)
                        partida.check_cliente(partida.checkCliente)

                        // Fallo en Almacén
                        if (partida.isAceptado && !partida.checkAlmacen) {
                            partida.check_cliente(false)
                        }
                        // Guardamos fecha de entrega/No entrega segun aplique
                        val dateFormat = SimpleDateFormat("dd/MM/yyyy")
                        val date = Calendar.getInstance().getTime()
                        val today = dateFormat.format(date)

                        if (partida.isAceptado) {
                            partida.setFechaEntrega(today)
                        } else {
                            // No entrega
                            partida.setFechaNoEntrega(today)
                        }
                    }
                }

                reportToAWSLog("SAVE ENTREGA DB: " + currentEntrega.lugar_entrega_id)
                // The results of the three saves go only to the log and the flow continues
                // whatever they return; en_ruta is set false and saved, so the route button starts
                // from Iniciar ruta next time.
                var guardarCoords = currentEntrega.guardarCoordsCliente(this@DetailsEntregaActivity)
                val guardarFolios = currentEntrega.guardarFolios(this@DetailsEntregaActivity)
                currentEntrega.en_ruta = false
                var guardarRuta = currentEntrega.guardar_enruta(this@DetailsEntregaActivity)
                reportToAWSLog("SAVE ENTREGA guardarCoords: " + guardarCoords + " - guardarFolios: " + guardarFolios + " - guardarRuta: " + guardarRuta)

                // Sync manager
                if (!Constants.isSynchronizing) {
                    // Only one sync is started at a time: while isSynchronizing is set nothing
                    // starts here, and when offline only a toast is shown.
                    if (NetworkManager.isInternetAvailable(this@DetailsEntregaActivity)) {
                        reportToAWSLog("SAVE ENTREGA START SYNCHRONIZE")
                        var syncManager = SyncManager()
                        syncManager.syncPartidas(this@DetailsEntregaActivity)

                    } else {
                        reportToAWSLog("SAVE ENTREGA NOT INTERNET")
                        Toast.makeText(this@DetailsEntregaActivity, "Se realizará la sincronización cuando tengas conexión a internet", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    reportToAWSLog("SAVE ENTREGA CANT SYNCHRONIZE")
                }

                // Reload List
                reloadListView()

                // Actualizamos el icono de estatus
                checkStatusIcon()

                // Load Entregas RecyclerView
                val loadRecyclerView = Intent(Constants.kLoadRecyclerView)
                // Sends kLoadRecyclerView within the app so that receivers registered for it can
                // refresh their lists.
                LocalBroadcastManager.getInstance(this@DetailsEntregaActivity).sendBroadcast(loadRecyclerView)

            })
            builder.setNegativeButton("CANCELAR", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
            builder.show()
        } else {
            // Mostrar error
            this.showSnackBarMessage(message)
        }
    }

    // Almacen
    fun acceptEntregaAlmacenPressed() {
        // Cant partidas a entregar segun almacen
        val partidasCount = currentEntrega.partidasCount
        // Asks for confirmation with the checked count, for example 5 de 8 partidas disponibles.
        // It then marks every partida accepted and stores its warehouse check as both the check
        // and the confirmation.
        val checkAlmacen = currentEntrega.partidasAceptadasAlmacenCount

        val builder = AlertDialog.Builder(this@DetailsEntregaActivity)
        builder.setTitle("Operación en Almacén")
        builder.setCancelable(false)
        builder.setMessage("Deseas aceptar la entrega con " + checkAlmacen + " de " + partidasCount + " partidas disponibles")
        builder.setPositiveButton("ACEPTAR", DialogInterface.OnClickListener { dialog, which ->

            // Aceptar Entrega
            for (documento in currentEntrega.documentos) {
                for (partida in documento.partidas) {
                    // Marcamos la partida como aceptada
                    partida.setAceptado(true)
                    partida.check_almacen(partida.checkAlmacen)
                    partida.setConfirmacion(partida.checkAlmacen)

                    // Partida no marcada en almacén
                    if (!partida.checkAlmacen) {

                        // A partida left unchecked in the warehouse cannot be accepted by the
                        // customer: its customer check is cleared and it gets a non-delivery cause
                        // with a fixed id and description.
                        partida.check_cliente(false)

                        // Creamos una nueva causa
                        val causaNoEntrega = Causa()
                        causaNoEntrega.causa_noentrega_id = "34"
                        causaNoEntrega.descripcion = "ERRORES DE SURTIDO EN ALMACEN"

                        partida.setCausaNoEntrega(causaNoEntrega)
                    }
                }
            }

            // Reloading after the changes lets reloadListView pick the footer and route controls
            // for the new stage.
            reloadListView()
            checkStatusIcon()

            // Sync manager
            if (!Constants.isSynchronizing) {
                if (NetworkManager.isInternetAvailable(this@DetailsEntregaActivity)) {
                    val syncManager = SyncManager()
                    syncManager.syncPartidas(this@DetailsEntregaActivity)
                } else {
                    Toast.makeText(this@DetailsEntregaActivity, "Se realizará la sincronización cuando tengas conexión a internet", Toast.LENGTH_SHORT).show()
                }
            }

            // Update Recycler View
            val loadRecyclerView = Intent(Constants.kLoadRecyclerView)
            LocalBroadcastManager.getInstance(this@DetailsEntregaActivity).sendBroadcast(loadRecyclerView)
        })
        builder.setNegativeButton("CANCELAR", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
        builder.show()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // The typed receiver name is saved after back navigation starts; the views still exist at
        // this point, so the text can be read.
        guardarNombreFirma()
    }

    /**
     * Persists the typed name only while the entrega is undelivered and only when it is non-empty,
     * so an empty field never erases a stored name.
     */
    fun guardarNombreFirma() {
        if (!currentEntrega.isEntregada) {
            receiverEditText?.let {
                val nombre_firma = it.text.toString()

                if (nombre_firma.length != 0) {
                    currentEntrega.nombre_firma = nombre_firma
                    currentEntrega.guardarNombreFirma()
                }
            }
        }
    }

}
