package com.bravidor.entregas

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.bravidor.entregas.Database.DBManager
import com.bravidor.entregas.ModelDB.Items.Cliente
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.ModelDB.Managers.CatalogsManager
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.currentEntrega
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import webservice.WebServiceReplacement

/**
 * Runs the app against the web-service replacement, started once for the run: the WS enum keeps
 * the address it reads first. Every test starts from the seed data and a clean app state.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server: WebServiceReplacement get() = sharedServer

    @Before
    fun resetApp() {
        server.reset()
        Constants.kURLBase = server.baseUrl
        Constants.kURLReportEvent = server.reportEventUrl
        Constants.kURLTracking = server.trackingUrl
        Constants.sharedPreferences = null
        Constants.dbManager = null
        Constants.isSynchronizing = false
        Usuario.clear()
        Usuario.appState = "closed"
        Usuario.pin_lat = 0.0
        Usuario.pin_lng = 0.0
        Usuario.currentLat = 0.0
        Usuario.currentLng = 0.0
        CatalogsManager.tipo_evento_array.clear()
        CatalogsManager.fechas_entrega_array.clear()
        CatalogsManager.entregas_filter_array.clear()
        currentEntrega = Cliente()
        // A device has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    @After
    fun idleBackground() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until the condition holds: replies come on Volley's threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * A stored session, as LoginActivity leaves it: a token from the server, the driver's data in
     * the preferences, and the local database.
     */
    fun signIn(usuario: String = "jperez", contrasena: String = "entrega123") {
        val token = post("/get_token/", "usuario" to usuario, "contrasena" to contrasena).getJSONArray("data").getJSONObject(0).getString("token")
        val driver = post("/get_usuario/", "token" to token, "usuario" to usuario, "s_usuario" to usuario).getJSONArray("data").getJSONObject(0)
        Constants.sharedPreferences = app.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        Constants.saveToken(token)
        Constants.saveUsuario(driver.getString("usuario_id"), usuario, driver.getString("nombre"), driver.getString("almacen_id"),
            driver.getString("almacen_nombre"), driver.getString("clave_empleado"), driver.getString("id_chofer"),
            driver.getString("lat"), driver.getString("lng"), driver.getString("foto"))
        Constants.loadUsuario(app)
        Constants.dbManager = DBManager(app)
        Constants.dbManager?.createTablesInDB()
    }

    fun post(path: String, vararg params: Pair<String, String>): JSONObject {
        val connection = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        val body = (params.toList() + ("app_ws_id" to "21")).joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        connection.outputStream.use { it.write(body.toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** The texts a person sees on the screen: every shown TextView, snackbars included. */
    fun shownTexts(activity: Activity): List<String> = textsIn(activity.window.decorView)

    fun textsIn(view: View): List<String> {
        if (!view.isShown) return emptyList()
        val texts = arrayListOf<String>()
        if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts.addAll(textsIn(view.getChildAt(i)))
        return texts
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun dialogTexts(): List<String> = latestDialog()?.window?.decorView?.let { textsIn(it) } ?: emptyList()

    companion object {
        private val sharedServer: WebServiceReplacement by lazy { WebServiceReplacement().start() }
    }
}
