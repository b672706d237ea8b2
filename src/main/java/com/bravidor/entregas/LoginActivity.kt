/*
 * Runs the login screen and its two-step sign-in. onCreate sets up the database, preferences,
 * cached user and catalogs, and jumps straight to home when a stored user is valid. It then sends
 * the push token, listens for connectivity changes and asks for the latest app version. A login
 * press requests a token first, and only a successful token reply triggers the user request. Both
 * replies, and the version reply, arrive in the same networkManagerDidFinish callbacks, which tell
 * them apart by comparing fromSession with the three NetworkManager fields.
 */
package com.bravidor.entregas

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.kaopiz.kprogresshud.KProgressHUD
import com.bravidor.entregas.Database.DBManager
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.ModelDB.Managers.CatalogsManager
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Networking.NetworkManagerListener
import com.bravidor.entregas.Networking.VallenError
import com.bravidor.entregas.Services.MyNetworkReceiver
import com.bravidor.entregas.Services.MyNetworkService
import com.bravidor.entregas.Services.MyRebootService
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.get_String
import com.bravidor.entregas.Utility.PrefsEnum

import org.json.JSONObject

/**
 * Suppresses deprecation warnings for APIs used below, such as CONNECTIVITY_ACTION and
 * FirebaseInstanceId.token.
 */
@Suppress("DEPRECATION")
class LoginActivity : BaseActivity(), NetworkManagerListener {

    // Firebase Analytics
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Created only in loginPressed, so it stays null until the first login attempt; every later
     * use goes through ?. so callbacks from the startup version check do nothing to it.
     */
    var hud: KProgressHUD? = null

    // network manager
    var networkManagerForToken: NetworkManager? = null
    /**
     * Each request kind has its own instance because networkManagerDidFinish routes a reply by
     * comparing fromSession with these fields using ==.
     */
    var networkManagerForUsuario: NetworkManager? = null
    var networkManagerLastVersion: NetworkManager? = null
    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls stay paired over the
     * activity's life.
     */
    private val networkReceiver = MyNetworkReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Must run before the last line of onCreate, which calls networkManagerLastVersion; if
        // these fields were still null that ?. call would silently skip the version check.
        loadVars()

        // version code
        if (findViewById<TextView>(R.id.textViewAppVersion) != null) {
            findViewById<TextView>(R.id.textViewAppVersion).setText("Versión: 1.2.1 - Código (17)")
        }

        // BD
        Constants.dbManager = DBManager(this)
        // The database and preferences are assigned here, before the user and catalog loads below,
        // so whatever those calls take from Constants is already set.
        Constants.dbManager?.createTablesInDB()

        //Preferencias
        Constants.sharedPreferences = getSharedPreferences(PrefsEnum.prefsName.value, Context.MODE_PRIVATE)

        //Cargar Usuario
        Constants.loadUsuario(this)

        //Cargar Catalogos
        CatalogsManager.loadFechasEntrega()
        CatalogsManager.loadTipoEvento()

        findViewById<Button>(R.id.loginButton).setOnClickListener {
            loginPressed()
        }

        // No return or finish follows, so a valid stored user still reaches the token, receiver
        // and version steps below after MainActivity is started.
        if (Usuario.isValid()) {
            goToHome()
        }

        // analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // token
        getToken()

        // network change
        this.registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        // register for kill app
        registerForKillApp()

        // ubicacion se detiene
        stopLocationService()

