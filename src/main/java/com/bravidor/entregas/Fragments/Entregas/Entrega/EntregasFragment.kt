/*
 * Shows the delivery list (Cliente rows) for Usuario.fechaEntrega and keeps it in step with the
 * server, the local database and a status filter. A fetch goes through NetworkManager.getEntregas
 * and the reply comes back in one of the two networkManagerDidFinish callbacks. A successful reply
 * is parsed and saved on a background AsyncTask, read back from Constants.dbManager for the date,
 * stored in the shared Usuario.clientes and drawn by reloadRecyclerView. Local broadcasts trigger
 * a refetch, a reload from the database, a filter pass or a plain redraw, and each list change
 * sends kLoadPinsInMapView. The swipe spinner and loader layout are turned on when work starts and
 * off by whichever path ends it, while a banner warns when GPS or location permission is off and
 * opens the matching settings screen.
 */
package com.bravidor.entregas.Fragments.Entregas.Entrega

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.crashlytics.android.Crashlytics
import com.bravidor.entregas.BaseFragment
import com.bravidor.entregas.Fragments.Entregas.DetailsEntrega.DetailsEntregaActivity
import com.bravidor.entregas.Fragments.Entregas.Events.EventsListActivity
import com.bravidor.entregas.Fragments.Entregas.Events.ReportEventActivity
import com.bravidor.entregas.Fragments.Entregas.Events.TareasActivity
import com.bravidor.entregas.MainActivity
import com.bravidor.entregas.ModelDB.Items.Cliente
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.ModelDB.Managers.FiltroEnum
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Networking.NetworkManagerListener
import com.bravidor.entregas.Networking.VallenError
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.currentEntrega
import com.bravidor.entregas.Utility.LogUtility

import org.json.JSONArray
import org.json.JSONObject

/**
 * Passed as the listener when its NetworkManager is built in loadVars, so the outcome of
 * getEntregas arrives through the two networkManagerDidFinish overloads.
 */
