/*
 * Runs a started, sticky background service that collects device location fixes and reports them
 * to a tracking endpoint in a timer loop that reschedules itself. onCreate registers location
 * listeners, promotes the service to the foreground on Android 8 and later, and schedules the
 * first report after Usuario.locationInterval milliseconds. Each timer tick registers location
 * updates again and sends one GET request. The request combines the latest fix, which the
 * listeners store in myLastLocation, with battery, screen and app state. Every report outcome
 * schedules the next tick, so the loop continues until onDestroy cancels the timer or the stored
 * token is empty.
 */
package com.bravidor.entregas

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.ActivityCompat

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.crashlytics.android.Crashlytics
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Utility.Constants
import com.bravidor.entregas.Utility.Helper
import com.bravidor.entregas.Utility.LogUtility
import com.bravidor.entregas.Utility.PrefsEnum

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class MyLocationService : Service() {
    private val FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION
    private val COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION

    /**
     * Two listeners, one built for each provider name. configLocationManager registers index 1
     * with the GPS provider and index 0 with the network provider, and onDestroy unregisters both
     * by iterating the array.
     */
    private var mLocationListeners: Array<LocationListener> = arrayOf(
        LocationListener(LocationManager.GPS_PROVIDER),
        LocationListener(LocationManager.NETWORK_PROVIDER)
    )

    private var mLocationManager: LocationManager? = null
    /**
     * Most recent fix delivered by either listener. It is cleared when a provider is disabled, and
     * reportLocationToServer reads it as the position to send.
     */
    private var myLastLocation: Location? = null
    /**
     * Created on the first report that reaches the request step, then reused for every later
     * request.
     */
    private var requestQueue: RequestQueue? = null
    /**
     * Single Timer whose background thread runs each report tick. onDestroy sets it to null, after
     * which scheduleReportLocation only logs instead of scheduling.
     */
    private var timer: Timer? = null

    /**
     * Minimum time in milliseconds (10000, ten seconds) and minimum distance in meters between
     * updates requested from each provider.
     */
    companion object {
        private var LOCATION_INTERVAL: Long = 10000
        private var LOCATION_DISTANCE = 10f
    }

    /**
     * Binding is not supported, so clients get no binder and must start the service instead.
     */
    override fun onBind(arg0: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        LogUtility.logMessageLocation("MyLocationService OnCreate")
        configLocationManager()

        // Android 8 and later need a notification on a channel to run the service in the
        // foreground. The channel is created silent, with no sound and zero vibration. Creating a
        // channel again with an existing id does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannelId =
                "location_id"
            val channel = NotificationChannel(
                notificationChannelId,
                "Location",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.setSound(null, null)
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            val notificationBuilder = Notification.Builder(this, notificationChannelId)
                .setSound(null)
                .setVibrate(longArrayOf(0))
                .setSmallIcon(R.drawable.icon_vallen)
            notificationBuilder.setChannelId(notificationChannelId)
            val notification = notificationBuilder.build()
            // Notification id 1 identifies this foreground notification, and stopForeground in
            // onDestroy removes it.
            startForeground(1, notification)
        }

        // The timer must exist before scheduling; otherwise scheduleReportLocation only logs and
        // the report loop never starts.
        timer = Timer()
        scheduleReportLocation(Usuario.locationInterval)
    }

    /**
     * Registers a listener with each provider whose matching permission is granted. Registering
     * the same listener again replaces its earlier request instead of adding another, which lets
     * every tick call this. Callbacks are delivered on the main looper even when this runs on the
     * timer thread. A missing permission or an absent provider is logged and skipped separately
     * for each provider.
     */
    fun configLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        }
        try {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED && mLocationManager != null
            ) {
                mLocationManager!!.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    LOCATION_INTERVAL,
                    LOCATION_DISTANCE,
                    mLocationListeners[1],
                    Looper.getMainLooper()
                )
            }
        } catch (e: SecurityException) {
            LogUtility.logMessageLocation("MyLocationService exception2: $e")
        } catch (e: IllegalArgumentException) {
            LogUtility.logMessageLocation("MyLocationService exception2: $e")
        }
        try {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED && mLocationManager != null
            ) {
                mLocationManager!!.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    LOCATION_INTERVAL,
                    LOCATION_DISTANCE,
                    mLocationListeners[0],
                    Looper.getMainLooper()
                )
            }
        } catch (e: SecurityException) {
            LogUtility.logMessageLocation("MyLocationService exception3: $e")
        } catch (e: IllegalArgumentException) {
            LogUtility.logMessageLocation("MyLocationService exception4: $e")
        }
    }

    /**
     * Schedules one run of updateLocations after time milliseconds on the shared timer. A
     * TimerTask runs once, so the loop depends on each report path calling this again. With no
     * stored token nothing is scheduled and the loop stops until the service is created again.
     */
    private fun scheduleReportLocation(time: Long) {
        LogUtility.logMessageLocation("MyLocationService: Scheduling report location")
        val token = Usuario.getValue(this, PrefsEnum.token)
        if (token.isNullOrEmpty()) {
            LogUtility.logMessageLocation("Cant schedule location, token is empty")
            return
        } else if (timer != null) {
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    updateLocations()
                }
            }, time)
        } else {
            LogUtility.logMessageLocation("MyLocationService Timer Null")
        }
    }

    /**
     * Runs on the timer thread. It refreshes the listener registration, then reports with no
     * explicit location, so only a fix already stored in myLastLocation can be sent.
     */
    private fun updateLocations() {
        LogUtility.logMessageLocation("MyLocationService updateLocations")
        configLocationManager()
        reportLocationToServer(null)
    }

    private fun reportLocationToServer(pLocation: Location?) {
        LogUtility.logMessageLocation("Report location to server")
        try {
            var location: Location? = null
            // Without a stored fix the passed location is used instead. From updateLocations that
            // is null, which leads to the "Report location is null" branch and a retry after the
            // default interval.
            if (myLastLocation == null) {
                configLocationManager()
                location = pLocation
            } else {
                location = myLastLocation
            }
            if (location != null) {
                // Publishes the fix to shared Usuario state for other code to read.
                Usuario.currentLat = location.latitude
                Usuario.currentLng = location.longitude
                val appRunning = Helper().isRunning(this)
                val appRunningStr = if (appRunning) "true" else "false"
                val batteryManager =
                    getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
                var batteryLevel = -1
                if (batteryManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    batteryLevel = batteryManager.getIntProperty(
                        BatteryManager.BATTERY_PROPERTY_CAPACITY
                    )
                }
                // Passing a null receiver returns the current sticky battery intent without
                // registering anything. The raw EXTRA_LEVEL value is what goes into the URL.
                val batteryStatus =
                    this.registerReceiver(
                        null,
                        IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                    )
                val level = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                batteryLevel = level / scale
                val plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)

                // Defaults to on. It switches to off when the screen reports off, when
                // PowerManager is unavailable, or when the query throws.
                var scrStatus = "on"
                try {
                    val powerManager =
                        getSystemService(Context.POWER_SERVICE) as? PowerManager
                    if (powerManager != null) {
                        // API 20 and below only offer isScreenOn; newer versions use
                        // isInteractive.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                            @Suppress("DEPRECATION")
                            if (!powerManager.isScreenOn) {
                                scrStatus = "off"
                            }
                        } else {
                            if (!powerManager.isInteractive) {
                                scrStatus = "off"
                            }
                        }
                    } else {
                        scrStatus = "off"
                    }
                } catch (e: Exception) {
                    Crashlytics.logException(e)
                    scrStatus = "off"
                }


                // The same ANDROID_ID value is sent as both id and deviceId.
                val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                // The provider parameter is the name of the provider that produced the fix. The
                // timestamp is the fix time in milliseconds since the epoch.
                val url =  Constants.kURLTracking + "?id=" + deviceId + "&type=android&lat=" + location.latitude +
                        "&lon=" + location.longitude + "&deviceId=" + deviceId + "&altitude=" + location.altitude +
                        "&speed=" + location.speed + "&provider=" + location.provider + "&course=" + location.bearing +
                        "&accuracy=" + location.accuracy + "&course=" + location.bearing + "&timestamp=" + location.time +
                        "&apprunning=" + appRunningStr + "&appstate=" + Usuario.appState + "&screenstate=" + scrStatus + "&batterylevel=" + level

                LogUtility.logMessageLocation("MyLocationService - ReportLocation: $url")
                // Volley delivers both callbacks on the main thread. Each branch schedules the
                // next tick, so the loop keeps running whatever the server returns.
                val stringRequest = StringRequest(Request.Method.GET, url,
                    Response.Listener<String> { response ->
                        if (response != null) {
                            try {
                                val responseJson = JSONObject(response)
                                if (responseJson.has("code") && responseJson.has("data")) {
                                    // The code must be a JSON string; a numeric code becomes an
                                    // empty string and takes the default interval.
                                    val code = responseJson.get("code") as? String ?: ""
                                    // Only code "0001" lets the server choose the next delay
                                    // through data.seconds. Any other code, a missing key or a
                                    // parse failure falls back to Usuario.locationInterval.
                                    if (code == "0001") {
                                        val data = responseJson.get("data") as? JSONObject
                                                ?: JSONObject()
                                        if (data.has("seconds")) {
                                            // The seconds value must be a JSON integer; any other
                                            // type falls back to the default interval converted to
                                            // seconds. For example,
                                            // {"code":"0001","data":{"seconds":30}} schedules the
                                            // next tick in 30000 ms. With locationInterval 60000
                                            // and seconds given as a string, 60000 / 1000 = 60
                                            // becomes 60000 ms.
                                            val seconds =
                                                data.get("seconds") as? Int ?: (Usuario.locationInterval / 1000).toInt()
                                            scheduleReportLocation(seconds * 1000L)
                                        } else {
                                            scheduleReportLocation(Usuario.locationInterval)
                                        }
                                    } else {
                                        scheduleReportLocation(Usuario.locationInterval)
                                    }
                                } else {
                                    scheduleReportLocation(Usuario.locationInterval)
                                }
                            } catch (ex: Exception) {
                                LogUtility.logMessageLocation("Exception 3: $ex")
                                Crashlytics.logException(ex)
                                scheduleReportLocation(Usuario.locationInterval)
                            }
                        } else {
                            scheduleReportLocation(Usuario.locationInterval)
                        }
                        LogUtility.logMessageLocation("GPSServer response: $response")
                    }, Response.ErrorListener { error ->
                    LogUtility.logMessageLocation("GPSServer response error: $error")
                    scheduleReportLocation(Usuario.locationInterval)
                })
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(this)
                }
                requestQueue?.add(stringRequest)
            } else {
                LogUtility.logMessageLocation("Report location is null")
                scheduleReportLocation(Usuario.locationInterval)
            }
        } catch (e: Exception) {
            LogUtility.logMessageLocation("MyLocationService ex5: " + e.toString())
            scheduleReportLocation(Usuario.locationInterval)
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The report loop is
     * started by onCreate, not here, so repeated start calls add no extra timer tasks.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogUtility.logMessageLocation("MyLocationService: onStartCommand")
        return START_STICKY
    }

    /**
     * Cancelling the timer drops any pending tick, and nulling the field makes later scheduling
     * calls only log. Each listener is removed separately and failures are ignored, so one failure
     * does not keep the other listener registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        LogUtility.logMessageLocation("MyLocationService onDestroy")
        if (timer != null) {
            timer!!.cancel()
            timer = null
            LogUtility.logMessageLocation("MyLocationService stop Timer")
        }
        if (mLocationManager != null) {
            for (i in mLocationListeners.indices) {
                try {
                    mLocationManager!!.removeUpdates(mLocationListeners[i])
                } catch (ex: Exception) {
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogUtility.logMessageLocation("MyLocationService onDestroy oreo")
            stopForeground(true)
        } else {
            LogUtility.logMessageLocation("MyLocationService onDestroy")
            stopSelf()
        }
    }

    /**
     * Stores each delivered fix in the service's myLastLocation, so whichever provider reported
     * last supplies the next report.
     */
    private inner class LocationListener(provider: String) : android.location.LocationListener {
        internal var mLastLocation: Location = Location(provider)

        override fun onLocationChanged(location: Location) {
            LogUtility.logMessageLocation("MyLocationService onLocationChanged")
            if (myLastLocation != null) {
                // Distance in meters from the previously stored fix, written to the log.
                val distance = myLastLocation!!.distanceTo(location)
                LogUtility.logMessageLocation("MyLocationService distance: $distance")
                if (distance > 10) {
                }
            }
            myLastLocation = location
        }

        override fun onProviderDisabled(provider: String) {
            LogUtility.logMessageLocation("MyLocationService onProviderDisabled")
            // Dropping the stored fix makes later reports wait for a new fix instead of resending
            // the old one.
            myLastLocation = null
        }

        override fun onProviderEnabled(provider: String) {
            LogUtility.logMessageLocation("MyLocationService onProviderEnabled")
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            LogUtility.logMessageLocation(
                "MyLocationService onStatusChanged provider: $provider, $status, " + extras.keySet().toString()
            )
        }
    }
}
