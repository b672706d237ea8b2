package com.bravidor.entregas

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.robolectric.shadows.ShadowNetworkInfo
import com.github.gcacace.signaturepad.views.SignaturePad
import com.bravidor.entregas.Fragments.Entregas.Entrega.SignEntregaActivity
import com.bravidor.entregas.Fragments.Entregas.DetailsEntrega.RechazoActivity
import android.os.SystemClock
import android.view.MotionEvent
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.bravidor.entregas.Database.DBManager
import com.bravidor.entregas.Fragments.Entregas.DetailsEntrega.DetailsEntregaActivity
import com.bravidor.entregas.ModelDB.Items.Cliente
import com.bravidor.entregas.ModelDB.Items.Evento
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.time.Duration
import java.net.URL
import java.net.URLEncoder
import webservice.WebServiceReplacement

/**
 * Runs the app against the web-service replacement, started once for the run: the WS enum keeps
 * the address it reads first. Every test starts from the seed data and a clean app state.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
abstract class AppTest {
    /**
     * Every test in the run uses this one server.
     */
    val server: WebServiceReplacement get() = sharedServer

    @Before
    fun resetApp() {
        // A test may leave the server stopped, as the rejection test does, so it is restarted
        // before the next test.
        if (!server.running) server.restart()
        // Back to the seed data, so no test sees another's writes.
        server.reset()
        // The URLs are set on each test, after any change a test made.
        Constants.kURLBase = server.baseUrl
        Constants.kURLReportEvent = server.reportEventUrl
        Constants.kURLTracking = server.trackingUrl
        // The app's statics outlive a test, so each one goes back to its starting value.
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
        // Material's snackbar queue outlives the screens of earlier tests, which are never destroyed.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager").apply { isAccessible = true }.set(null, null)
        // So do the local receivers of those screens: each test starts with a new broadcast manager.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the folders of the first app it served; each test has new ones.
        (Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // A device has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    @After
    fun idleBackground() {
        // Tasks still queued on the main looper run here, so none spill into the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until the condition holds: replies come on Volley's threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Gives up after 15 s. Each round is about 70 ms: 50 ms of looper time and 20 ms of real
        // sleep.
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            // Moves the looper clock ahead and runs the tasks that come due. The sleep gives
            // Volley's real threads time to reply.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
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
        // The token comes from the server itself, so later calls accept it.
        val token = post("/get_token/", "usuario" to usuario, "contrasena" to contrasena).getJSONArray("data").getJSONObject(0).getString("token")
        val driver = post("/get_usuario/", "token" to token, "usuario" to usuario, "s_usuario" to usuario).getJSONArray("data").getJSONObject(0)
        // Must be set before saveToken and saveUsuario, which write through it.
        Constants.sharedPreferences = app.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        Constants.saveToken(token)
        Constants.saveUsuario(driver.getString("usuario_id"), usuario, driver.getString("nombre"), driver.getString("almacen_id"),
            driver.getString("almacen_nombre"), driver.getString("clave_empleado"), driver.getString("id_chofer"),
            driver.getString("lat"), driver.getString("lng"), driver.getString("foto"))
        // Reads the stored driver back into Usuario, as the app does on start.
        Constants.loadUsuario(app)
        Constants.dbManager = DBManager(app)
        // New tables for each test's database.
        Constants.dbManager?.createTablesInDB()
    }

    fun post(path: String, vararg params: Pair<String, String>): JSONObject {
        val connection = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // app_ws_id goes last on every request, and only the values are URL-encoded. For example,
        // "usuario" to "j perez" gives "usuario=j+perez&app_ws_id=21".
        val body = (params.toList() + ("app_ws_id" to "21")).joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        connection.outputStream.use { it.write(body.toByteArray()) }
        // HttpURLConnection throws here when the status is 400 or above.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** The texts a person sees on the screen: every shown TextView, snackbars included. */
    fun shownTexts(activity: Activity): List<String> = textsIn(activity.window.decorView)

    fun textsIn(view: View): List<String> {
        // A hidden view hides its whole subtree.
        if (view.visibility != View.VISIBLE) return emptyList()
        val texts = arrayListOf<String>()
        // Empty TextViews are left out.
        if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts.addAll(textsIn(view.getChildAt(i)))
        return texts
    }

    private var homeController: ActivityController<MainActivity>? = null

    /** Home after a stored session, with the pending deliveries listed on its first page. */
    fun openHome(): MainActivity {
        signIn()
        // setup takes the screen through create, start, resume and visible.
        homeController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = homeController!!.get()
        // The seed data has two pending deliveries, and their rows appear once the server replies.
        waitFor("the deliveries") { rows(main).size == 2 }
        return main
    }

    fun rows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView) ?: return emptyList()
        // Only rows attached to the list count. The tall w400dp-h1600dp screen lets every row be
        // laid out.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Throws if no row shows the client's name.
     */
    fun row(activity: Activity, cliente: String): View = rows(activity).first { cliente in textsIn(it) }

    /** Taps the client's row and opens the screen that the tap starts. */
    fun openDetail(main: MainActivity, cliente: String): DetailsEntregaActivity = openDetailController(main, cliente).get()

    fun openDetailController(main: MainActivity, cliente: String): ActivityController<DetailsEntregaActivity> {
        // Under Robolectric the click only records the start intent, and the screen is built by
        // hand below.
        row(main, cliente).performClick()
        val intent = nextStarted(DetailsEntregaActivity::class.java)
        // Home is stopped as a real start would stop it, so its onStop removes its notification
        // receivers.
        homeController?.pause()?.stop()
        val controller = Robolectric.buildActivity(DetailsEntregaActivity::class.java, intent).setup()
        // The detail's rows come from the server, so the test waits for the first key to show.
        waitFor("the detail") { viewsWithId(controller.get().window.decorView, R.id.claveTV).isNotEmpty() }
        return controller
    }

    /** ACEPTAR on the warehouse side and its dialog, then the sync that follows. */
    fun acceptInWarehouse(detail: DetailsEntregaActivity) {
        tap(detail, R.id.acceptButton)
        tapDialogButton("ACEPTAR")
        // The sync has ended once isSynchronizing is cleared.
        waitFor("the sync") { !Constants.isSynchronizing }
    }

    /** The pull-down gesture on a list: its refresh listener runs, as the layout runs it. */
    fun pullToRefresh(layout: SwipeRefreshLayout) {
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** An event of the driver's stored as ReportEventActivity stores it, not yet sent. */
    fun savePendingEvent() {
        val evento = Evento()
        evento.s_usuario = "jperez"
        evento.id_chofer = "15"
        evento.tipo_evento_id = "1"
        // A fixed time keeps the stored event the same on every run.
        evento.unix_time = 1765500000
        evento.tipo = "1"
        // A separate DBManager writing to the same database the app reads.
        DBManager(app).saveEvento(evento)
    }

    /** The device's connection: off, or back as it was. */
    fun setOnline(online: Boolean) {
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        if (online) {
            // An active, connected Wi-Fi network, which MyNetworkReceiver.isConnected reports as
            // connected.
            manager.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        } else {
            // No active network, so isConnected is false. No connectivity broadcast is sent here.
            manager.setActiveNetworkInfo(null)
        }
    }

    /** The item as stored; null while a write on another thread holds the database. */
    fun partida(id: String) = Constants.dbManager!!.getAllPartidas().firstOrNull { it.partida_id == id }

    /** Unchecks the item on the customer side and picks the cause in the screen that opens. */
    fun reject(detail: DetailsEntregaActivity, index: Int, causa: String): RechazoActivity {
        // Unchecking a customer-side item opens RechazoActivity.
        tap(detail, R.id.checkBoxPartidaCliente, index)
        val rechazo = Robolectric.buildActivity(RechazoActivity::class.java, nextStarted(RechazoActivity::class.java)).setup().get()
        waitFor("the causes") { causa in shownTexts(rechazo) }
        rechazo.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.causasRecyclerView).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.first { causa in textsIn(it) }.performClick()
        }
        // Once the cause is chosen, the detail row shows it.
        waitFor("the rejected row") { shownTexts(detail).contains(causa) }
        return rechazo
    }

    fun sign(detail: DetailsEntregaActivity): SignEntregaActivity {
        tap(detail, R.id.firmaTextView)
        val sign = Robolectric.buildActivity(SignEntregaActivity::class.java, nextStarted(SignEntregaActivity::class.java)).setup().get()
        val pad = sign.findViewById<SignaturePad>(R.id.signature_pad)
        // One stroke with time running forward: down at (20,20) and ten moves of +15 x and +8 y
        // every 20 ms, ending at (170,100) with up at 240 ms.
        val time = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        for (step in 1..10) pad.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, 20f + step * 15, 20f + step * 8, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 240, MotionEvent.ACTION_UP, 170f, 100f, 0))
        tap(sign, R.id.acceptSignButton)
        // The screen finishes only after it has stored the signature.
        waitFor("the stored signature") { sign.isFinishing }
        return sign
    }

    fun viewsWithId(view: View, id: Int): List<View> {
        val found = arrayListOf<View>()
        // isShown requires the view and all its ancestors to be visible.
        if (view.id == id && view.isShown) found.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) found.addAll(viewsWithId(view.getChildAt(i), id))
        return found
    }

    fun tap(activity: Activity, id: Int, index: Int = 0) {
        // index picks among the matching views in tree order, and it throws when there are fewer.
        viewsWithId(activity.window.decorView, id)[index].performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** Taps the button of the dialog on show that reads the given text. */
    fun tapDialogButton(text: String) {
        val dialog = latestDialog() ?: throw AssertionError("no dialog on show")
        // Case is ignored, so "ACEPTAR" matches a button whose text is "Aceptar".
        val button = viewsOf(dialog.window!!.decorView).first { it is android.widget.Button && it.text.toString().equals(text, true) }
        button.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** The row of a list in the dialog that shows the text. */
    fun textsOwner(dialog: Dialog, text: String): View =
        viewsOf(dialog.window!!.decorView).last { it.parent is RecyclerView && text in textsIn(it) }

    /**
     * The view comes first, then its descendants depth-first.
     */
    private fun viewsOf(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { viewsOf(view.getChildAt(it)) } else emptyList()

    /**
     * The next activity started for the given screen or action. Screens share one queue of started
     * intents, so requests of others (such as the map's permission request) are passed over.
     */
    fun nextStarted(screen: Class<*>? = null, action: String? = null): Intent {
        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Each read takes an intent off the queue. An empty queue fails the test.
            val intent = shadow.nextStartedActivity ?: throw AssertionError("nothing started for " + (screen ?: action))
            // Intents that don't match are consumed and lost to later calls.
            if ((screen == null || intent.component?.className == screen.name) && (action == null || intent.action == action)) return intent
        }
    }

    /**
     * A dialog that has been dismissed counts as none.
     */
    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun dialogTexts(): List<String> = latestDialog()?.window?.decorView?.let { textsIn(it) } ?: emptyList()

    companion object {
        // Started on first use and shared by every test class in the JVM.
        private val sharedServer: WebServiceReplacement by lazy { WebServiceReplacement().start() }
    }
}
