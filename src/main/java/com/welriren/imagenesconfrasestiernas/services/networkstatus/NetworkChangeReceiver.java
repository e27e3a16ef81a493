package com.welriren.imagenesconfrasestiernas.services.networkstatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welriren.imagenesconfrasestiernas.base.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the device gets or loses a network connection. The receiver registers
 * itself for connectivity broadcasts with the first listener; the broadcast is sticky, so the
 * current state arrives right after registering.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private static NetworkChangeReceiver receiver;
    private static List<NetworkStatusListener> listeners = new ArrayList<>();

    public interface NetworkStatusListener {
        void onConnected();

        void onDisconnected();
    }

    public static void addListener(NetworkStatusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        if (receiver == null) {
            receiver = new NetworkChangeReceiver();
            Application.getContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static void removeListener(NetworkStatusListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean connected = networkInfo != null && networkInfo.isConnected();

        // A copy, so a listener may remove itself while being told.
        for (NetworkStatusListener listener : new ArrayList<>(listeners)) {
            if (connected) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
    }
}
