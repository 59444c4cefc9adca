/*
 * Broadcast receiver that checks connectivity on each broadcast and reports the result to an
 * optional listener. Online means the active network has a Wi-Fi, cellular or Ethernet transport.
 */
package chat.anti.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class NetworkStatusListener: BroadcastReceiver() {
    /**
     * When null, onReceive has no effect.
     */
    private var listener: NetworkStateListener? = null

    private fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null capabilities, so every branch fails and the result is
        // false.
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
        return when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> true
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> true
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> true
            else -> false
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        when {
           isOnline(context) -> listener?.onNetworkAvailable()
            else -> listener?.onNetworkLost()
        }
    }

    /**
     * One of these runs per broadcast when a listener is set.
     */
    interface NetworkStateListener {
        fun onNetworkAvailable()
        fun onNetworkLost()
    }
}
