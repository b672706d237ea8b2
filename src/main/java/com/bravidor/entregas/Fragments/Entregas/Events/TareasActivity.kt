/*
 * Lists the user's events (tareas) fetched through NetworkManager and lets the user open one.
 * onCreate wires the network listener, adapter and views, then fetches. Later fetches come from a
 * swipe-to-refresh or from a broadcast that calls updateTareasNotification. Each reply arrives in
 * one of the networkManagerDidFinish overloads, which refill the shared dataSource, stop the
 * refresh spinner and toggle the empty-state text. Tapping an event that isn't finalized stores it
 * in the global Usuario.tarea and starts TareaDetailActivity.
 */
package com.bravidor.entregas.Fragments.Entregas.Events

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bravidor.entregas.BaseActivity
import com.bravidor.entregas.ModelDB.Items.Evento
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Networking.NetworkManagerListener
import com.bravidor.entregas.Networking.VallenError
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.get_JSONArray
import com.bravidor.entregas.Utility.get_String
import com.bravidor.entregas.Utility.LogUtility

import org.json.JSONObject

class TareasActivity: BaseActivity(), NetworkManagerListener {

    // vars
    var networkManager: NetworkManager? = null

    /**
     * Built in loadViews from the same dataSource list, which is only cleared and refilled in
     * place and never reassigned.
     */
    var adapter: MisTareasAdapter? = null
    var dataSource = ArrayList<Evento>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tareas)
        loadVars()
        loadViews()
        loadListeners()

        // call for events
        getEventos()

        // update tareas listener
        registerBroadcastReceiverUpdateTareas()
    }

    /**
     * Pairs with the registration in onCreate so the receiver does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()

        // unregister update tareas receiver
        unregisterBroadcastReceiversUpdateTareas()
    }

    // update tareas listener
    override fun updateTareasNotification() {
        super.updateTareasNotification()

        // Any broadcast-driven update re-fetches the whole list, replacing what is shown on
        // success.
        getEventos()
    }

    /**
     * Must run before getEventos in onCreate; with networkManager still null, the ?. call would
     * silently fetch nothing.
     */
    fun loadVars() {
        networkManager = NetworkManager(this)
        networkManager?.listener = this
    }

    fun getEventos(){
        val idusuario = ""
        networkManager?.get_evento(idusuario,"2")
    }

    fun loadViews() {
        // title
        findViewById<TextView>(R.id.titleNavHeaderTV)?.setText("Mis Tareas")

        // events adapter
        adapter = MisTareasAdapter(this, dataSource)
        adapter?.listener = object: TareasListener{
            override fun eventClicked(evento: Evento) {
                // The match ignores case and uses a substring, so "Finalizada" and "FINALIZADO"
                // are both blocked with an alert.
                val str_estatus: String = evento.str_estatus.toLowerCase()
                if(str_estatus.contains("finaliz"))
                {
                    // error
                    showAlert("La tarea ya fué finalizada")
                }
                else {
                    // Usuario.tarea is global state that later screens, such as TareaMapActivity,
                    // read for the pin.
                    Usuario.tarea = evento
                    startActivity(Intent(this@TareasActivity, TareaDetailActivity::class.java))
                }
            }
        }
        var recyclerView: RecyclerView? = findViewById(R.id.eventsRecyclerView) as? RecyclerView
        recyclerView?.setAdapter(adapter)
        recyclerView = findViewById(R.id.eventsRecyclerView) as? RecyclerView
        recyclerView?.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
    }

    fun loadListeners() {
        findViewById<ImageView>(R.id.backImageView)?.setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.acceptButton)?.setOnClickListener {
            finish()
        }

        // refresh layout
        val swiperefresh = findViewById(R.id.misEventosSwipeRefresh) as? SwipeRefreshLayout
        // The spinner started by the swipe is stopped in both result callbacks.
        swiperefresh?.setOnRefreshListener {
            // reload table with api data
            getEventos()
        }
    }

    // networkManager delegate
    override fun networkManagerDidFinish(withResult: JSONObject, fromSession: NetworkManager) {

        val swiperefresh = findViewById(R.id.misEventosSwipeRefresh) as? SwipeRefreshLayout
        // Both the success and error paths stop the spinner, so a refresh never stays stuck
        // spinning.
        swiperefresh?.isRefreshing = false

        LogUtility.logMessage("MisEventos: $withResult")

        withResult.optString("code")
        val strCode: String = withResult.get_String("code", "")
        val strMessage: String = withResult.get_String("message", "")

        if (strCode == "0001") {

            // Clearing only on success means a failed fetch keeps the previous rows on screen.
            dataSource.clear()
            val dataArray = withResult.get_JSONArray("data")
            for (i in 0 until dataArray.length()) {
                // Null entries are skipped, so a data array of [obj, null, obj] gives two rows.
                if (!dataArray.isNull(i)) {
                    val evento = Evento(dataArray.optJSONObject(i))
                    dataSource.add(evento)
                }
            }

            // update table
            adapter?.notifyDataSetChanged()

            // check number of rows on the actual data source
            if(dataSource.size == 0) {
                // An empty success result shows a fixed hint asking the user to pull to refresh.
                findViewById<TextView>(R.id.myEventsTextView)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.myEventsTextView)?.text = "No hay eventos registrados el día de hoy. Jala la tabla para refrescar"
            } else {
                findViewById<TextView>(R.id.myEventsTextView)?.visibility = View.GONE
            }

            // show snack bar msg
            showSnackBarMessage(strMessage)
        } else {

            // show error alert
            showSnackBarMessage(strMessage)

            // hide table if its necessary and show message instead
            if(dataSource.size == 0) {
                // With no rows the server message takes the place of the list, and with rows only
                // the snackbar carries it.
                findViewById<TextView>(R.id.myEventsTextView)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.myEventsTextView)?.text = strMessage
            } else {
                findViewById<TextView>(R.id.myEventsTextView)?.visibility = View.GONE
            }
        }

        // hide progress
        findViewById<ProgressBar>(R.id.myEventsProgressBar)?.visibility = View.GONE
    }

    override fun networkManagerDidFinish(withError: VallenError, fromSession: NetworkManager) {

        val swiperefresh = findViewById(R.id.misEventosSwipeRefresh) as? SwipeRefreshLayout
        swiperefresh?.isRefreshing = false

        LogUtility.logMessage("MisEventos error: ${withError.errorMessage}")

        // error message
        findViewById<ProgressBar>(R.id.myEventsProgressBar)?.visibility = View.GONE
        if(dataSource.size == 0) {
            // With no rows the error text goes into the empty-state view. Otherwise the rows stay,
            // the view is hidden and the error appears as a snackbar.
            findViewById<TextView>(R.id.myEventsTextView)?.setText(withError.errorMessage)
        } else {
            findViewById<TextView>(R.id.myEventsTextView)?.visibility = View.GONE
            // show snack bar msg
            showSnackBarMessage(withError.errorMessage)
        }
    }
}