        // check version app
        networkManagerLastVersion?.getLastVersion()
    }

    override fun onResume() {
        super.onResume()
        // Registered on each resume and undone in onStop, so notification receivers are active
        // only while the screen is visible.
        registerBroadcastReceiversNotification()
    }

    override fun onRestart() {
        super.onRestart()

        // ubicacion se detiene
        stopLocationService()
    }

    override fun onStop() {
        super.onStop()
        unregisterBroadcastReceiversNotification()
    }

    /***** variables *****/

    fun loadVars() {
        // All three use the application context and this activity as listener, so every reply
        // comes back to networkManagerDidFinish here.
        networkManagerForToken = NetworkManager(applicationContext, this)
        networkManagerForUsuario = NetworkManager(applicationContext, this)
        networkManagerLastVersion = NetworkManager(applicationContext, this)
    }

    /***** login logic *****/

    fun loginPressed() {
        // variables
        val u = findViewById<TextInputEditText>(R.id.userET).text.toString()
        val p = findViewById<TextInputEditText>(R.id.passwordET).text.toString()
        // Empty means both fields are filled; any other value is shown as a snackbar and no
        // request is sent.
        var login_error = ""

        // faltan datos
        if (p.length == 0) {
            login_error = "Escribe tu password"
        }

        // Checked after the password, so it wins when both fields are empty: with u = "" and p =
        // "", login_error ends as "Escribe tu usuario".
        if (u.length == 0) {
            login_error = "Escribe tu usuario"
        }

        // valido datos
        if (login_error.length == 0) {
            // The username is stored before any request, so the Crashlytics line in the error
            // callback can include it even when login fails.
            Usuario.setValue(u, PrefsEnum.usuario)
            hud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Iniciando sesión...")
                    .setMaxProgress(100)
                    .show()

            reportToAWSLog("LOGIN - "+u)
            // First step of login; the reply comes back in networkManagerDidFinish with
            // fromSession equal to networkManagerForToken.
            networkManagerForToken?.getToken(u, p)
        } else {
            // muestro error
            showSnackBarMessage(login_error)
        }
    }

    /***** Services *****/

    fun startServices() {
        // From Android O onward, services started from the app must be launched as foreground
        // services; earlier versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(Intent(this, MyNetworkService::class.java))
            startForegroundService(Intent(this, MyRebootService::class.java))
        } else {
            startService(Intent(this, MyNetworkService::class.java))
            startService(Intent(this, MyRebootService::class.java))
        }
    }

    /***** navigation *****/

    fun goToHome() {

        // services
        startServices()

        // next activity
        val intent = Intent(this, MainActivity::class.java)
        // This activity is not finished, so the fields are cleared after starting MainActivity and
        // the form is empty if the user navigates back.
        startActivity(intent)

        // limpio input text
        findViewById<TextInputEditText>(R.id.userET)?.setText("")
        findViewById<TextInputEditText>(R.id.passwordET)?.setText("")
    }

    /***** network manager *****/

    override fun networkManagerDidFinish(withResult: JSONObject, fromSession: NetworkManager) {
        // Runs for every successful reply, including the version check, before the routing by
        // fromSession below.
        reportToAWSLog("LOGIN RESULT: "+withResult.optString("code", "")+" - "+withResult.optString("message", ""))
        
        // obtengo usuario
        if (fromSession == networkManagerForUsuario) {
            if (withResult.has("code") && withResult.has("data") && withResult.has("message")) {
                var code = withResult.optString("code", "")
                val message = withResult.optString("message", "")

                // Here "0001" is the only success code; every other code just shows the server's
                // message.
                if (code == "0001") {
                    val data = withResult.optJSONArray("data")
                    if (data.length() > 0) {
                        val item = data.optJSONObject(0)
                        // All nine keys must be present; foto is not checked and optString gives
                        // "" when it is missing.
                        if (item.has("usuario_id") && item.has("usuario") && item.has("nombre") && item.has("almacen_id") && item.has("almacen_nombre") && item.has("clave_empleado") && item.has("id_chofer") && item.has("lat") && item.has("lng")) {
                            // save vars
                            Usuario.setValue(item.optString("usuario_id"), PrefsEnum.usuario_id)
                            Usuario.setValue(item.optString("usuario"), PrefsEnum.usuario)
                            Usuario.setValue(item.optString("nombre"), PrefsEnum.nombre)
                            Usuario.setValue(item.optString("almacen_id"), PrefsEnum.almacen_id)
                            Usuario.setValue(item.optString("almacen_nombre"), PrefsEnum.almacen_nombre)
                            Usuario.setValue(item.optString("clave_empleado"), PrefsEnum.clave_empleado)
                            Usuario.setValue(item.optString("id_chofer"), PrefsEnum.id_chofer)
                            Usuario.setDoubleValue(item.optString("lat").toDoubleOrNull(), PrefsEnum.lat)
                            Usuario.setDoubleValue(item.optString("lng").toDoubleOrNull(), PrefsEnum.lng)
                            Usuario.setValue(item.optString("foto"), PrefsEnum.foto)

                            // store usuario vars
                            Constants.saveUsuario(Usuario.getValue(this, PrefsEnum.usuario_id), Usuario.getValue(this, PrefsEnum.usuario), Usuario.getValue(this, PrefsEnum.nombre), Usuario.getValue(this, PrefsEnum.almacen_id), Usuario.getValue(this, PrefsEnum.almacen_nombre), Usuario.getValue(this, PrefsEnum.clave_empleado), Usuario.getValue(this, PrefsEnum.id_chofer), Usuario.getDoubleValue(this, PrefsEnum.lat).toString(), Usuario.getDoubleValue(this, PrefsEnum.lng).toString(), Usuario.getValue(this, PrefsEnum.foto))
                            // The values are first written through Usuario and saved with
                            // saveUsuario, then reloaded into Constants so the home screen sees
                            // the new user.
                            Constants.loadUsuario(this)

                            // clear old data
                            Constants.dbManager?.deletePartidasViejas()

                            // next controller
                            goToHome()

                            // The HUD is dismissed only after goToHome has started MainActivity.
                            hud?.dismiss()
                        } else {
                            // muestro error
                            hud?.dismiss()
                            showSnackBarMessage(message)
                        }
                    } else {
                        // muestro error
                        hud?.dismiss()
                        showSnackBarMessage(message)
                    }
                } else {
                    // muestro error
                    hud?.dismiss()
                    showSnackBarMessage(message)
                }
            } else {
                // muestro error
                hud?.dismiss()
                showSnackBarMessage("Error al obtener datos de usuario")
            }
        }

        // obtengo token
        if (fromSession == networkManagerForToken) {
            if (withResult.has("code") && withResult.has("data") && withResult.has("message")) {
                var code = withResult.optString("code", "")
                val message = withResult.optString("message", "")

                if (code == "0001") {
                    val data = withResult.optJSONArray("data")
                    if (data.length() > 0) {
                        val item = data.optJSONObject(0)
                        if (item.has("token")) {
                            // save token
                            val token = item.optString("token")
                            // The token is saved before getUsuario is called, so the second
                            // request runs after it is stored.
                            Usuario.setValue(token, PrefsEnum.token)
                            Constants.saveToken(token)

                            // get usuario
                            networkManagerForUsuario?.getUsuario()

                        } else {
                            hud?.dismiss()
                            showSnackBarMessage(message)
                        }
                    } else {
                        // muestro error
                        hud?.dismiss()
                        showSnackBarMessage(message)
                    }
                } else if (code == "2011") {
                    hud?.dismiss()
                    showNewAppVersionAlert(message)
                } else {
                    // muestro error
                    hud?.dismiss()
                    showSnackBarMessage(message)
                }
            } else {
                // muestro error
                hud?.dismiss()
                showSnackBarMessage("Error al iniciar sesión")
            }
        }

        // version
        if (fromSession == networkManagerLastVersion) {
            // Uses the get_String extension with "" as default, while the branches above use
            // optString.
            val code = withResult.get_String("code", "")
            val message = withResult.get_String("message", "")

            // Any code other than "2011", including an empty one, falls through to a snackbar with
            // the server message.
            if (code == "2011") {
                showNewAppVersionAlert(message)
            } else {
                showSnackBarMessage(message)
            }
        }
    }

    fun showNewAppVersionAlert(message: String) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        // The dialog cannot be dismissed by back or outside taps; only Aceptar, which opens the
        // store, or Cancelar, which just closes it, ends it.
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setTitle("Entregas")
        alertDialogBuilder.setMessage(message)
        alertDialogBuilder.setPositiveButton("Aceptar", { dialogInterface, i ->
            openPlayStore()
        })
        alertDialogBuilder.setNegativeButton("Cancelar", { dialogInterface, i ->

        })
        alertDialogBuilder.show()
    }

    fun openPlayStore() {
        val appPackageName = getPackageName()
        // Tries the market: scheme first; if no installed app handles it,
        // ActivityNotFoundException leads to the web store page instead.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    /**
     * Every failed request, whichever manager sent it, dismisses the HUD if present, shows the
     * error and logs it with the stored username.
     */
    override fun networkManagerDidFinish(withError: VallenError, fromSession: NetworkManager) {
        // muestro error
        hud?.dismiss()
        showSnackBarMessage(withError.errorMessage)
        reportToAWSLog("LOGIN ERROR: "+withError.errorMessage)
        Crashlytics.log("LOGIN ERROR: "+Usuario.getValue(this, PrefsEnum.usuario)+" - "+withError.errorMessage)

        if (fromSession == networkManagerLastVersion) {
            // no hago nada
        }
    }

    fun getToken() {
        try {
            // Reading the token can throw, so the call sits in a try; the push token is stored
            // only when non-null, while updateDevice runs on all three paths.
            val tokenAux = FirebaseInstanceId.getInstance().token
            if (tokenAux != null) {
                Usuario.setValue(tokenAux, PrefsEnum.push_token)
                Constants.savePushToken(tokenAux)

                // actualizo
                val networkManager = NetworkManager(this)
                networkManager.updateDevice()
            } else {
                // actualizo
                val networkManager = NetworkManager(this)
                networkManager.updateDevice()
            }
        } catch (e: java.lang.Exception) {
            // actualizo
            val networkManager = NetworkManager(this)
            networkManager.updateDevice()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This undoes registerForKillApp and the network receiver from onCreate.
        unregisterForKillApp()
        unregisterReceiver(networkReceiver)
    }
}
