/*
 * Finds, connects to and exchanges data with a USB MIDI device, or with a serial adapter through a
 * serial driver. requestPermission asks the system for access to the first device with a usable
 * interface. The broadcast receiver handles the answer and then opens either the serial driver or
 * a raw connection with its endpoints and a UsbBulkWriter. On success it publishes this object as
 * UsbMidi.usbConnection and tells the listener. read then returns bytes from the serial driver or
 * from bulk transfers, and write queues bytes on the bulk writer. Detection and connection also
 * set shared AppConfig flags that other code reads.
 */
package app.midi.usb;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.midi.driver.NativeMidiPort;
import app.usb.DeviceListener;
import app.usb.UsbMidi;

import c.a.a.a_2;

import gogo.gogomusic.pitch.AppConfig;

import java.util.HashMap;

@TargetApi(12)
public class UsbMidiDevice implements NativeMidiPort {
	private final static String USB_PERMISSION = "gogo.gogomusic.USB_PERMISSION";
	/**
	 * Static size of the current input packet: 4096 for the serial driver, otherwise the input
	 * endpoint's maximum packet size.
	 */
	private static int packetSize;
	/**
	 * read takes the buffered path while this is true.
	 */
	private static boolean bufferedMode = true;
	static int outPacketSize;
	private DeviceListener listener;
	private PendingIntent permissionIntent;
	private UsbManager usbManager;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;
	/**
	 * Shared input buffer: it receives serial driver reads in serial mode and accumulates bulk
	 * reads otherwise. In bulk mode it is guarded by bufferLock.
	 */
	private byte[] buffer;
	private byte[] readBuffer;
	private int bufferCount;
	private Activity activity;
	private UsbBulkWriter bulkWriter;
    private a_2 serialDriver;
    /**
     * Next byte of buffer that read hands out in serial mode.
     */
    private int readIndex;
    private final Object bufferLock = new Object();
    /**
     * Tracks registration so the receiver is neither registered twice nor unregistered when not
     * registered.
     */
    private boolean receiverRegistered;

    public UsbMidiDevice(Activity activity)
	{
		super();
		usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		this.activity=activity;
	}

