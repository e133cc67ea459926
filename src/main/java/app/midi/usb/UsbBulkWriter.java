/*
 * A writer thread that sends queued byte arrays to a USB OUT endpoint one transfer at a time.
 * enqueue stores a copy of each buffer, and run sends the copies in arrival order through one
 * reused UsbRequest. stopWriting ends the loop once the queue has been drained.
 */
package app.midi.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

class UsbBulkWriter extends Thread {	
	final Queue<byte[]> queue;
	
	private UsbRequest request;
	private volatile boolean stopRequested;
	private UsbEndpoint endpoint;
	private Object lock;
	final UsbDeviceConnection connection;

	

	public UsbBulkWriter(UsbEndpoint outEndpoint, UsbDeviceConnection usbConnection) {
		connection = usbConnection;
		lock = new Object();
		queue = new LinkedList<byte[]>();
		endpoint = outEndpoint;
		stopRequested = false;
	}

	public void stopWriting() {
		stopRequested = true;
	}

	/**
	 * Copies the array, so the caller may reuse its buffer right after this returns.
	 */
	public synchronized void enqueue(byte[] bufferBytes) {
		synchronized (lock) {
			synchronized (queue) {
				// queue a copy of the buffer
				int len = bufferBytes.length;
				byte[] copiedBuffer = new byte[len];				
				System.arraycopy(bufferBytes, 0, copiedBuffer, 0, len);
				queue.add(copiedBuffer);
			}
		}
	}

	@Override
	public void run()  {
		// The stop flag is checked only when the queue is empty, so buffers already queued are
		// still sent.
		while (!stopRequested) {
			// drain the queue before checking the stop flag again
			while (true) {
				byte[] buffer = null;
				synchronized (queue) {
					buffer = queue.poll();
				}

				if (buffer == null) {
					break;
				}

				synchronized (connection) {
					// One request is created on the first buffer, reused for every later buffer
					// and closed when the loop ends.
					if (request == null) {
						request = new UsbRequest();
						request.initialize(connection, endpoint);
					}

					// Retries until the request is accepted, then waits until requestWait returns
					// this same request. The connection lock keeps other users of it out of the
					// middle of a transfer.
					while (!request.queue(ByteBuffer.wrap(buffer), buffer.length)) {
					}

					while (!request.equals(connection.requestWait())) {
					}
				}
			}
		}
		if (request != null) {
			request.close();
		}
	}
}
