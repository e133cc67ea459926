/*
 * Runs a bound service that keeps one GATT connection and turns its events into broadcasts.
 * connect opens or reuses the connection; the callback object then records the link state, starts
 * service discovery on connect, and passes reads and notifications to broadcastCharacteristic,
 * which turns the value into a string extra. sendData writes to the tx characteristic, so connect
 * and discovery must have run first, and close or unbinding drops the GATT object so the next
 * connect builds a new one.
 */
package com.jalrevex.ring.scc.android;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

@SuppressLint("NewApi") 
public class BluetoothLeService extends Service {
    private final static String logTag = BluetoothLeService.class.getSimpleName();
    public static final String     action_gatt_connected              =    "com.jalrevex.ring.scc.android.ACTION_GATT_CONNECTED";
    public static final String     action_gatt_disconnected           =    "com.jalrevex.ring.scc.android.ACTION_GATT_DISCONNECTED";
    public static final String     action_gatt_services_discovered    =    "com.jalrevex.ring.scc.android.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String     action_data_available              =    "com.jalrevex.ring.scc.android.ACTION_DATA_AVAILABLE";
    public static final UUID       heart_rate_uuid                    =    UUID.fromString(GattUuids.heartRateMeasurementUuid );
    public static final String     extra_data                         =    "com.jalrevex.ring.scc.android.EXTRA_DATA"; 
    private          BluetoothAdapter  bluetoothAdapter                   =    BluetoothAdapter.getDefaultAdapter();
    /**
     * Set by the connection callback to the last connected or disconnected state.
     */
    private          int               connectionState;
    public  static   String            serviceUuidString                  =    "00001000-0000-1000-8000-00805f9b34fb";
    /**
     * The tx and rx checks compare these strings with UUID.toString(), which yields lowercase, so
     * they must stay lowercase to match.
     */
    public  static   String            txCharacteristicUuid                   =    "00001002-0000-1000-8000-00805f9b34fb";
    public  static   String            rxCharacteristicUuid                   =    "00001001-0000-1000-8000-00805f9b34fb";
    private          String            bluetoothDeviceAddress;
    private BluetoothGatt bluetoothGatt;
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            // Other states, such as connecting, are ignored, so neither the field nor any
            // broadcast changes for them.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction                        =   action_gatt_connected;
                connectionState                     =   BluetoothProfile.STATE_CONNECTED;
                broadcastAction(intentAction);
                Log.i(logTag, "Connected to GATT server.");
                // Discovery is started through the bluetoothGatt field rather than the gatt
                // argument; its boolean result is only logged, and the outcome arrives in
                // onServicesDiscovered.
                Log.i(logTag, "Attempting to start service discovery:" +
                        bluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction                        =   action_gatt_disconnected;
                connectionState                     =   BluetoothProfile.STATE_DISCONNECTED;
                Log.i(logTag, "Disconnected from GATT server.");
                broadcastAction(intentAction);
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged, so receivers waiting for the discovered action
            // get nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction(action_gatt_services_discovered);
            } else {
                Log.w(logTag, "onServicesDiscovered received: " +
                        status);
            }
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic(action_data_available, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status and are always forwarded.
            broadcastCharacteristic(action_data_available, characteristic);
        }
    };

    private void broadcastCharacteristic(final String action,
            final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // The intent is sent even if no branch adds an extra, as with an unknown characteristic or
        // an empty value.
        String str = null;
        // This is special handling for the Heart Rate Measurement profile. Data
        // parsing is carried out as per profile specifications.
        if (heart_rate_uuid.equals(characteristic.getUuid())) {
            int flag        =   characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format      =   -1;
            // Bit 0 of the flags byte picks the width of the value at offset 1: flags 0x01 with
            // bytes 0x3C 0x00 read as UINT16 give 60, flags 0x00 with 0x48 read as UINT8 give 72.
            if ((flag & 0x01) != 0) {
                format      =   BluetoothGattCharacteristic.FORMAT_UINT16;
                Log.d(logTag, "Heart rate format UINT16.");
            } else {
                format      =   BluetoothGattCharacteristic.FORMAT_UINT8;
                Log.d(logTag, "Heart rate format UINT8.");
            }
            final int heartRate     =   characteristic.getIntValue(format, 1);
            Log.d(logTag, String.format("Received heart rate: %d", heartRate));
            str                     =   String.valueOf(heartRate);
            intent.putExtra(extra_data, str);
        } else {
            // For the rx and tx characteristics, writes the data formatted in HEX behind a prefix.

            if (rxCharacteristicUuid.equals(characteristic.getUuid().toString())) {
                final byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data) {
                        // %02X on a byte prints two uppercase hex digits, showing negative bytes
                        // as their unsigned value, so {0x0A, 0xFF} becomes "0AFF" and the extra
                        // "990AFF".
                        stringBuilder.append(String.format("%02X", byteChar));
                    }
                    str                     =   "99" + stringBuilder.toString();
                    intent.putExtra(extra_data, str);
                }
            }else if (txCharacteristicUuid.equals(characteristic.getUuid().toString())) {
                final byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data) {
                        stringBuilder.append(String.format("%02X", byteChar));
                    }
                    // The 88 prefix marks tx data as 99 marks rx data, letting one receiver tell
                    // the two apart from the string alone.
                    str                     =   "88" + stringBuilder.toString();
                    intent.putExtra(extra_data, str);
                }
            }
        }
        sendBroadcast(intent);
    }

    private void broadcastAction(final String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Carries no members; binding clients receive it through onBind.
     */
    public class LocalBinder extends Binder {

    }

    public void close() {
        // Does nothing when no connection is held, so repeated calls just return.
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        // Clearing the field makes the next connect take the new-connection path instead of
        // reusing a closed object.
        bluetoothGatt = null;
    }

    public void sendData(byte[] data) {
        // Expects connect to have set bluetoothGatt and discovery to have found the service; the
        // write only starts when the tx characteristic exists, and its completion is not awaited.
        BluetoothGattCharacteristic gattCharacteristic = bluetoothGatt.getService(UUID.fromString(serviceUuidString)).getCharacteristic(UUID.fromString(txCharacteristicUuid));
        if (gattCharacteristic != null) {
            gattCharacteristic.setValue(data);
            bluetoothGatt.writeCharacteristic(gattCharacteristic);
        }
    }

    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(logTag, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Reuse applies only to the same address while a GATT object is still held; the result of
        // bluetoothGatt.connect() is returned as is.
        if (bluetoothDeviceAddress != null && address.equals(bluetoothDeviceAddress)
                && bluetoothGatt != null) {
            Log.d(logTag, "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }
        // For a new address, getRemoteDevice builds the device and connectGatt starts an attempt;
        // returning true means the attempt began, and success is reported later through the
        // connected broadcast.
        final BluetoothDevice device    =   bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(logTag, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt                   =   device.connectGatt(this, false, gattCallback);
        Log.d(logTag, "Trying to create a new connection.");
        bluetoothDeviceAddress          =   address;
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Declared after onBind but initialised at construction, so onBind always returns this one
     * instance.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the connection, so a later client must call connect again.
        close();
        return super.onUnbind(intent);
    }
}
