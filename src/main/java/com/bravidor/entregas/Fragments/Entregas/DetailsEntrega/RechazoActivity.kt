/*
 * Lists the causes of non-delivery that the network manager fetches, and applies the chosen one to
 * the current partida, the current document's partidas, or both. onCreate first builds the adapter
 * and network manager, then binds views, then requests the causes. The response callback refills
 * dataSource, the list the adapter shares, and refreshes it. Choosing a cause or pressing back
 * sends the same local broadcast that tells the documents/partidas list to update, and then closes
 * the activity.
 */
package com.bravidor.entregas.Fragments.Entregas.DetailsEntrega

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bravidor.entregas.BaseActivity
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Networking.NetworkManagerListener
import com.bravidor.entregas.Networking.VallenError
import com.bravidor.entregas.R
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.currentDocumento
import com.bravidor.entregas.Utility.currentPartida

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class RechazoActivity : BaseActivity(), NetworkManagerListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_rechazo)

        // loadVars has to come first: loadViews attaches the adapter it creates, and
        // getCausasNoEntrega calls the networkManager it sets. Swapped, the list gets a null
        // adapter and the request is skipped through the safe call.
        loadVars()
        loadViews()
        getCausasNoEntrega()
        registerForKillActivityReceiverNotification()
    }

    override fun onResume() {
        super.onResume()
        registerBroadcastReceiversNotification()
    }

    override fun onStop() {
        super.onStop()
        unregisterBroadcastReceiversNotification()
    }

    //region - Methods
    //region + Startup
    fun loadViews() {
        this.findViewById<TextView>(R.id.titleNavHeaderTV).text = "Causas de no entrega"
        this.findViewById<ImageView>(R.id.backImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Back sends the same update broadcast as picking a cause, so the calling list
                // refreshes even when no cause was chosen.
                val intent = Intent(Constants.kUpdateDocumentosPartidasRecyclerView)
                LocalBroadcastManager.getInstance(this@RechazoActivity).sendBroadcast(intent)
                finish()
            }

        })
        this.findViewById<RecyclerView>(R.id.causasRecyclerView).adapter = adapter
        this.findViewById<RecyclerView>(R.id.causasRecyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    }

    //endregion
    //region + Recycler View
    var adapter: CausasAdapter? = null

    fun loadVars() {
        // The adapter gets the same dataSource list instance, so filling that list in
        // networkManagerDidFinish and calling notifyDataSetChanged is enough to show new causes.
        this.adapter = CausasAdapter(this, dataSource)
        this.networkManager = NetworkManager(this, this)
        this.adapter?.setCausasListener(object : CausasAdapter.CausasListener {
            override fun causaPressed(causa: Causa) {
                // The partida and the document are checked on their own, so when both are set each
                // one receives the cause and check_cliente(false).
                if (currentPartida != null) {
                    currentPartida?.setCausaNoEntrega(causa)
                    currentPartida?.check_cliente(false)
                }
                if (currentDocumento != null) {
                    // The rejection cause applies to every line of the document
                    for (partida in currentDocumento!!.partidas) {
                        partida.setCausaNoEntrega(causa)
                    }
                    currentDocumento?.check_cliente(false)
                }

                val intent = Intent(Constants.kUpdateDocumentosPartidasRecyclerView)
                LocalBroadcastManager.getInstance(this@RechazoActivity).sendBroadcast(intent)
                finish()
            }

        })
    }

    var dataSource: ArrayList<Causa> = ArrayList()

    //endregion
    //region + Network

    var networkManager: NetworkManager? = null

    fun getCausasNoEntrega() {
        this.networkManager?.getCausasNoEntrega()
    }

    override fun networkManagerDidFinish(withError: VallenError, fromSession: NetworkManager) {
        // A failure is only shown and logged; any causes already listed stay on screen.
        this.showSnackBarMessage(withError.errorMessage)
        LogUtility.logMessage("RechazoActivity: " + withError.errorMessage)
    }

    @Throws(JSONException::class)
    override fun networkManagerDidFinish(withResult: JSONObject, fromSession: NetworkManager) {
        LogUtility.logMessage("RechazoActivity: " + withResult.toString())
        // Only a response whose "code" is "0001" fills the list; any other code, or a missing one,
        // is dropped without a message.
        if(withResult.optString("code", "") == "0001") {
            val jsonData = withResult.optJSONArray("data")
            // An empty "data" array does not clear the list, so earlier causes stay on screen.
            if (jsonData.length() > 0) {
                this.dataSource.clear()
                // With three causes in the array, the range is 0..2, and they are added in their
                // JSON order.
                for (index in 0..(jsonData.length() - 1)) {
                    val jsonCausa = jsonData.getJSONObject(index)
                    val causa = Causa(jsonCausa)
                    this.dataSource.add(causa)
                }

                this.adapter?.notifyDataSetChanged()
            }
        }
    }
    //endregion
    //endregion
}
