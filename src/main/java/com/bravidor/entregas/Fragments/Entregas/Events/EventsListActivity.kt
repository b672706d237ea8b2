/*
 * Fetches a list of events over the network and shows them in a pull-to-refresh RecyclerView.
 * onCreate creates a NetworkManager with this activity as its listener, builds a MisEventosAdapter
 * over the activity's own dataSource list, wires the back, accept and refresh controls, then sends
 * the first request. The two networkManagerDidFinish overloads handle the reply. Each one stops
 * the refresh spinner and hides the progress bar. The success overload refills dataSource in place
 * and tells the adapter. Both decide whether the empty-state text or a snack bar message is shown.
 */
package com.bravidor.entregas.Fragments.Entregas.Events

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
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Networking.NetworkManagerListener
import com.bravidor.entregas.Networking.VallenError
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.LogUtility

import org.json.JSONArray
import org.json.JSONObject

class EventsListActivity : BaseActivity(), NetworkManagerListener {
    var adapter : MisEventosAdapter? = null
    /**
     * The adapter keeps this same ArrayList instance, so clearing and adding here and then calling
     * notifyDataSetChanged is how the list on screen is updated.
     */
    var dataSource = arrayListOf<Evento>()

    var networkManager: NetworkManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events_list)

        // The order matters: loadVars must run before getEventos, or networkManager is still null
        // and the ?. call sends no request; loadViews must run before any reply so the adapter
        // exists.
        this.loadVars()
        this.loadViews()
        this.loadListeners()

        this.getEventos()
    }

    fun loadVars(){
        this.networkManager = NetworkManager(this)
        this.networkManager?.listener = this
    }

    fun getEventos(){
        // The reply comes back through the networkManagerDidFinish overloads below, because
        // loadVars registered this activity as the listener.
        this.networkManager?.get_evento("", "1")
    }

    fun loadViews(){
        val titleNavTV = findViewById<TextView>(R.id.titleNavHeaderTV)
        if( titleNavTV != null) {
            titleNavTV.text = "Mis eventos"
        }

        // The adapter is given dataSource itself, not a copy, which links it to the parsing in
        // networkManagerDidFinish.
        this.adapter = MisEventosAdapter(this, this.dataSource)
        val recyclerView =  findViewById<RecyclerView>(R.id.eventsRecyclerView)
        if(recyclerView != null){
            recyclerView.adapter = this.adapter
        }

        val recyclerV2 = findViewById<RecyclerView>(R.id.eventsRecyclerView)
        if (recyclerV2 != null) {
            // Without a layout manager the RecyclerView lays out no rows; this one gives a
            // vertical, non-reversed list.
            recyclerV2.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }
    }

    fun loadListeners(){
        val backIV = findViewById<ImageView>(R.id.backImageView)
        if (backIV != null) {
            backIV.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    finish()
                }
            })
        }

        val acceptBT = findViewById<Button>(R.id.acceptButton)
        if (acceptBT != null) {
            acceptBT.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    finish()
                }
            })
        }

        val misEventosSwipeRefresh = findViewById<SwipeRefreshLayout>(R.id.misEventosSwipeRefresh)
        if (misEventosSwipeRefresh != null) {
            // Pulling down sends the same request again; both result callbacks set isRefreshing
            // back to false.
            misEventosSwipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
                override fun onRefresh() {
                    getEventos()
                }
            })
        }
    }

    override fun networkManagerDidFinish(withResult: JSONObject, fromSession: NetworkManager) {
        val misEventosSwipeRefresh = findViewById<SwipeRefreshLayout>(R.id.misEventosSwipeRefresh)
        if (misEventosSwipeRefresh != null) {
            misEventosSwipeRefresh.isRefreshing = false
        }

        LogUtility.logMessage("MisEventos: " + withResult)

        // For a key holding JSON null, optString returns the text "null", so the check below
        // forces code to empty for both a missing and a null key.
        var code = withResult.optString("code")
        if (!withResult.has("code") || withResult.isNull("code")){
            code = ""
        }


        var message = ""
        if (withResult.has("message") && !withResult.isNull("message")){
            message = withResult.optString("message")
        }

        // Only "0001" counts as success. The list is cleared first, so a refresh replaces the old
        // events rather than appending to them. With any other code the previous events stay on
        // screen.
        if (code == "0001") {
            this.dataSource.clear()

            var jsonArray = JSONArray()
            if (withResult.has("data") && !withResult.isNull("data")){
                jsonArray = withResult.optJSONArray("data")
            }

            if (jsonArray.length() > 0) {
                val range = 0 until jsonArray.length()
                for (i in range) {
                    // Null entries are skipped, so a data array of [event, null, event] gives two
                    // rows.
                    if (!jsonArray.isNull(i)){
                        val eventoDict = jsonArray.optJSONObject(i)
                        val nuevoEvento = Evento(eventoDict)
                        this.dataSource.add(nuevoEvento)
                    }
                }
            }

            if (this.adapter != null) {
                this.adapter?.notifyDataSetChanged()
            }

            // With zero events, the empty-state text is shown with a prompt to pull to refresh;
            // otherwise it is hidden.
            if (this.dataSource.size == 0) {
                val myEventsTV = findViewById<TextView>(R.id.myEventsTextView)
                if (myEventsTV != null) {
                    myEventsTV.visibility = View.VISIBLE
                }
                val myEventsTV1 =  findViewById<TextView>(R.id.myEventsTextView)
                if (myEventsTV1 != null) {
                    myEventsTV1.text = "No hay eventos registrados el día de hoy. Jala la tabla para refrescar"
                }
            } else {
                val myEventsTV = findViewById<TextView>(R.id.myEventsTextView)
                if (myEventsTV != null) {
                    myEventsTV.visibility = View.GONE
                }
            }
            // On success the server message is still shown as a snack bar; message keeps its
            // initial value if the reply had none.
            showSnackBarMessage(message)
        } else {
            this.showSnackBarMessage(message)
            // On a non-success code the empty-state text shows the server message only when no
            // earlier events are listed; otherwise the old rows stay and the text is hidden.
            if (this.dataSource.size == 0) {
                val myEventsTV = findViewById<TextView>(R.id.myEventsTextView)
                if (myEventsTV != null) {
                    myEventsTV.visibility = View.VISIBLE
                }
                val myEventsTV1 = findViewById<TextView>(R.id.myEventsTextView)
                if (myEventsTV1 != null) {
                    myEventsTV1.text = message
                }
            } else{
                val myEventsTV = findViewById<TextView>(R.id.myEventsTextView)
                if (myEventsTV != null) {
                    myEventsTV.visibility = View.GONE
                }
            }
        }
        // The progress bar is hidden after every reply, whatever its code.
        val myEventsProgressBar = findViewById<ProgressBar>(R.id.myEventsProgressBar)
        if (myEventsProgressBar != null) {
            myEventsProgressBar.visibility = View.GONE
        }
    }

    /**
     * On a network error dataSource is left unchanged. With no events, the error goes into the
     * empty-state text; this method does not change that view's visibility. With events listed,
     * the text is hidden and the error appears as a snack bar instead.
     */
    override fun networkManagerDidFinish(withError: VallenError, fromSession: NetworkManager) {
        val misEventosSwipeRefresh = findViewById<SwipeRefreshLayout>(R.id.misEventosSwipeRefresh)
        if (misEventosSwipeRefresh != null) {
            misEventosSwipeRefresh.isRefreshing = false
        }

        LogUtility.logMessage("MisEventos error: " + withError.errorMessage)

        val myEventsProgressBar = findViewById<ProgressBar>(R.id.myEventsProgressBar)
        if (myEventsProgressBar != null) {
            myEventsProgressBar.visibility = View.GONE
        }

        if (this.dataSource.size == 0) {
            val myEventsTV = findViewById<TextView>(R.id.myEventsTextView)
            if (myEventsTV != null) {
                myEventsTV.text = withError.errorMessage
            }
        } else {
            val myEventsTV = findViewById<TextView>(R.id.myEventsTextView)
            if (myEventsTV != null) {
                myEventsTV.visibility = View.GONE
            }

            this.showSnackBarMessage(withError.errorMessage)
        }
    }
}
