package com.midazo.starwin

import android.content.Context
import android.net.ConnectivityManager

//tells whether the device has a connected network
@Suppress("DEPRECATION")
class ConnectionDetector {

    fun isConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }
}