class EntregasFragment : BaseFragment(), NetworkManagerListener {
    var adapter: EntregasAdapter? = null
    var networkManager: NetworkManager? = null
    /**
     * Both tasks are kept so onDestroyView can cancel them; a cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, whose view!! lookups would throw once the view is gone.
     */
    var processDataTask: AsyncTask<String, String, String>? = null
    var loadRecyclerTask: AsyncTask<String, String, String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_entregas, container, false)
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // loadVars has to come before the fetch: getEntregasFromServer reaches networkManager
        // through ?., so with no manager no request would go out and no error would show.
        loadVars()
        loadViews()
        loadListeners()

        getEntregasFromServer()
        LogUtility.logMessage("Getting entregas....")
        // Draws whatever Usuario.clientes already holds, so the list is not blank while the server
        // request is pending.
        reloadRecyclerView()

        val intent = Intent(Constants.kLoadPinsInMapView)
        LocalBroadcastManager.getInstance(activity!!).sendBroadcast(intent)

        // Receivers are registered only after the first fetch has started, so a broadcast sent
        // before this point is not seen by this fragment.
        registerBroadcastReceiver()
        registerBroadcastReceiversUpdateEntregas()
    }

    fun loadListeners() {
        val swipeRefresh = this.view!!.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout?
        swipeRefresh?.setOnRefreshListener {
            // A pull to refresh always goes to the server; the spinner is cleared by whichever
            // reply handler runs.
            getEntregasFromServer()
        }

        val locationStatusTV = this.view!!.findViewById(R.id.locationStatusTV) as TextView?
        locationStatusTV?.setOnClickListener {
            locationClicked()
        }

        val reportEventView = this.view!!.findViewById(R.id.reportEventView) as LinearLayout?
        reportEventView?.setOnClickListener {
            val intent = Intent(activity, ReportEventActivity::class.java)
            startActivity(intent)
        }

        val myEventsView = this.view!!.findViewById(R.id.myEventsView) as LinearLayout?
        myEventsView?.setOnClickListener {
            val intent = Intent(activity, EventsListActivity::class.java)
            startActivity(intent)
        }

        val myTareasView = this.view!!.findViewById(R.id.myTareasView) as LinearLayout?
        myTareasView?.setOnClickListener {
            val intent = Intent(activity, TareasActivity::class.java)
            startActivity(intent)
        }
    }

    fun openAppSettings() {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            // The package: URI makes the details screen open on this app, where the user can grant
            // the location permission.
            intent.data = Uri.parse("package:" + activity!!.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the banner updates when the user returns from the settings
        // screens that locationClicked opens.
        checkLocation()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerBroadcastReceiversUpdateEntregas from onActivityCreated; those
        // receivers stay until the fragment itself is destroyed, unlike the four removed in
        // onDestroyView.
        unregisterBroadcastReceiversUpdateEntregas()
    }

    /**
     * What onActivityCreated set up for this view goes with it: the four receivers, the list tasks
     * still running and the server's replies, which all write to the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadcastReciever)
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadcastReceiverFiltro)
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadcastReceiverLocal)
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadcastReceiverReloadRecyclerView)
        processDataTask?.cancel(false)
        loadRecyclerTask?.cancel(false)
        networkManager?.listener = null
    }

    /**
     * BaseFragment hook; this fragment answers it with a full server fetch, the same path as a
     * pull to refresh.
     */
    override fun updateEntregasNotification() {
        getEntregasFromServer()
    }

    var broadcastReceiverReloadRecyclerView: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            reloadRecyclerView()
        }
    }
    fun registerBroadcastReceiver() {
        // Each registration is skipped when the fragment has no activity, while onDestroyView
        // unregisters all four without that check.
        if (activity != null)
            LocalBroadcastManager.getInstance(activity!!).registerReceiver(
                broadcastReciever,
                IntentFilter(Constants.kLoadEntregasFromServer)
            )

        if (activity != null)
            LocalBroadcastManager.getInstance(activity!!).registerReceiver(
                broadcastReceiverFiltro,
                IntentFilter(Constants.kApplyFiltro)
            )

        //register entregado and reload
        if (activity != null)
            LocalBroadcastManager.getInstance(activity!!).registerReceiver(
                broadcastReceiverLocal,
                IntentFilter(Constants.kLoadEntregasLocal)
            )

        if (activity != null)
            LocalBroadcastManager.getInstance(activity!!).registerReceiver(
                broadcastReceiverReloadRecyclerView,
                IntentFilter(Constants.kLoadRecyclerView)
            )

    }


    var broadcastReceiverLocal: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // true, because this reload is the whole job, so the spinner and loader are cleared
            // when it ends.
            loadRecyclerAsync(true)
        }
    }
    fun loadRecyclerAsync(hideViews: Boolean) {
        var loadingLL = this.view!!.findViewById(R.id.entregasLoaderLayout) as LinearLayout?
        loadingLL?.visibility = View.VISIBLE

        // Reads the date's rows from the database off the main thread; Usuario.clientes is
        // replaced in doInBackground and drawn in onPostExecute.
        loadRecyclerTask = object : AsyncTask<String, String, String>() {
            override fun doInBackground(vararg params: String?): String? {
                // A null dbManager gives an empty list, so the screen then shows no rows instead
                // of failing.
                val clientes: ArrayList<Cliente> = Constants.dbManager?.getClientes(Usuario.fechaEntrega) ?: arrayListOf()
                Usuario.clientes = clientes
                return ""
            }

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                activity?.runOnUiThread(java.lang.Runnable {
                    // The list now holds every row for the date, so the filter is set back to
                    // Todas to match what is drawn.
                    Usuario.filtro = FiltroEnum.Todas
                    if (hideViews) {
                        val swipeRefresh = view!!.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout?
                        swipeRefresh?.isRefreshing = false

                        val loaderView = view!!.findViewById(R.id.entregasLoaderLayout) as LinearLayout?
                        loaderView?.visibility = View.INVISIBLE
                    }

                    reloadRecyclerView()

                    val intent = Intent(Constants.kLoadPinsInMapView)
                    LocalBroadcastManager.getInstance(activity!!).sendBroadcast(intent)
                })
            }
        }
        loadRecyclerTask?.execute()
    }

    fun loadVars() {
        networkManager = NetworkManager(context!!, this)
    }

    fun getEntregasFromServer() {
        // With an empty delivery date, cached rows are shown first through
        // loadRecyclerAsync(false), which leaves the spinner and loader on for the server reply to
        // clear; the request still goes out with that same empty date.
        if (Usuario.fechaEntrega == "") {
            val swipeRefresh = this.view!!.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout?
            swipeRefresh?.post(java.lang.Runnable { swipeRefresh.isRefreshing = true })

            loadRecyclerAsync(false)


            networkManager?.getEntregas(Usuario.fechaEntrega)
            return
        }
        val swipeRefresh = this.view!!.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout?
        swipeRefresh?.post(java.lang.Runnable { swipeRefresh.isRefreshing = true })

        var loadingLL = this.view!!.findViewById(R.id.entregasLoaderLayout) as LinearLayout?
        loadingLL?.visibility = View.VISIBLE

        networkManager?.getEntregas(Usuario.fechaEntrega)
    }

    override fun networkManagerDidFinish(withResult: JSONObject, fromSession: NetworkManager) {
        LogUtility.logMessage("EntregasFragment Finish: " + withResult.toString())

        try {
            NetworkManager(activity!!).updateDeviceAWS("GET ENTREGAS FINISH - " + withResult.toString())
        }
        catch(e: Exception)
        {
            Crashlytics.logException(e)
        }

        // A reply missing any one of code, message or data goes to the generic error branch below,
        // whatever its contents.
        if (withResult.has("code") && withResult.has("message") && withResult.has("data")) {
            val code: String? = withResult.optString("code")
            val message: String? = withResult.optString("message")
            val data = withResult.optJSONArray("data")

            when (code) {
                "0001" -> {
                    // Empties the shared list at once; processData assigns a new list read from
                    // the database once saving is done.
                    Usuario.clientes.clear()

                    processData(data)
                    showSnackBarMessage(message!!)
                }
                "2004" -> {
                    // This code is handled as a closed session: the loaders stop, and when the
                    // host is MainActivity the user data and database are cleared before the
                    // activity finishes.
                    val swipeRefresh = this.view!!.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout?
                    swipeRefresh?.isRefreshing = false

                    val loaderView = this.view!!.findViewById(R.id.entregasLoaderLayout) as LinearLayout?
                    loaderView?.visibility = View.INVISIBLE

                    if (activity != null) {
                        if (activity is MainActivity) {
                            LogUtility.logMessage("Se cerró sesión: message: " + withResult.toString())
                            // The clearing happens before finish, so the stored session and cached
                            // rows are gone by the time MainActivity closes.
                            Usuario.clear()
                            Constants.dbManager?.clearDB()
                            (activity as MainActivity).finish()
                        }
                    }

                    showSnackBarMessage(message!!)
                }
                else -> {
                    showSnackBarMessage(message!!)
                    // Any other code shows the server message and falls back to the rows already
                    // in the database, hiding the loaders when done.
                    loadRecyclerAsync(true)
                }
            }
        } else {
            // Stops both loaders by itself, because no background task runs on this path to do it.
            val swipeRefresh = this.view!!.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout?
            swipeRefresh?.isRefreshing = false

            val loaderView = this.view!!.findViewById(R.id.entregasLoaderLayout) as LinearLayout?
            loaderView?.visibility = View.INVISIBLE

            showSnackBarMessage("Error al obtener entregas")
        }
    }

    fun processData(data: JSONArray) {
        var loadingLL = this.view!!.findViewById(R.id.entregasLoaderLayout) as LinearLayout?
        loadingLL?.visibility = View.VISIBLE

        val swipeRefresh = this.view!!.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout?
        swipeRefresh?.post(java.lang.Runnable { swipeRefresh.isRefreshing = true })

        processDataTask = object : AsyncTask<String, String, String>() {
            override fun doInBackground(vararg params: String?): String? {
                //parse data to entregas objects
                val clientes: ArrayList<Cliente> = arrayListOf()
                // An empty array skips parsing. saveClientes still runs, with an empty list.
                if (data.length() > 0) {
                    for (i in 0..data.length() - 1) {
                        // Any element that is not a JSONObject becomes a Cliente built from an
                        // empty object, so the count is kept: three items where one is a string
                        // still give three Clientes.
                        val jsonObject = data.get(i) as? JSONObject ?: JSONObject()
                        val cliente: Cliente = Cliente(jsonObject)
                        clientes.add(cliente)
                    }
                }
                // Rows are saved and then read back for Usuario.fechaEntrega, so the list shows
                // the database contents for that date, not the raw parsed list.
                Constants.dbManager?.saveClientes(clientes)
                val clientesDB = Constants.dbManager?.getClientes(Usuario.fechaEntrega) ?: arrayListOf()
                Usuario.clientes = clientesDB
                return ""
            }

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                // The page ends by redrawing, stopping both loaders and sending kLoadPinsInMapView
                // so the map pins match the new rows.
                activity?.runOnUiThread(java.lang.Runnable {
                    reloadRecyclerView()


                    val swipeRefresh = view!!.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout?
                    swipeRefresh?.isRefreshing = false

                    var loadingLL = view!!.findViewById(R.id.entregasLoaderLayout) as LinearLayout?
                    loadingLL?.visibility = View.INVISIBLE

                    val intent = Intent(Constants.kLoadPinsInMapView)
                    LocalBroadcastManager.getInstance(activity!!).sendBroadcast(intent)
                })
            }
        }
        processDataTask!!.execute()
    }

    override fun networkManagerDidFinish(withError: VallenError, fromSession: NetworkManager) {
        LogUtility.logMessage("EntregasFragment error: " + withError.errorMessage)

        // Error path: the spinner stops, the message shows, then the loader hides; the list keeps
        // whatever it held.
        val swipeRefresh = this.view!!.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout?
        swipeRefresh?.isRefreshing = false

        showSnackBarMessage(withError.errorMessage!!)

        var loadingLL = this.view!!.findViewById(R.id.entregasLoaderLayout) as LinearLayout?
        loadingLL?.visibility = View.INVISIBLE

        try {
            // activity!! can throw once the fragment is detached, so it sits inside the try and
            // any failure is only logged to Crashlytics.
            NetworkManager(activity!!).updateDeviceAWS("GET ENTREGAS ERROR - " + withError.errorMessage)
        }
        catch(e: Exception)
        {
            Crashlytics.logException(e)
        }
    }

    var broadcastReceiverFiltro: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateEntregasTitle()
            // Each filter pass starts from the database rows for the date, not from
            // Usuario.clientes, so applying one filter after another does not narrow the list
            // further.
            var clientes = Constants.dbManager?.getClientes(Usuario.fechaEntrega) ?: arrayListOf()
            val clientesAux: ArrayList<Cliente> = arrayListOf()
            // A row with isAceptada false shows only under Pendientes; one with isAceptada true
            // and isEntregada false shows only under Aceptadas; one with isEntregada true shows
            // under Entregadas.
            when (Usuario.filtro) {
                FiltroEnum.Todas -> {
                    clientes = clientes
                }
                FiltroEnum.Pendientes -> {
                    clientes.forEach { c ->
                        if (c.isAceptada == false) {
                            clientesAux.add(c)
                        }
                    }
                    clientes = clientesAux
                }
                FiltroEnum.Aceptadas -> {
                    clientes.forEach { c ->
                        if (c.isAceptada == true && c.isEntregada == false) {
                            clientesAux.add(c)
                        }
                    }
                    clientes = clientesAux
                }
                FiltroEnum.Entregadas -> {
                    clientes.forEach { c ->
                        if (c.isEntregada == true) {
                            clientesAux.add(c)
                        }
                    }
                    clientes = clientesAux
                }
                else -> {
                    // Any other filter value gives an empty list, which leads to the no-results
                    // message below.
                    clientes = clientesAux
                }
            }
            Usuario.clientes = clientes
            reloadRecyclerView()
            if (activity != null) {
                val intent = Intent(Constants.kLoadPinsInMapView)
                LocalBroadcastManager.getInstance(activity!!).sendBroadcast(intent)
            }
            // Checked after the redraw and the pin broadcast, so an empty result still clears the
            // list and the map before the message shows.
            if (Usuario.clientes.size == 0) {
                showSnackBarMessage("Sin resultados, intenta otro filtro")
            }
        }
    }

    var broadcastReciever: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The list is cleared before the fetch; the title refresh and the first redraw of new
            // data come after this.
            Usuario.clientes.clear()
            updateEntregasTitle()
            getEntregasFromServer()
        }
    }

    // FUNCTIONS
    fun loadViews() {
        if (activity != null) {
            adapter = EntregasAdapter(activity!!, Usuario.clientes)
            val recyclerView: RecyclerView = this.view!!.findViewById(R.id.recyclerView)
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
            adapter?.setAdapterListener(object : RecyclerAdapterListener {
                override fun recyclerViewClicked(entrega: Cliente) {
                    showDetailsEntrega(entrega)
                }
            })
        }

    }

    fun reloadRecyclerView() {
        LogUtility.logMessage("EntregasFragment Clientes count: " + Usuario.clientes.size)
        updateEntregasTitle()
        if (activity != null) {
            // A new adapter is built from the current Usuario.clientes on every reload, because
            // other paths replace that list with a new object instead of changing it.
            adapter = EntregasAdapter(activity!!, Usuario.clientes)
            adapter?.setAdapterListener(object : RecyclerAdapterListener {
                override fun recyclerViewClicked(entrega: Cliente) {
                    showDetailsEntrega(entrega)
                }
            })
            val recyclerView: RecyclerView = this.view!!.findViewById(R.id.recyclerView)
            recyclerView.adapter = adapter
            // A new layout manager is set each time together with the new adapter.
            recyclerView.layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
        }
    }

    fun updateEntregasTitle() {
        if (activity != null) {
            if (activity is MainActivity) {
                (activity as MainActivity).updateTitle()
            }
        }
    }

    fun showDetailsEntrega(entrega: Cliente) {
        // The intent carries no extras; the chosen row is left in the shared currentEntrega for
        // the details screen.
        currentEntrega = entrega
        for (d in currentEntrega.documentos) {
            for (p in d.partidas) {

            }
        }
        val intent = Intent(context!!, DetailsEntregaActivity::class.java)
        startActivity(intent)
    }

    fun checkLocation() {
        // A GPS check comes first, so with GPS off the GPS message shows whatever the permission
        // state; the banner is hidden only when both checks pass.
        if (isGPSEnabled(activity)) {
            if (isLocationPermissionsEnabled(activity)) {
                val locationStatusTV = this.view!!.findViewById(R.id.locationStatusTV) as TextView?
                locationStatusTV!!.visibility = View.GONE
            } else {
                val locationStatusTV = this.view!!.findViewById(R.id.locationStatusTV) as TextView?
                locationStatusTV!!.visibility = View.VISIBLE
                val locationStatusTV2 = this.view!!.findViewById(R.id.locationStatusTV) as TextView?
                locationStatusTV2!!.text =
                    "Los permisos de ubicación están desactivados y esto causa un mal funcionamiento de la app. Por favor activalos dando click aquí"
            }
        } else {
            val locationStatusTV = this.view!!.findViewById(R.id.locationStatusTV) as TextView?
            locationStatusTV!!.visibility = View.VISIBLE
            val locationStatusTV2 = this.view!!.findViewById(R.id.locationStatusTV) as TextView?
            locationStatusTV2!!.text =
                "El GPS se encuentra desactivado y esto causa un mal funcionamiento de la app. Por favor activalo dando click aquí"
        }
    }

    fun locationClicked() {
        // Same order as checkLocation: GPS off opens the location source settings, a missing
        // permission opens this app's details, and with both on the banner is just rechecked.
        if (isGPSEnabled(activity)) {
            if (isLocationPermissionsEnabled(activity)) {
                checkLocation()
            } else {
                openAppSettings()
            }
        } else {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
        }
    }
}
