/*
 * Keeps static, process-wide Bluetooth state that callers share: a service connection, the bound
 * service and a device string. release unbinds and clears the service, and send forwards bytes
 * only while a service is bound.
 */
package com.jalrevex.ring.scc.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ServiceConnection;

@SuppressLint("NewApi")
public class AndroidBridge {
    public static ServiceConnection serviceConnection;
    public static BluetoothLeService instance;
    public static String device;
    public static void release(Activity _activity) {
        // serviceConnection stays set after unbinding; instance is cleared either way.
        if (serviceConnection != null) {
            _activity.unbindService(serviceConnection);
        }
        instance = null;
        
    }
    public static void send(byte[] data) {
        if (instance != null) {
            instance.sendData(data);
        }
    }

}
