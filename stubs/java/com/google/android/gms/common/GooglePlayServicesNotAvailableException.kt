// Stand-in for Google Play services' exception (play-services cannot run here); the map stand-in never throws it.
package com.google.android.gms.common

class GooglePlayServicesNotAvailableException(val errorCode: Int) : Exception()
