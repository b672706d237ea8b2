/*
 * Shows the details of the task held in Usuario.tarea (type, notes, date, assigner, icon and a map
 * pin) and lets the user close it with an observation and an optional photo. For the photo,
 * showCamera checks the camera permission and then the write-storage permission, creates a temp
 * file and launches capture with a FileProvider URI. onActivityResult decodes that file and
 * deletes it, and processPhoto resizes the bitmap and encodes it to Base64 on a background task,
 * storing the text in base64String. The finish button checks that an observation was written,
 * shows a blocking dialog and sends the data through networkManager. Both networkManagerDidFinish
 * overloads dismiss that dialog, and pictureImagePath survives recreation through
 * onSaveInstanceState.
 */
package com.bravidor.entregas.Fragments.Entregas.Events

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.crash.FirebaseCrash
import com.bravidor.entregas.BaseActivity
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Networking.NetworkManagerListener
import com.bravidor.entregas.Networking.VallenError
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum
import com.bravidor.entregas.Utility.TimeUtility
import com.bravidor.entregas.Utility.currentPartida
import com.bravidor.entregas.Utility.getTimeStamp
import com.bravidor.entregas.Utility.get_String

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Implements NetworkManagerListener to receive the reply to set_fin_evento, and OnMapReadyCallback
 * so loadViews can pass itself to getMapAsync.
 */
class TareaDetailActivity : BaseActivity(), NetworkManagerListener, OnMapReadyCallback {

    // MARK: - Network
    var networkManager: NetworkManager? = null

    /**
     * Set only when the finish button sends, and dismissed by both networkManagerDidFinish
     * overloads; it is null before the first send, hence the safe calls.
     */
    var progressDialog: ProgressDialog? = null

    // MARK: - GoogleMap
    var myGoogleMap: GoogleMap? = null

    // MARK: - AsyncTask
    var task: AsyncTask<String, String, String>? = null

    // MARK: - Strings
    var base64String: String? = null

    // MARK: - Camera
    var pictureImagePath = ""

    // MARK: - Int
    var REQUEST_CAMERA = 3000
    /**
     * The PERMISSION_* codes are matched in onRequestPermissionsResult and REQUEST_CAMERA in
     * onActivityResult, so all four values must stay distinct.
     */
    val PERMISSION_WRITE_EXTERNAL_STORAGE = 2100
    val PERMISSION_READ_EXTERNAL_STORAGE = 2200
    val PERMISSION_CAMERA = 2000

