/*
 * Turns default-network callbacks into a Flow of booleans. Each collector registers its own
 * callback: availability sends true, loss or unavailability sends false, and capability changes
 * send whether the network is validated. The flow is conflated, so a slow collector sees only the
 * latest state.
 */
package chat.anti.messagebus

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate

class AndroidConnectivityObserver(context: Context) : ConnectivityObserver {
    private val connectivityManager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)!!

    fun observeConnectivity(): Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                trySend(true)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                // Validated means the system confirmed internet access, so a network that is
                // connected can still send false here.
                val hasInternetConnection =
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                trySend(hasInternetConnection)
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                trySend(false)
            }

            override fun onUnavailable() {
                super.onUnavailable()
                trySend(false)
            }
        }

        connectivityManager.registerDefaultNetworkCallback(callback)
        // Runs when the collector cancels, unregistering the callback so it does not outlive the
        // flow.
        awaitClose {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }.conflate()
}