	private UsbInterface findInterface(UsbDevice device)
	{

        // The serial adapter is checked first and matches only a vendor-specific interface (class
        // 255, subclass 1), and finding one switches AppConfig.featureEnabled on.
        if (device.getVendorId() == 0x1A86 && device.getProductId() == 0x7523) {
            // serial adapter: vendor-specific interface
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface uIF = device.getInterface(i);
                if (uIF.getInterfaceClass() == 255 && uIF.getInterfaceSubclass() == 1) {
                    AppConfig.featureEnabled = true;
                    return uIF;
                }
            }
        }
		// audio class, MIDI streaming subclass
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface uIF = device.getInterface(i);
			if (uIF.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO &&
					uIF.getInterfaceSubclass() == 3) return uIF;
		}

		return null;
	}

	private UsbEndpoint findInputEndpoint()
	{
        // Cleared on every scan and set again only when a matching input endpoint is seen on a
        // device with product 0x752D and vendor 0x1A86.
        AppConfig.midiScanEnabled = false;

        HashMap<String, UsbDevice> hashMap = usbManager.getDeviceList();
        if (hashMap != null && hashMap.size() > 0) {
            for (UsbDevice device : hashMap.values()) {
                UsbInterface findUsbInterface = findInterface(device);
                if (findUsbInterface != null) {
                    for (int i = 0; i < findUsbInterface.getEndpointCount(); i++) {
                        UsbEndpoint endpoint = findUsbInterface.getEndpoint(i);
                        // 128 is the IN direction bit, so only endpoints sending to the host are
                        // considered.
                        if (endpoint.getDirection() == 128) {
                            if (!(device.getProductId() != 0x752D || device.getVendorId() != 0x1A86)) {
                                AppConfig.midiScanEnabled = true;
                            }
                            // Returns the first IN endpoint with a positive packet size, scanning
                            // devices in map order.
                            if (endpoint.getMaxPacketSize() > 0) {
                                return endpoint;
                            }
                        }
                    }
                }
            }
        }


        return null;

	}

	private UsbEndpoint findOutputEndpoint()
	{
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

		// Loop through all connected USB devices to find a MIDI output endpoint
		if (deviceList != null && deviceList.size() > 0) {
			for (UsbDevice device: deviceList.values()) {
				UsbInterface uIF = findInterface(device);
				if (uIF != null)
					for (int i = 0; i < uIF.getEndpointCount(); i++) {
						UsbEndpoint ep = uIF.getEndpoint(i);
						// Returns the first OUT endpoint with a positive packet size on any device
						// that findInterface accepts.
						if (ep.getDirection() == UsbConstants.USB_DIR_OUT )
							if (ep.getMaxPacketSize() > 0)
								return ep;
					}
			}
		}
		return null;
	}

    /**
     * Registers usbReceiver, unless it is already registered, for the permission reply as well
     * as attach and detach.
     */
    private void registerPermissionReceiver() {
        // The same receiver handles the permission reply and attach/detach, so registering once
        // covers all three.
        if (receiverRegistered) return;
        IntentFilter intentFilter = new IntentFilter(USB_PERMISSION);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        activity.registerReceiver(usbReceiver, intentFilter);
        receiverRegistered = true;
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Drops the old receiver and stops the writer, then asks permission for a matching
			// device. If none is found, the receiver is registered anyway so later attach events
			// still arrive.
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				// USB attach event
				disconnect();
				// request permission
				if (!requestPermission()) registerPermissionReceiver();

			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// USB detached event
				UsbMidi.usbConnection = null;

			} else if (USB_PERMISSION.equals(action)) {
				// USB permission event
				synchronized (this) {
					// A denied permission or a missing extra counts as refused and ends in
					// onConnectFailed.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						boolean isDriver = false;
                        UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // the serial adapter is read through the serial driver
                        if (usbDevice.getProductId() == 0x7523 && usbDevice.getVendorId() == 0x1A86) {
                            isDriver = true;
                        }
                        AppConfig.featureEnabled = isDriver;
                        if (isDriver) {
                            // Serial path: a new driver is created for each grant, and the
                            // receiver is registered again so later events still arrive.
                            serialDriver = new a_2(usbManager, activity, USB_PERMISSION);

                            int result = serialDriver.b();
                            registerPermissionReceiver();
                            // Success needs b() to return 0, f to be non-null, and both c() and
                            // the a(...) call to return true; any other outcome reports
                            // onConnectFailed.
                            if (result == 0 && serialDriver.f != null) {
                                if (serialDriver.c() && serialDriver.a( 115200
                                        ,  (byte)  8
                                        , (byte) 1
                                        , (byte)  0
	                        , (byte) 0)) {
                                    UsbMidi.usbConnection = UsbMidiDevice.this;
                                    // Serial reads go into a 4096-byte buffer, and both indices
                                    // are reset so read starts empty.
                                    packetSize = 4096;

                                    buffer = new byte[packetSize];
                                    bufferCount = 0;
                                    readIndex = 0;
                                    if (listener != null) listener.onConnected();
                                } else {
                                    result = -1;
                                }
                            } else {
                                result = -1;
                            }

                            // Any failure leaves no shared connection and returns here without
                            // opening the raw bulk connection below.
                            if(result != 0) {
                                UsbMidi.usbConnection = null;
                                if (listener != null) {
                                    listener.onConnectFailed();
                                }
                            }

                            return;
                        }
                        // Bulk path: the previous writer is stopped, and the previous interface
                        // and connection are released and closed before the newly granted device
                        // is opened.
                        readBuffer = new byte[1024];


                        if (bulkWriter != null) {
                            bulkWriter.stopWriting();
                            bulkWriter = null;
                        }
                        releaseUsbInterface();
                        if (connection != null) connection.close();
                        connection = usbManager.openDevice(usbDevice);

						UsbInterface uIF = findInterface(usbDevice);
						if (uIF != null) {
							// set end points and claim interface for each usable endpoint
							for (int i = 0; i < uIF.getEndpointCount(); i++) {
								UsbEndpoint ep = uIF.getEndpoint(i);
								if (ep.getMaxPacketSize() > 0) {
									// The IN endpoint sets packetSize and a buffer four packets
									// long, reset under bufferLock because read uses it
									// concurrently.
									if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
										inEndpoint = ep;
										packetSize = inEndpoint.getMaxPacketSize();
										synchronized (bufferLock) {
											buffer = new byte[packetSize * 4];
											bufferCount = 0;
										}
									} else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
										outEndpoint = ep;
										outPacketSize = outEndpoint.getMaxPacketSize();

										if (bulkWriter != null) bulkWriter.stopWriting();
										bulkWriter = new UsbBulkWriter(outEndpoint, connection);
										bulkWriter.start();
									}

									// This and the device checks below run once for each usable
									// endpoint, so the interface is claimed again each time.
									usbInterface = uIF;
									claimUsbInterface();
									connection.claimInterface(uIF, true);
									// The mic flag is cleared here and set only for vendor 0x8388
									// with product 0x1001; the scan flag is set for the two listed
									// devices and cleared for all others.
									AppConfig.usbMicDevice = false;
									if (usbDevice.getVendorId() == 0x8388 && usbDevice.getProductId() == 0x1001) {
										// usb mic
										AppConfig.usbMicDevice = true;
										System.out.println("find usb mic device");
									} else if ((usbDevice.getProductId() == 0x752D && usbDevice.getVendorId() == 0x1A86) ||
											(usbDevice.getVendorId() == 0x8388 && usbDevice.getProductId() == 0x1011)) {
										AppConfig.midiScanEnabled = true;
										System.out.println("find midi scan device");
									} else {
										AppConfig.midiScanEnabled = false;
										if (bulkWriter != null) {
											// A four-byte USB-MIDI event packet with a note-off
											// (0x80) for note 60, velocity 60. It is queued once
											// for each usable endpoint handled after a writer
											// exists.
											byte[] appBuf = new byte[]{0x08, (byte) 0x80, 60, 60};
											bulkWriter.enqueue(appBuf);
										}
										System.out.println("find midi channel");
									}
								}
							}

                            // Set once the endpoint loop finishes, even if no IN or OUT endpoint
                            // was found.
                            UsbMidi.usbConnection = UsbMidiDevice.this;

							if (listener != null) listener.onConnected();
						}
					} else {
						System.out.println("USB_EXTRA_PERMISSION_GRANTED false");
						UsbMidi.usbConnection = null;
						if (listener != null) listener.onConnectFailed();
					}
				}
			} else {
				System.out.println("unknown USB Action "+action);
			}
		}
	};

	@Override
	public void open()
	{
		claimUsbInterface();
	}

	@Override
	public void claimUsbInterface()
	{
		// Claims only after a grant has set both the interface and the connection; before that it
		// does nothing.
		if ((usbInterface != null) && (connection != null)) {
			connection.claimInterface(usbInterface, true);
		}
	}

	public void setListener(DeviceListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void write(byte[] data) {
		// Without a bulk writer (serial mode or before a grant) the data is dropped.
		if (bulkWriter != null) bulkWriter.enqueue(data);
	}

    @Override
    public int read(byte[] data) {
        // Serial mode returns one byte per call and refills the buffer from the driver only when
        // it has run dry. It returns -1 when the driver gives nothing or does not exist.
        if (AppConfig.featureEnabled) {
            // serial mode: return one byte at a time from the driver's buffer
            if (readIndex < bufferCount) {
                data[0] = buffer[readIndex++];
                return 1;
            }
            if (serialDriver == null) return -1;
            readIndex = 0;
            bufferCount = serialDriver.a(buffer, packetSize);
            if (bufferCount > 0) {
                data[0] = buffer[readIndex++];
                return 1;
            }
            return -1;
        }

        // Not granted yet: UsbMidi may already read from this device.
        if (buffer == null) return -1;
        // bufferLock keeps this from racing with the permission handler replacing buffer and
        // bufferCount.
        synchronized (bufferLock)

        {
            if (bufferedMode) {
                // Buffered mode: return data.length bytes once enough have accumulated,
                // otherwise read more from the input endpoint.
                int dataLen = data.length;
                // Example: with 6 bytes buffered and a 4-byte request, 4 are copied out, the other
                // 2 move to the front, and 4 is returned.
                if (bufferCount >= dataLen) {
                    System.arraycopy(buffer, 0, data, 0, dataLen);
                    bufferCount -= dataLen;
                    if (bufferCount > 0) {
                        // move the remaining bytes to the front of the buffer
                        System.arraycopy(buffer, dataLen, buffer, 0, bufferCount);
                    }
                    return dataLen;
                } else {
                    // One bulk read with a 100 ms timeout; new bytes are appended but -1 is still
                    // returned, so the caller must call again to receive them.
                    int len = connection.bulkTransfer(inEndpoint, readBuffer, packetSize, 100);
                    if (len > 0) {
                        System.arraycopy(readBuffer, 0, buffer, bufferCount, len);
                        bufferCount += len;
                    }

                    return -1;
                }
            } else {
                // Unbuffered mode: read directly into data
                int len = connection.bulkTransfer(inEndpoint, data, data.length, 100);
                if (len > 0) {
                    return len;
                }

                return -1;
            }
        }
    }

	public boolean isAvailable()
	{
		// first, check if android supports host mode

		boolean rv = false;
		Class<?> cl = null;
		try {
			// The reflective lookup fails when USB host classes are absent, and then false is
			// returned.
			cl = Class.forName("android.hardware.usb.UsbDevice");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return rv;
		}

		if (cl == null) return rv;

		// second, check if a USB manager is installed and an endpoint exists

		if (usbManager != null) {
			// Looks for an IN endpoint first and falls back to an OUT endpoint. The scan also
			// resets and may set AppConfig.midiScanEnabled.
			UsbEndpoint ep = findInputEndpoint();
			if (ep == null)  ep = findOutputEndpoint();
			if (ep != null) rv = true;
		}
		return rv;
	}

	public void disconnect()
	{
		// Unregisters only after requestPermission has created the pending intent.
		if (receiverRegistered && permissionIntent != null && activity != null && usbReceiver != null)
		{
			activity.unregisterReceiver(usbReceiver);
			receiverRegistered = false;
		}
		// The writer is only told to stop; the next granted permission replaces it.
		if (bulkWriter != null) {
			bulkWriter.stopWriting();
		}
	}

	public boolean requestPermission()
	{
		HashMap<String,UsbDevice> deviceMap = usbManager.getDeviceList();

		// Requests permission for the first device with a usable interface only, and returns false
		// when no device has one.
		if (deviceMap.size() > 0) {
			for(UsbDevice device : deviceMap.values())  {
				UsbInterface uIF = findInterface(device);
				if (uIF != null) {
					// Flags 0 on the pending intent; the receiver is registered before the request
					// so the reply is not missed.
					permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(USB_PERMISSION), 0);
					registerPermissionReceiver();
					usbManager.requestPermission(device, permissionIntent);
					return true;
				}
			}
		}
		return false;
	}

	public void releaseUsbInterface()
	{
		// Does nothing until a grant has set both the interface and the connection.
		if ((usbInterface != null) && (connection != null)) {
			connection.releaseInterface(usbInterface);
		}
	}

}
