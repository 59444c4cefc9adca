/*
 * fetchIpAddress runs findAddress on a new thread on every call and posts the result to the main
 * looper. findAddress goes through interfaces that are up, skipping loopback and link-local
 * addresses; it returns the first IPv4 address at once and keeps the first IPv6 one as a fallback.
 */
package chat.anti.helpers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import chat.anti.interfaces.CustomCallback;

/**
 * Finds the device's IP address from its network interfaces (the first non-loopback address,
 * IPv4 before IPv6). Like the other callbacks here, the address arrives through onProgress and a
 * failure text through onSuccess, both on the main thread.
 */
public class IPUtils {

    public static void fetchIp(Activity activity, CustomCallback callback) {
        // Same as fetchIpAddress.
        fetchIpAddress(activity, callback);
    }

    public static void fetchIpAddress(Activity activity, CustomCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ip = null;
                // The failure text used when no address is found and nothing was thrown.
                String error = "no network address";
                try {
                    ip = findAddress();
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into "null" instead of passing
                    // null.
                    error = String.valueOf(e.getMessage());
                }
                // Copied into final locals so the posted Runnable can capture them.
                final String address = ip;
                final String failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback is checked only on the main thread; the lookup still
                        // runs.
                        if (callback == null) {
                            return;
                        }
                        if (address != null) {
                            callback.onProgress(address);
                        } else {
                            callback.onSuccess(failure);
                        }
                    }
                });
            }
        }).start();
    }

    private static String findAddress() throws Exception {
        String v6 = null;
        // An exception thrown anywhere in the search reaches fetchIpAddress, which reports its
        // message through onSuccess.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                // Link-local addresses such as 169.254.x.x or fe80:: are skipped.
                if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                    continue;
                }
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
                if (v6 == null) {
                    v6 = address.getHostAddress();
                }
            }
        }
        return v6;
    }
}
