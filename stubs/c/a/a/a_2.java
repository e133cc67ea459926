package c.a.a;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the CH340 (1A86:7523) USB-serial driver that UsbMidiDevice calls by its obfuscated
 * name. Written from its callers over Android's USB host calls: b() opens the chip, c() starts
 * the UART, a(baud, ...) sets the line, a(buffer, length) reads bytes from the bulk IN endpoint.
 */
public class a_2 {
	private static final int VENDOR = 0x1A86, PRODUCT = 0x7523;
	private static final int OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
	private static final int IN = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN;

	private final UsbManager manager;
	private UsbEndpoint input;
	/** The open connection, null until b() has opened the chip. */
	public UsbDeviceConnection f;

	public a_2(UsbManager manager, Context context, String permissionAction) {
		this.manager = manager;
	}

	/** Opens the first attached chip: 0 opened, -1 none attached, -2 no permission or no endpoint. */
	public int b() {
		for (UsbDevice device : manager.getDeviceList().values()) {
			if (device.getVendorId() != VENDOR || device.getProductId() != PRODUCT) continue;
			if (!manager.hasPermission(device) || device.getInterfaceCount() == 0) return -2;
			UsbInterface face = device.getInterface(0);
			for (int i = 0; i < face.getEndpointCount(); i++) {
				UsbEndpoint endpoint = face.getEndpoint(i);
				if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
						&& endpoint.getDirection() == UsbConstants.USB_DIR_IN) input = endpoint;
			}
			UsbDeviceConnection connection = manager.openDevice(device);
			if (input == null || connection == null || !connection.claimInterface(face, true)) return -2;
			f = connection;
			return 0;
		}
		return -1;
	}

	/** UART start: reads the chip version, then the serial init request. */
	public boolean c() {
		byte[] version = new byte[2];
		return f != null && f.controlTransfer(IN, 0x5F, 0, 0, version, 2, 500) >= 0
				&& f.controlTransfer(OUT, 0xA1, 0, 0, null, 0, 500) >= 0;
	}

	/** Line setup: baud divisor, 8 data bits with receiver and transmitter on, flow control off. */
	public boolean a(int baud, byte dataBits, byte stopBits, byte parity, byte flow) {
		if (f == null || baud <= 0) return false;
		long factor = 1532620800L / baud;
		int divisor = 3;
		while (factor > 0xfff0 && divisor > 0) {
			factor >>= 3;
			divisor--;
		}
		int lcr = 0xC0 | ((dataBits - 5) & 3) | (stopBits == 2 ? 0x04 : 0)
				| (parity == 0 ? 0 : 0x08 | (parity == 2 ? 0x10 : 0));
		return f.controlTransfer(OUT, 0x9A, 0x1312, (int) ((0x10000 - factor) & 0xff00) | divisor | 0x80, null, 0, 500) >= 0
				&& f.controlTransfer(OUT, 0x9A, 0x2518, lcr, null, 0, 500) >= 0
				&& f.controlTransfer(OUT, 0xA4, flow != 0 ? ~0x60 & 0xff : 0xff, 0, null, 0, 500) >= 0;
	}

	/** Reads up to length bytes; returns the count, 0 when nothing came within 20 ms. */
	public int a(byte[] buffer, int length) {
		if (f == null) return -1;
		int count = f.bulkTransfer(input, buffer, Math.min(length, buffer.length), 20);
		return Math.max(count, 0);
	}
}
