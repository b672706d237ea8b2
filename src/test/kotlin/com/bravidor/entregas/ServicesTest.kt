/*
 * Exercises the app's background side: push messages by type, the push-token update, location
 * reports, the boot broadcast and the network service. push builds a complete message and lets a
 * test drop keys from it. Each type's effect is then checked on the replacement server, the
 * notification manager, the started and stopped services or the open screen. Where nothing
 * observable happens, the test sleeps a fixed time and then checks that nothing did.
 */
package com.bravidor.entregas

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Services.MyNetworkReceiver
import com.bravidor.entregas.Services.MyNetworkService
import com.bravidor.entregas.Services.MyRebootService
import com.bravidor.entregas.Utility.Constants
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ServicesTest : AppTest() {
    /**
     * Each call creates a new service and calls onMessageReceived on it directly. Keys named in
     * without are removed, so a test can send an incomplete message. IdNotification 7 is the id
     * used later to look up the posted notification.
     */
    private fun push(type: String, vararg without: String) {
        val data = mutableMapOf("IdNotification" to "7", "Title" to "Aviso", "Message" to "Pasa al almacén", "NotificationType" to type)
        without.forEach { data.remove(it) }
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))
    }

    /**
     * Read anew on each use, so nextStartedService and nextStoppedService take items from the
     * application's shared queues across calls.
     */
    private val application get() = shadowOf(app as android.app.Application)

    @Test
    fun pushType1PostsANotificationAndShowsTheAlertInTheOpenScreen() {
        val main = openHome()
        push("1")
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7)
        // The channel id matches the NotificationType sent, and the notification's content intent
        // opens MainActivity.
        assertEquals("1", notification.channelId)
        assertEquals("Aviso", shadowOf(notification).contentTitle)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        waitFor("the alert") { dialogTexts().containsAll(listOf("Aviso", "Pasa al almacén")) }
        // A type 1 push shows an alert without closing the open screen, unlike type 2.
        assertTrue(!main.isFinishing)
    }

    @Test
    fun pushType2ClosesTheSession() {
        val main = openHome()
        push("2")
        waitFor("the closed screens") { main.isFinishing }
        // Type 2 wipes the stored partidas and empties the token, as a logout does.
        assertTrue(Constants.dbManager!!.getAllPartidas().isEmpty())
        assertEquals("", app.getSharedPreferences("Preferences", 0).getString("token", null))
    }

    @Test
    fun pushTypes3And4StartAndStopTracking() {
        push("3")
        assertEquals(MyLocationService::class.java.name, application.nextStartedService.component?.className)
        push("4")
        assertEquals(MyLocationService::class.java.name, application.nextStoppedService.component?.className)
    }

    @Test
    fun pushType5ReloadsTheDeliveriesThroughTheOpenScreenOrIntoTheDatabase() {
        val main = openHome()
        // The count is taken after openHome, so only the reload caused by the push is counted.
        val before = server.received("/get_entregas_full").size
        push("5")
        waitFor("the reload") { server.received("/get_entregas_full").size > before }
        main.finish()

        // Second half: with no screen open, the same push stores the deliveries, and 4 is the
        // number of partidas the replacement server returns.
        resetApp()
        signIn()
        push("5")
        waitFor("the stored deliveries") { Constants.dbManager!!.getAllPartidas().size == 4 }
    }

    @Test
    fun aMessageMissingAKeyIsDropped() {
        signIn()
        push("5", "Title")
        // Each message lacks one key, and neither the type 5 reload nor the type 3 start of
        // tracking may follow.
        push("3", "IdNotification")
        // A dropped message gives nothing to wait for, so the test sleeps before checking.
        Thread.sleep(300)
        assertNull(application.nextStartedService)
        assertTrue(server.received("/get_entregas_full").isEmpty())
    }

    @Test
    fun aNewPushTokenIsSavedAndSent() {
        signIn()
        // The instance token is set to the same value that is passed to onNewToken, so both
        // sources agree.
        FirebaseInstanceId.getInstance().token = "push-token-42"
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("push-token-42")
        assertEquals("push-token-42", app.getSharedPreferences("Preferences", 0).getString("push_token", null))
        waitFor("the device update") { server.received("/set_devices").any { it["push_token"] == "push-token-42" } }
    }

    @Test
    fun trackingReportsThePositionAndTakesTheNextDelayFromTheReply() {
        signIn()
        // The fine-location permission and a sticky battery broadcast, level 80 of scale 100, are
        // in place before the service is created.
        application.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        Usuario.locationInterval = 100
        val service = Robolectric.buildService(MyLocationService::class.java).create().get()
        // The service runs in the foreground, with an icon on its notification.
        assertNotNull(shadowOf(service).lastForegroundNotification.smallIcon)
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = 25.6701
        location.longitude = -100.3099
        location.time = System.currentTimeMillis()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        waitFor("the position") { server.positions.isNotEmpty() }
        assertEquals("25.6701", server.positions[0]["lat"])
        assertEquals(25.6701, Usuario.currentLat, 0.0)
        // A second later still only one report has gone out, so the small locationInterval alone
        // does not schedule the next report.
        Thread.sleep(1000)
        assertEquals(1, server.positions.size)
        service.onDestroy()

        // A reply without code and data still sets the next report.
        val reports = AtomicInteger()
        // Port 0 lets the system pick a free loopback port. The handler counts requests and
        // answers with the two bytes of an empty JSON object.
        val gps = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        gps.createContext("/") { exchange -> reports.incrementAndGet(); exchange.sendResponseHeaders(200, 2); exchange.responseBody.use { it.write("{}".toByteArray()) } }
        gps.start()
        Constants.kURLTracking = "http://127.0.0.1:" + gps.address.port + "/"
        val again = Robolectric.buildService(MyLocationService::class.java).create().get()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // Two reports reaching this server show that a reply with no code and no data still leads
        // to the next report.
        waitFor("a second report") { reports.get() >= 2 }
        again.onDestroy()
        gps.stop(0)
        // Puts the interval back for later tests.
        Usuario.locationInterval = 10000
    }

    @Test
    fun afterBootTheSessionsServicesStartAndAConnectivityChangeSyncs() {
        signIn()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The boot broadcast starts the services; the wait ends once the network service is next
        // in the started-service queue.
        waitFor("the network service") { application.peekNextStartedService()?.component?.className == MyNetworkService::class.java.name }
        val reboot = Robolectric.buildService(MyRebootService::class.java).create().get()
        assertNotNull(shadowOf(reboot).lastForegroundNotification.smallIcon)
        // Takes items from the started-service queue until it finds the network service;
        // generateSequence stops at the first null.
        assertTrue(generateSequence { application.nextStartedService }.any { it.component?.className == MyNetworkService::class.java.name })

        savePendingEvent()
        // Two start commands on one service must still leave only one receiver registered.
        val network = Robolectric.buildService(MyNetworkService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        assertNotNull(shadowOf(network.get()).lastForegroundNotification.smallIcon)
        assertEquals(1, application.registeredReceivers.count { it.broadcastReceiver is MyNetworkReceiver })
        // A connectivity change makes the receiver sync the event saved above.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("the event upload") { server.received("/set_evento").isNotEmpty() && !Constants.isSynchronizing }
        network.destroy()
        // Destroying the service unregisters its receiver.
        assertEquals(0, application.registeredReceivers.count { it.broadcastReceiver is MyNetworkReceiver })
    }
}
