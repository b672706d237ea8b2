/*
 * Exercises the home screen's deliveries list: the contents of each row, pull to refresh, a
 * recreated activity, session end, the location banner and opening a detail. Tests count the fake
 * server's "/get_entregas_full" requests to know how many fetches happened. After a recreate they
 * replay the reload broadcasts through LocalBroadcastManager. The location test switches the
 * shadow GPS provider between two builds of the home screen.
 */
package com.bravidor.entregas

import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bravidor.entregas.Fragments.Entregas.DetailsEntrega.DetailsEntregaActivity
import com.bravidor.entregas.Utility.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EntregasFragmentTest : AppTest() {
    @Test
    fun theDeliveriesShowAsRowsAndPullToRefreshFetchesThemAgain() {
        val main = openHome()
        val martillo = row(main, "Ferretería El Martillo")
        // The row shows the address plus the values 2, 3 and 9001; the status icon is checked by
        // the resource it was created from, not by pixels.
        assertTrue(textsIn(martillo).containsAll(listOf("Av. Juárez 120, Monterrey", "2", "3", "9001")))
        val status = martillo.findViewById<ImageView>(R.id.estatusEntregaImageView)
        assertEquals(R.drawable.icon_progress, shadowOf(status.drawable).createdFromResId)

        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        pullToRefresh(refresh)
        // Both the second fetch on the server and the stopped spinner are awaited before the rows
        // are counted again.
        waitFor("a second request") { server.received("/get_entregas_full").size == 2 && !refresh.isRefreshing }
        assertEquals(2, rows(main).size)

        // A row tapped while the list changes has no position: the list is fetched again.
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // createViewHolder gives a holder that was never bound to a position, which is how a click
        // with no position is reached.
        list.adapter!!.createViewHolder(list, 0).itemView.performClick()
        waitFor("a third request") { server.received("/get_entregas_full").size >= 3 }
    }

    @Test
    fun aRebuiltHomeLeavesNoReceiverOrReplyToTheOldPages() {
        signIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val old = controller.get()
        // The old activity needs its rows and its map before the refresh, so the map can later be
        // checked for leftover markers.
        waitFor("the deliveries and the map") { rows(old).size == 2 && old.homeViewAdapter?.mapaFragment?.myGoogleMap != null }
        val oldMap = old.homeViewAdapter!!.mapaFragment!!.myGoogleMap!!
        pullToRefresh(old.findViewById(R.id.swipeRefreshLayout))
        val main = controller.recreate().get()
        waitFor("the rebuilt list") { rows(main).size == 2 && server.received("/get_entregas_full").size >= 3 }
        // The old map is cleared, then both reload broadcasts are sent; any marker on it
        // afterwards would come from a receiver still tied to the old pages.
        oldMap.clear()
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(Constants.kLoadEntregasLocal))
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(Constants.kLoadPinsInMapView))
        waitFor("the reloaded list") { rows(main).size == 2 }
        assertTrue(oldMap.markers.isEmpty())
    }

    @Test
    fun theServersInvalidTokenEndsTheSession() {
        signIn()
        // Ending the session on the server makes the stored token invalid, so the next home build
        // must log out and leave the token empty.
        post("/end_session", "token" to app.getSharedPreferences("Preferences", 0).getString("token", "")!!, "s_usuario" to "jperez")
        val main = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the logout") { main.isFinishing }
        assertEquals("", app.getSharedPreferences("Preferences", 0).getString("token", null))
    }

    @Test
    fun theLocationBannerOpensTheMatchingSettings() {
        val locationManager = app.getSystemService(LocationManager::class.java)
        // With GPS off the banner opens the location source settings; once GPS is on, the banner
        // reports the location permission and opens the app's details settings.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val main = openHome()
        val banner = main.findViewById<TextView>(R.id.locationStatusTV)
        assertTrue(banner.text.startsWith("El GPS se encuentra desactivado"))
        banner.performClick()
        nextStarted(action = Settings.ACTION_LOCATION_SOURCE_SETTINGS)

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        val again = openHome()
        val permissions = again.findViewById<TextView>(R.id.locationStatusTV)
        assertTrue(permissions.text.startsWith("Los permisos de ubicación están desactivados"))
        permissions.performClick()
        nextStarted(action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    }

    @Test
    fun aRowOpensTheDetailWithItsDocumentsItemsAndState() {
        val detail = openDetail(openHome(), "Ferretería El Martillo")
        val texts = shownTexts(detail)
        // The texts are passed as the failure message, so a failed check prints everything the
        // detail shows.
        assertTrue(texts.toString(), texts.containsAll(listOf("ENTREGA #1001", "FAC-5001", "FAC-5002", "GU-200", "Casco de seguridad", "Cantidad: 10", "Partidas a aceptar 3 / 3")))
    }
}
