package com.dordaren.allinone

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Online: the default network has INTERNET and VALIDATED. Offline: there is no default network. */
fun setOnline(online: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    if (!online) return shadowOf(cm).setDefaultNetworkActive(false)
    shadowOf(cm).setDefaultNetworkActive(true)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * The start: launches the app as Android does, with Robolectric as the host, and prints the
 * screen that shows. Online by default, offline with -Doffline=true:
 * mvn -B -q test -Dtest=StartApp [-Doffline=true]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        setOnline(!System.getProperty("offline").toBoolean())
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val webView = activity.findViewById<WebView?>(R.id.webView)
        if (webView != null) {
            println("Screen: WebView\nLoaded: ${shadowOf(webView).lastLoadedUrl}")
        } else {
            println("Screen: offline (no_internet, refresh button: ${activity.findViewById<android.view.View?>(R.id.button_refresh_internet) != null})")
        }
    }
}