    // MARK: - Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tarea_detail)
        // A screen rebuilt while the camera was open gets back the path the photo is written to.
        pictureImagePath = savedInstanceState?.getString("pictureImagePath") ?: ""
        loadVars()
        loadViews()
        loadListeners()
    }

    fun loadVars() {
        // The listener is this activity, so replies to set_fin_evento come back through the
        // networkManagerDidFinish overloads below.
        networkManager = NetworkManager(this)
        networkManager?.listener = this
    }

    fun loadViews() {
        findViewById<TextView>(R.id.titleNavHeaderTV)?.setText("Tarea")
        findViewById<TextView>(R.id.myeventTitleTV)?.setText(Usuario.tarea.tipo_evento)
        findViewById<TextView>(R.id.myeventObservaTV)?.setText("Observaciones: " + Usuario.tarea.observa_jefe)

        val timeEvento = TimeUtility().timeString(Usuario.tarea.unix_time.toLong())
        findViewById<TextView>(R.id.myEventofechaTV)?.setText("Fecha: " + timeEvento + "\nAsignada por: " + Usuario.tarea.jefe_almacen)
        Glide.with(this).load(Usuario.tarea.icono).into(findViewById<ImageView>(R.id.myeventIcon))

        // as? yields null if the fragment is missing or of another type; getMapAsync is then
        // skipped and onMapReady never runs.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as? SupportMapFragment
        mapFragment?.getMapAsync(this)
    }

    fun loadListeners() {
        // Both the text button and the preview image open the camera, so tapping the preview
        // replaces an earlier photo and overwrites base64String.
        findViewById<TextView>(R.id.photoTareaButton)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                showCamera()
            }
        })
        findViewById<ImageView>(R.id.photoTareaIV)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                showCamera()
            }
        })
        findViewById<Button>(R.id.finEeventoButton)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                // An empty observation is the only check that blocks sending; the photo is
                // optional.
                val observaString = findViewById<EditText>(R.id.observaTV)?.text.toString() ?: ""
                var base64 = base64String ?: ""

                var mensajeValidacion = ""
                when {
                    observaString == "" -> {
                        mensajeValidacion = "Es necesario escribir una observación"
                    }
                }

                when {
                    mensajeValidacion == "" -> {
                        // The dialog can't be cancelled, so the screen stays blocked until one of
                        // the networkManagerDidFinish callbacks dismisses it.
                        progressDialog = ProgressDialog(this@TareaDetailActivity)
                        progressDialog?.setTitle("Enviando, por favor espera...")
                        progressDialog?.setCancelable(false)
                        progressDialog?.show()

                        val usuario = Usuario.getValue(this@TareaDetailActivity, PrefsEnum.usuario)
                        val idChofer = Usuario.getValue(this@TareaDetailActivity, PrefsEnum.id_chofer)
                        val idEvento = Usuario.tarea.evento_id
                        val tiempo = Date().getTimeStamp().toString()

                        networkManager?.set_fin_evento(usuario, idChofer, observaString, idEvento, tiempo, base64)
                    }

                    else -> {
                        showAlert(mensajeValidacion)
                    }
                }
            }
        })
        findViewById<ImageView>(R.id.backImageView)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })
    }

    // MARK: - GoogleMap
    override fun onMapReady(googleMap: GoogleMap?) {
        myGoogleMap = googleMap
        // The pin comes from the task's lat_pin and lng_pin, and the camera is centred on it at
        // zoom 14 before the marker is added.
        val latitude = Usuario.tarea.lat_pin.toDouble()
        val longitude = Usuario.tarea.lng_pin.toDouble()

        val mapLocation = LatLng(latitude, longitude)

        myGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(mapLocation, 14f))

        val markerOptions = MarkerOptions()
        markerOptions.position(mapLocation)
        markerOptions.title("Tarea")

        myGoogleMap?.addMarker(markerOptions)
        // A tap anywhere on the small map opens TareaMapActivity; no extras are put on the intent.
        myGoogleMap?.setOnMapClickListener(object: GoogleMap.OnMapClickListener {
            override fun onMapClick(p0: LatLng?) {
                val intent = Intent(this@TareaDetailActivity, TareaMapActivity::class.java)
                startActivity(intent)
            }
        })
    }

    // MARK: - Camera
    fun createImageFile(): String {
        // createTempFile adds a unique part between the IMG_<yyyyMMdd_HHmmss>_ prefix and .jpg, so
        // two shots in the same second still get separate files in the app's external pictures
        // directory.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "IMG_" + timestamp + "_"
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)
        return image.absolutePath
    }

    fun showCamera() {
        // The camera permission is checked first and write storage second. Each missing permission
        // is requested on its own, and onRequestPermissionsResult calls showCamera again on a
        // grant, so granting both takes two round trips.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                // The file is created before launch so the capture app has a target to write into.
                pictureImagePath = createImageFile()
                LogUtility.logMessage("Picture Image Path: " + pictureImagePath)

                val file = File(pictureImagePath)

                try {
                    val intent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                    // The authority must match a FileProvider configured for this app, otherwise
                    // getUriForFile throws and the catch below reports it.
                    val fileUri = FileProvider.getUriForFile(this, "com.bravidor.entregas.provider", file)
                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, fileUri)

                    // On API level 21 and below, the read and write grant for fileUri is attached
                    // explicitly through ClipData plus flags.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        intent.clipData = ClipData.newRawUri("", fileUri)
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    // The result returns to onActivityResult under REQUEST_CAMERA.
                    startActivityForResult(Intent.createChooser(intent, "Selecciona la opción deseada"), REQUEST_CAMERA)

                } catch (e: java.lang.Exception) {
                    // A failure while building or launching the intent is only sent to crash
                    // reporting. The user sees nothing, and pictureImagePath still names the empty
                    // file created above.
                    FirebaseCrash.logcat(Log.ERROR, "App", "NPE caught")
                    FirebaseCrash.report(e)
                }
            }
            else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_WRITE_EXTERNAL_STORAGE)
            }
        }
        else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA),
                PERMISSION_CAMERA)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read back in onCreate.
        outState.putString("pictureImagePath", pictureImagePath)
    }

    // MARK: - Camera
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the camera request is handled here; other request codes go only to super.
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {

                var image: Bitmap? = null

                val file = File(pictureImagePath)
                if (file.exists()) {
                    // BitmapFactory returns null for an empty or unreadable file, which leads to
                    // the error snackbar below.
                    image = BitmapFactory.decodeFile(file.absolutePath)
                }

                if (image != null) {
                    this.processPhoto(image)
                }
                else {
                    showSnackBarMessage("Error al tomar foto")
                }

                // The temp file is deleted whether decoding worked or not, because processPhoto
                // works from the in-memory bitmap, not from the file.
                val file2 = File(pictureImagePath)
                if (file2.exists()) {
                    if (file2.delete()) {
                        LogUtility.logMessage("Picture deleted: " + pictureImagePath)
                    }
                }

            }
            else {
                // A cancelled capture ends here, and the empty temp file from showCamera is left
                // in place.
                showSnackBarMessage("Error al tomar foto")
            }
        }
    }

    fun processPhoto(bitmap: Bitmap) {

        // This dialog can't be cancelled and stays up until onPostExecute dismisses it.
        val progress = ProgressDialog(this)
        progress.setCancelable(false)
        progress.setMessage("Procesando foto, por favor espera unos segundos...")
        progress.show()

        // Captured by both callbacks: it is written on the background thread and read on the UI
        // thread in onPostExecute.
        var editedBitMap: Bitmap? = null

        task = object: AsyncTask<String, String, String>() {
            override fun doInBackground(vararg params: String?): String {

                LogUtility.logMessage("Start resize bitmap")
                // The resized bitmap, not the original, is what gets encoded and shown in the
                // preview.
                editedBitMap = resizeBitMap(bitmap)
                LogUtility.logMessage("End resize bitmap")

                var byteArrayOutporStream: ByteArrayOutputStream = ByteArrayOutputStream()
                // PNG is lossless and ignores the quality argument. If resizing returned null, the
                // stream stays empty and base64String becomes an empty string.
                editedBitMap?.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutporStream)
                var byteArray: ByteArray = byteArrayOutporStream.toByteArray()

                LogUtility.logMessage("Start encoding to base64")
                // NO_PADDING drops trailing '=', so 2 bytes encode to 3 characters instead of 4;
                // because NO_WRAP isn't set, line breaks are still inserted every 76 characters.
                base64String = Base64.encodeToString(byteArray, Base64.NO_PADDING)
                LogUtility.logMessage("End encoding to base64")

                if (base64String != null && base64String != "") {
                    currentPartida
                }

                // The return value is unused; the results travel through base64String and
                // editedBitMap.
                return ""
            }

            override fun onPostExecute(result: String) {
                super.onPostExecute(result)
                progress.dismiss()
                // onPostExecute already runs on the UI thread, so runOnUiThread runs the block at
                // once.
                runOnUiThread(Runnable {
                    // A null or empty base64String and a null editedBitMap each get their own
                    // message. Only full success hides the photo button and shows the preview.
                    if (base64String != null) {
                        if (base64String != "") {
                            showSnackBarMessage("Foto procesada exitosamente")
                            if (editedBitMap != null) {
                                findViewById<TextView>(R.id.photoTareaButton)?.visibility = View.GONE
                                findViewById<ImageView>(R.id.photoTareaIV)?.setImageBitmap(editedBitMap)
                            }
                            else {
                                showSnackBarMessage("Error al procesar imagen, intenta de nuevo")
                            }
                        }
                        else {
                            showSnackBarMessage("Error al procesar foto, intenta de nuevo")
                        }
                    }
                    else {
                        showSnackBarMessage("Error al procesar foto, intenta nuevamente")
                    }
                })

            }
        }

        task?.execute()
    }

    // MARK: - Permissions
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // A grant calls showCamera again, which then checks the next permission. A denial, or an
        // empty result from an interrupted request, offers the settings dialog.
        if (requestCode == PERMISSION_CAMERA) {
            if (grantResults.size > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showCamera()
                }
                else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showCameraSettings()
                }
            }
            else {
                showCameraSettings()
            }
        }

        // A grant here does nothing; only a denial or an empty result shows the settings dialog.
        if (requestCode == PERMISSION_READ_EXTERNAL_STORAGE) {
            if (grantResults.size > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                else {
                    showStorageSettings()
                }
            }
            else {
                showStorageSettings()
            }
        }

        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.size > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showCamera()
                }
                else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showStorageSettings()
                }
            }
            else {
                showStorageSettings()
            }
        }
    }

    fun showCameraSettings() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("Permisos de cámara denegados")
        dialog.setMessage("Quieres activar los permisos")
        dialog.setPositiveButton("Ir a ajustes", object: DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
                openAppSettings()
            }
        })
        dialog.setNegativeButton("Cancelar", object: DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
            }
        })
        dialog.show()
    }

    fun showStorageSettings() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("Permisos de escritura denegados")
        dialog.setMessage("Quieres activar los permisos")
        // Unlike the camera dialog, this one can't be dismissed with back or an outside tap; the
        // user must pick a button.
        dialog.setCancelable(false)
        dialog.setPositiveButton("Ir a ajustes", object: DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
                openAppSettings()
            }
        })
        dialog.setNegativeButton("Cancelar", object: DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
            }
        })
        dialog.show()
    }

    /**
     * Opens this app's system details page so permissions can be turned on by hand. The flags keep
     * that page out of this task's back stack and out of recents, and any failure to start it is
     * ignored.
     */
    fun openAppSettings() {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse("package:" + packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            startActivity(intent)
        }
        catch (e: Exception) {

        }
    }

    // MARK: - NetworkManagerListener
    override fun networkManagerDidFinish(withResult: JSONObject, fromSession: NetworkManager) {
        progressDialog?.dismiss()
        // Both fields default to an empty string, so a reply without a code takes the else branch.
        val code = withResult.get_String("code", "")
        val message = withResult.get_String("message", "")

        when {
            // Only code 0001 counts as success: the task list is told to update and the screen
            // closes after the alert. Any other code shows the returned message and keeps the form
            // for another try.
            code == "0001" -> {
                notifyUpdateTareas()
                showAlertAndFinishActivity(message)
            }

            else -> {
                showSnackBarMessage(message)
            }
        }
    }

    override fun networkManagerDidFinish(withError: VallenError, fromSession: NetworkManager) {
        // On error the entered observation and photo stay in place, so the user can send again.
        progressDialog?.dismiss()
        showAlert(withError.errorMessage)
    }
}
