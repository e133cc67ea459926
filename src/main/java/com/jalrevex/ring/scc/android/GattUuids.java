/*
 * Holds Bluetooth GATT UUID strings: a public heart-rate measurement UUID and a private map from
 * UUIDs to readable names, filled once by the static initializer.
 */
package com.jalrevex.ring.scc.android;

import java.util.HashMap;

public class GattUuids {
	
	static private  HashMap<String,String> serviceNames;
	
	static public String heartRateMeasurementUuid = "00002a37-0000-1000-8000-00805f9b34fb";
	
	static {
		
		 serviceNames = new HashMap<String,String>();
		 
		 serviceNames.put("0000180d-0000-1000-8000-00805f9b34fb","Heart Rate Service");
		 serviceNames.put("0000180a-0000-1000-8000-00805f9b34fb","Device Information Service");
		 // Reusing the public field keeps this entry in step with it.
		 serviceNames.put(GattUuids.heartRateMeasurementUuid, "Heart Rate Measurement");
		 serviceNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
		 
		 
	}
	
}
