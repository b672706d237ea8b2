/*
 * Home screen: starts loading the catalogs, sets up the three-page ViewPager with its tabs, wires
 * the header's date and filter texts to picker dialogs, and starts the location service. A pick is
 * written to Usuario and announced by a local broadcast, kLoadEntregasFromServer or kApplyFiltro,
 * for other parts to act on, while updateTitle reads Usuario back against the catalogs. The
 * kill-activity and logout receivers stay registered for the screen's whole life. The notification
 * receiver is registered in onResume and removed in onStop.
 */
package com.bravidor.entregas

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.bravidor.entregas.Fragments.Entregas.Entrega.FechaListDialogFragment
import com.bravidor.entregas.Fragments.Entregas.Entrega.FiltroListDialogFragmentFragment
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.ModelDB.Managers.CatalogsManager
import com.bravidor.entregas.ModelDB.Managers.FechaEntrega
import com.bravidor.entregas.ModelDB.Managers.Filtro
import com.bravidor.entregas.Utility.Constants

/**
 * Home: the pager with the Entregas, Mapa and Resumen pages. Its header picks the delivery date and
 * the filter that EntregasFragment applies.
 */
class MainActivity : BaseActivity() {

    var homeViewAdapter: HomeViewAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Catalogos
        CatalogsManager.loadFiltros()
        CatalogsManager.getTipoEvento(this)
        // updateTitle runs right after these calls; if fechas_entrega_array has no matching entry
        // then, the header shows Usuario.fechaEntrega as it is.
        CatalogsManager.getFechasEntregaFromWS(this)

        homeViewAdapter = HomeViewAdapter(supportFragmentManager)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // With three pages, a limit of 2 keeps every page alive from either end, so switching tabs
        // does not recreate the fragments.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = homeViewAdapter
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)

        findViewById<TextView>(R.id.titleNavHeaderTV).setOnClickListener { showFechas() }
        findViewById<TextView>(R.id.filtroTV).setOnClickListener { showFiltros() }
        updateTitle()

        // Removed again by BaseActivity.onDestroy through unregisterForKillApp.
        registerForKillActivityReceiverNotification()
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiverLogOut, IntentFilter(Constants.kLogOutForInvalidSession))
        startLocationService()
    }

    override fun onResume() {
        super.onResume()
        registerBroadcastReceiversNotification()
    }

    override fun onStop() {
        super.onStop()
        // Unregistering also removes any sync bar, since a later end-of-sync broadcast would no
        // longer reach this screen.
        unregisterBroadcastReceiversNotification()
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverLogOut)
    }

    fun updateTitle() {
        val fecha = CatalogsManager.fechas_entrega_array.firstOrNull { it.fecha_entrega == Usuario.fechaEntrega }
        // An empty fechaEntrega with no catalog match reads "Pendientes"; any other unmatched
        // value is shown as it is.
        findViewById<TextView>(R.id.titleNavHeaderTV)?.text = fecha?.titulo ?: if (Usuario.fechaEntrega == "") "Pendientes" else Usuario.fechaEntrega
        val filtro = CatalogsManager.entregas_filter_array.firstOrNull { it.type == Usuario.filtro }
        // With no catalog entry for the filter, its enum constant's name is shown.
        findViewById<TextView>(R.id.filtroTV)?.text = filtro?.titulo ?: Usuario.filtro.name
    }

    fun showFechas() {
        val fechasDialog = FechaListDialogFragment()
        fechasDialog.setOnFechaListener(object : FechaListDialogFragment.FechaListener {
            override fun onFechaClicked(fechaEntrega: FechaEntrega) {
                fechasDialog.dismiss()
                Usuario.fechaEntrega = fechaEntrega.fecha_entrega
                // The dialog is already dismissed and Usuario updated, so receivers of this
                // broadcast read the new date.
                LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(Intent(Constants.kLoadEntregasFromServer))
            }
        })
        fechasDialog.show(supportFragmentManager, "fechasFragment")
    }

    fun showFiltros() {
        val filtrosDialog = FiltroListDialogFragmentFragment()
        filtrosDialog.setOnFiltroListener(object : FiltroListDialogFragmentFragment.FiltroListener {
            override fun onFiltroClicked(filtro: Filtro) {
                filtrosDialog.dismiss()
                Usuario.filtro = filtro.type
                // Only the filter changes here; nothing is fetched from this screen.
                LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(Intent(Constants.kApplyFiltro))
            }
        })
        filtrosDialog.show(supportFragmentManager, "filtrosFragment")
    }

    fun startLocationService() {
        // From Android O on, a service started this way has to call startForeground soon after it
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(Intent(this, MyLocationService::class.java))
        } else {
            startService(Intent(this, MyLocationService::class.java))
        }
    }

    /**
     * The sync found the session no longer valid (code 2004): the same local logout as
     * EntregasFragment's.
     */
    private val broadcastReceiverLogOut: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Clears the user and the database, if one was created, stops the location service and
            // closes this screen; no kill broadcast is sent to other screens.
            Usuario.clear()
            Constants.dbManager?.clearDB()
            stopLocationService()
            finish()
        }
    }
}
