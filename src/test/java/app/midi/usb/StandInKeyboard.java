/*
 * Robolectric shadow of UsbDeviceConnection, plus a nested shadow of UsbRequest, for USB tests.
 * Bytes sent out, whether by bulk transfer or by queuing a request, collect in the shared received
 * buffer. Each bulk read in hands back one queued key packet, or 0 when none is waiting. Claiming
 * an interface and control transfers always succeed, and requestWait returns the last queued
 * request. Tests call reset before each run and read what arrived through received().
 */
package app.midi.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Plays the keyboard at the other end of the USB cable: keys to send, bytes it received. */
@Implements(UsbDeviceConnection.class)
public class StandInKeyboard {
	/**
	 * Packets the test queues for the app to read. It is a concurrent queue because the bulk reads
	 * may run on another thread.
	 */
	static final ConcurrentLinkedQueue<byte[]> keys = new ConcurrentLinkedQueue<>();
	/**
	 * Every OUT transfer appends here. Access locks on the stream itself, since the app's writes
	 * and the test's reads can come from different threads.
	 */
	static final ByteArrayOutputStream received = new ByteArrayOutputStream();
	/**
	 * Set by queue so requestWait can return that request as finished. It is volatile so a waiting
	 * thread sees it.
	 */
	static volatile UsbRequest done;

	static void reset() {
		keys.clear();
		synchronized (received) {
			received.reset();
		}
	}

	static byte[] received() {
		synchronized (received) {
			return received.toByteArray();
		}
	}

	@Implementation
	protected boolean claimInterface(UsbInterface face, boolean force) {
		return true;
	}

	@Implementation
	protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
		// Reports the whole length as transferred, so every control request succeeds.
		return length;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		// OUT endpoints record the bytes. IN endpoints take the next key packet.
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			synchronized (received) {
				received.write(buffer, 0, length);
			}
			return length;
		}
		byte[] key = keys.poll();
		if (key == null) return 0;
		// Queued packets are copied whole, so each must fit in the caller's buffer.
		System.arraycopy(key, 0, buffer, 0, key.length);
		return key.length;
	}

	@Implementation
	protected UsbRequest requestWait() {
		return done;
	}

	/** An OUT request hands its bytes to the keyboard at once. */
	@Implements(UsbRequest.class)
	public static class Request {
		/**
		 * Filled in by Robolectric with the request this shadow backs, so queue can publish it as
		 * done.
		 */
		@org.robolectric.annotation.RealObject UsbRequest request;

		@Implementation
		protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
			return true;
		}

		@Implementation
		protected boolean queue(ByteBuffer buffer, int length) {
			synchronized (received) {
				// Takes length bytes from index 0 of the backing array, whatever the buffer's
				// position.
				received.write(buffer.array(), 0, length);
			}
			done = request;
			return true;
		}

		@Implementation
		protected void close() {
		}
	}
}
