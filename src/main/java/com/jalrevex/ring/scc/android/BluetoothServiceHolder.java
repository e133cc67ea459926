package com.jalrevex.ring.scc.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ServiceConnection;

@SuppressLint("NewApi")
public class BluetoothServiceHolder {
    public static ServiceConnection serviceConnection;
    public static BluetoothLeService service;
    public static String address;
    public static void disconnect(Activity _activity) {
        // serviceConnection stays set after unbinding; service is cleared either way.
        if (serviceConnection != null) {
            _activity.unbindService(serviceConnection);
        }
        service = null;
        
    }
    public static void sendCommand(byte[] data) {
        // With no service held, the command is dropped without notice.
        if (service != null) {
            service.writeCommand(data);
        }
    }

}
