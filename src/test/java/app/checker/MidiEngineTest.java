/*
 * Robolectric tests for MidiEngine's Bluetooth serial link, driven through the shadow RFCOMM
 * socket. The tests feed bytes into the socket's input, then run connect or isSupported on a
 * device with the same address. They then check what reaches the socket's output sink and whether
 * the static MidiEngine.output is set or cleared. A connection is expected after the hello byte
 * 129 arrives, even behind a stray key byte, and a refusal is expected when the stream ends before
 * it.
 */
package app.checker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class MidiEngineTest {

	/**
	 * Grants BLUETOOTH_CONNECT so the shadow lets a socket be made, then creates the RFCOMM socket
	 * for the Serial Port Profile UUID. The tests rely on MidiEngine reaching this same socket
	 * through a fresh device object with the same address.
	 */
	private BluetoothSocket module() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	@Test
	public void keyboardConnectsAfterItsHelloAndTakesNotes() throws Exception {
		BluetoothSocket socket = module();
		// a stray key, then the hello byte 129
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 60, (byte) 129 });
		// connect is expected to read past the stray 60 and succeed once it reads 129.
		assertTrue(MidiEngine.connect(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
		MidiEngine.output.write(new byte[] { (byte) 0x90, 60 });
		byte[] got = new byte[2];
		shadowOf(socket).getOutputStreamSink().read(got);
		assertArrayEquals(new byte[] { (byte) 0x90, 60 }, got);
		// shutdown is expected to close the link and set the static output back to null.
		MidiEngine.shutdown();
		assertNull(MidiEngine.output);
	}

	@Test
	public void linkClosedBeforeHelloIsRefused() throws Exception {
		BluetoothSocket socket = module();
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 60 });
		// Closing the feeder ends the stream, so the hello byte never arrives.
		shadowOf(socket).getInputStreamFeeder().close();
		assertFalse(MidiEngine.isSupported(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
		assertNull(MidiEngine.output);
	}
}
