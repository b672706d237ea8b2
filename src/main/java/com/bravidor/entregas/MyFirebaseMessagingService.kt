/*
 * Handles Firebase push messages by reading the NotificationType data field. Type 1 posts a system
 * notification and also broadcasts the alert locally. Type 2 clears the local session and stops
 * location tracking. Types 3 and 4 start and stop MyLocationService, and type 5 refreshes
 * deliveries. To refresh deliveries while the app is not running, the service registers itself as
 * the NetworkManager listener, and the result comes back through networkManagerDidFinish into
 * processData, which stores clients on an AsyncTask. Open screens are reached only through
 * LocalBroadcastManager intents, so only receivers in the same process see them.
 */
package com.bravidor.entregas

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.bravidor.entregas.Database.DBManager
import com.bravidor.entregas.ModelDB.Items.Cliente
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Networking.NetworkManager
import com.bravidor.entregas.Networking.NetworkManagerListener
import com.bravidor.entregas.Networking.VallenError
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.Helper
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum

import org.json.JSONArray
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService(), NetworkManagerListener {
    /**
     * Set only by sendUpdateEntregasBroadcastMessages and replaced on each of its network
     * requests, so the listener callbacks arrive for the latest request.
     */
    var networkManager: NetworkManager? = null

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        LogUtility.logMessage("Remote Message Received")
        if (remoteMessage != null) {
            val data = remoteMessage.data
            if (data.isNotEmpty()) {
                LogUtility.logMessage("RemoteData : " + data.toString())
                val notificationId = data["IdNotification"]
                val title = data["Title"]
                val message = data["Message"]
                val notificationType = data["NotificationType"]

                // All four keys must be present, or the message is dropped without a log. A
                // non-numeric NotificationType or IdNotification makes toInt throw
                // NumberFormatException.
                if (notificationId != null && title != null && message != null && notificationType != null) {
                    // Values with no branch, for example "7", fall through and do nothing.
                    when (notificationType.toInt()) {
                        1 -> {
                            sendNotificationType1(notificationId.toInt(), title, message)
                            // Runs after the system notification is posted, so an open screen can
                            // show the same title and message.
                            sendUpdateMessagesBroadcastMessages(title, message)
                        }
                        2 -> {
                            closeSession()
                            LogUtility.logMessage("Close session")
                        }
                        3 -> {
                            LogUtility.logMessage("Start service received")
                            startLocationService()
                        }
                        4 -> {
                            LogUtility.logMessage("Stopping service received")
                            stopService(Intent(this, MyLocationService::class.java))
                        }
                        5 -> {
                            LogUtility.logMessage("Update entregas notification")
                            sendUpdateEntregasBroadcastMessages()
                        }
                    }
                }
            }
        }
    }

    fun closeSession() {
        // Called before any local data is cleared, in both the running and the not-running case.
        NetworkManager(this).updateDevice()
        if (Helper().isRunning(this)){
            //Clean db
            Constants.dbManager?.clearDB()
            Usuario.clear()
            // Stop service
            stopLocationService()
        } else {
            //Clean db
            Constants.dbManager = DBManager(this)
            Constants.dbManager?.clearDB()

            // Sets the shared preferences handle before Usuario.clear runs in this branch.
            Constants.sharedPreferences = getSharedPreferences(PrefsEnum.prefsName.value, Context.MODE_PRIVATE)
            Usuario.clear()
            stopLocationService()
        }
        //Close current activity
        val intent = Intent(Constants.kBroadcastKillActivityNotification)
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.sendBroadcast(intent)
    }

    fun stopLocationService(){
        // The running check only decides which message is logged.
        if (isMyServiceRunning(MyLocationService::class.java)){
            LogUtility.logMessage("location serivice is running, Stopping service")
            stopService(Intent(this, MyLocationService::class.java))
        } else {
            LogUtility.logMessage("The location service is not running")
        }
    }

    fun startLocationService(){
        // Before O, the running check avoids a second start call. From O on,
        // startForegroundService is always called, and the started service must call
        // startForeground within a few seconds or the system stops it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            if (isMyServiceRunning(MyLocationService::class.java)){
                LogUtility.logMessage("The location service is running")
            } else {
                LogUtility.logMessage("Starting location service")
                startService(Intent(this, MyLocationService::class.java))
            }
        } else {
            startForegroundService(Intent(this, MyLocationService::class.java))
        }
    }

    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches by fully qualified class name. From O on, getRunningServices returns only this
        // app's own services, which is enough for MyLocationService.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        // This local value shadows the parameter. The token is read again from FirebaseInstanceId,
        // and a null result skips storing and registering.
        val newToken = FirebaseInstanceId.getInstance().token
        if (newToken != null){
            Usuario.setValue(newToken, PrefsEnum.push_token)
            // The same token is stored through both Usuario and Constants before updateDevice is
            // called.
            Constants.savePushToken(newToken)
            LogUtility.logMessage("PushToken: $newToken")
            NetworkManager(this).updateDevice()
        }
    }

    /**
     * Errors are only logged. No retry happens and the database is left unchanged.
     */
    override fun networkManagerDidFinish(withError: VallenError, fromSession: NetworkManager) {
        LogUtility.logMessageLocation("MyFirebaseMessagingServiceError: " + withError.toString())
    }

    override fun networkManagerDidFinish(withResult: JSONObject, fromSession: NetworkManager) {
        // A response is processed only when it has all three keys and code equals "0001". If
        // "data" is not an array, optJSONArray returns null, and passing null to the non-null
        // parameter of processData throws.
        if (withResult.has("code") && withResult.has("message") && withResult.has("data")) {
            val code = withResult.optString("code")
            val data = withResult.optJSONArray("data")
            if (code == "0001") {
                processData(data)
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    fun processData(data: JSONArray) {
        // Each call replaces the stored task. Tasks started with execute run one after another on
        // the default serial executor.
        processDataTask = object : AsyncTask<String, String, String>() {
            override fun doInBackground(vararg params: String?): String {
                val list = ArrayList<Cliente>()
                if (data.length()>0) {
                    // The range is inclusive, so for a length of 3 the indices are 0, 1 and 2.
                    for (i in 0..data.length()-1) {
                        // An element that is not an object becomes an empty JSONObject instead of
                        // being skipped, so the list size always equals data.length().
                        val item = data.get(i) as? JSONObject ?: JSONObject()
                        list.add(Cliente(item))
                    }
                }
                // Runs even when data is empty, so saveClientes receives an empty list in that
                // case.
                Constants.dbManager?.saveClientes(list)
                LogUtility.logMessage("MyFirebaseMessagingService Finish Process Clientes")
                // The result is only passed to onPostExecute, which logs and ignores it.
                return ""
            }
            override fun onPostExecute(result: String) {
                super.onPostExecute(result)
                LogUtility.logMessage("MyFirebaseMessagingService OnPost Execute")
            }
        }
        processDataTask?.execute()
    }

    var processDataTask: AsyncTask<String, String, String>? = null

    fun sendUpdateEntregasBroadcastMessages(){
        val isRunning = Helper().isRunning(this)
        // When the app is running, the screen does the refresh on receiving the broadcast, and
        // this service makes no network call.
        if (isRunning){
            // The foreground and background checks send the same broadcast, so any other appState
            // value sends nothing.
            if ((Usuario.appState == "foreground") && (Usuario.getValue(this, PrefsEnum.token).isNotEmpty())){
                LogUtility.logMessage("MyFirebaseMessagingService isRunning in foreground")
                val intent = Intent(Constants.kBroadcastUpdateEntregasNotification)
                val broadcastManager = LocalBroadcastManager.getInstance(this)
                broadcastManager.sendBroadcast(intent)
            }
            if ((Usuario.appState == "background") && (Usuario.getValue(this, PrefsEnum.token).isNotEmpty())){
                LogUtility.logMessage("MyFirebaseMessagingService isRunning in foreground")
                val intent = Intent(Constants.kBroadcastUpdateEntregasNotification)
                val broadcastManager = LocalBroadcastManager.getInstance(this)
                broadcastManager.sendBroadcast(intent)
            }
        } else {
            // When the app is not running, a fetch needs a stored session token. With an empty
            // token nothing happens.
            if (Usuario.getValue(this, PrefsEnum.token).isNotEmpty()){
                LogUtility.logMessage("MyFirebaseMessagingService isNotRunning")
                networkManager = NetworkManager(this)
                // The listener is set before getEntregas so the response reaches
                // networkManagerDidFinish and then processData.
                networkManager?.listener = this
                if (networkManager != null){
                    networkManager!!.getEntregas("")
                }
            }
        }
    }

    fun sendUpdateMessagesBroadcastMessages(title: String, message:String) {
        val intent = Intent(Constants.kBroadcastShowAlertNotification)
        // The extras are keyed by NotificationEnum values, so receivers must read them with the
        // same keys.
        intent.putExtra(NotificationEnum.Title.value, title)
        intent.putExtra(NotificationEnum.Message.value, message)
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.sendBroadcast(intent)
    }

    private fun sendNotificationType1(notificationId: Int, title: String, message: String){
        LogUtility.logMessage("NotificationType 1")
        val channelId = "1"
        val channelName = "entregas"
        val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        val notificationIntent = Intent()
        // An empty session token sends a tap to LoginActivity, and any other token sends it to
        // MainActivity.
        if (Usuario.getValue(this, PrefsEnum.token).isEmpty()){
            notificationIntent.setClass(this, LoginActivity::class.java)
        } else {
            notificationIntent.setClass(this, MainActivity::class.java)
        }
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 0 with FLAG_CANCEL_CURRENT cancels an earlier PendingIntent for the same
        // activity, so an older notification aimed at that activity loses its tap action.
        val contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT)
        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = NotificationCompat.Builder(this)
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        builder.setSmallIcon(R.drawable.icon_vallen)
        builder.setContentTitle(title)
        builder.setContentText(message)
        builder.setAutoCancel(true)
        builder.setSound(notificationSound)
        builder.setContentIntent(contentIntent)
        builder.setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(title).setSummaryText(message))
        // Both branches set the same icon. Only the accent color differs, and it is applied on
        // Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setSmallIcon(R.drawable.icon_vallen)
            builder.color = this.resources.getColor(R.color.vallen_orange)
        } else {
            builder.setSmallIcon(R.drawable.icon_vallen)
        }
        // From O on, the channel's sound, lights and importance take effect instead of the
        // builder's. Once a channel with id "1" exists, creating it again does not change those
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(channelId, channelName, importance)
            notificationChannel.enableLights(true)
            notificationChannel.enableVibration(true)
            notificationChannel.lightColor = Color.GREEN
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            notificationChannel.setSound(Uri.parse("android.resource://" + this.packageName + "/" + R.raw.headshot_notific),attributes)
            builder.setChannelId(channelId)
            notificationManager?.createNotificationChannel(notificationChannel)
        } else {
            // Before O, this custom sound replaces the default notification sound set earlier on
            // the builder.
            builder.setSound(Uri.parse("android.resource://" + this.packageName + "/" + R.raw.headshot_notific))
        }
        // The id comes from the payload, so a second message with the same IdNotification replaces
        // the notification already shown.
        notificationManager?.notify(notificationId, builder.build())
    }
}
