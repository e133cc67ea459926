package app.midi.usb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;
import app.usb.DeviceListener;
import app.usb.UsbMidi;
import gogo.gogomusic.filebrowser.ActivityMain;
import gogo.gogomusic.filebrowser.NoDeviceDialog;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.player.UsbPracticeTest;
import gogo.gogomusic.robot.RobotGuide;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInKeyboard.class, StandInKeyboard.Request.class})
public class UsbMidiDeviceTest {
	private Activity activity;
	private UsbManager manager;
	private UsbMidiDevice midi;
	// Listener callbacks in arrival order, compared as one string.
	private final Vector<String> told = new Vector<>();
	// Incoming messages as hex status and decimal data bytes. A Vector is used because the reader
	// thread adds to it while the test reads it.
	private final Vector<String> heard = new Vector<>();

	@Before
	public void setUp() {
		StandInKeyboard.reset();
		// The hub's current connection is static, and starting from null lets tests see it being
		// set or cleared.
		UsbMidi.usbConnection = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		midi = new UsbMidiDevice(activity);
		midi.setListener(new DeviceListener() {
			public void onConnected() { told.add("connected"); }
			public void onConnectFailed() { told.add("failed"); }
		});
	}

	@After
	public void tearDown() throws InterruptedException {
		// Stops any USB reader thread still running, disconnects, and restores the static
		// AppConfig flags that tests change.
		UsbPracticeTest.stopUsbReader();
		midi.disconnect();
		UsbMidi.usbConnection = null;
		AppConfig.featureEnabled = false;
		AppConfig.midiScanEnabled = false;
		AppConfig.midiVersion = 1;
	}

	// Builds a one-interface device with 64-byte bulk endpoints (type 2). 0x81 is IN because bit 7
	// is set, and 0x02 is OUT. The class pair picks the kind: 1/3 is USB audio MIDI streaming, 255
	// is vendor-specific and 8 is mass storage. The shadow manager lists the device with
	// permission already granted.
	private UsbDevice plug(int vendor, int product, int faceClass, int faceSubclass) {
		UsbInterface face = new UsbInterface(0, 0, "keys", faceClass, faceSubclass, 0);
		face.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "c", 0, 50);
		config.setInterfaces(new UsbInterface[] { face });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 0, 0, 0,
				"maker", "keyboard", "1.0", new UsbConfiguration[] { config }, "1", false, false, true,
				false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) { return "1"; }
				});
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		return device;
	}

	// Requires the device to be found and a permission request to start, then sends the permission
	// broadcast with the given grant. It idles the main looper so the receiver runs before the
	// test checks the listener.
	private void answer(UsbDevice device, boolean granted) {
		assertTrue(midi.isAvailable());
		assertTrue(midi.requestPermission());
		activity.sendBroadcast(new Intent("gogo.gogomusic.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Registers a recording sink, opens the hub's device, then waits up to about 10 seconds (1000
	// × 10 ms) for count messages from the reader thread.
	private void listen(int count) throws InterruptedException {
		UsbMidi.addReceiver(new MidiSink() {
			public void send(MidiMessage m, long time) {
				heard.add(Integer.toHexString(m.getStatus()) + " " + m.getData1() + " " + m.getData2());
			}
			public boolean isDone() { return false; }
			public void close() { }
		});
		assertTrue(UsbMidi.openDevice());
		for (int i = 0; i < 1000 && heard.size() < count; i++) Thread.sleep(10);
	}

	@Test
	public void usbMidiKeyboardConnectsSendsAndPlaysKeys() throws Exception {
		UsbDevice device = plug(0x0499, 0x1234, 1, 3);
		answer(device, true);
		assertEquals("[connected]", told.toString());
		assertSame(midi, UsbMidi.usbConnection);

		MidiMessage note = new MidiMessage();
		note.setStatus(0x90);
		note.setData1(60);
		note.setData2(100);
		UsbMidi.getWriter().send(note, -1);
		// The writer is expected to send two four-byte USB-MIDI packets: a note-off for key 60 at
		// velocity 60 (code index 8), then the note-on (code index 9).
		for (int i = 0; i < 1000 && StandInKeyboard.received().length < 8; i++) Thread.sleep(10);
		assertArrayEquals(new byte[] { 8, (byte) 0x80, 60, 60, 9, (byte) 0x90, 60, 100 }, StandInKeyboard.received());

		// a midi-scan keyboard's version (note 1) first, then a key press and, as note-on at
		// velocity 0, its release
		StandInKeyboard.keys.add(new byte[] { 9, (byte) 0x90, 1, 3, 9, (byte) 0x90, 64, 90, 9, (byte) 0x90, 64, 0 });
		// Only two messages are heard. The version packet is taken as midi-scan setup, turning
		// midiScan on and setting midiVersion to its third byte, 3. The velocity-0 note-on comes
		// through as note-off 0x80.
		listen(2);
		assertEquals("[90 64 90, 80 64 0]", heard.toString());
		assertTrue(AppConfig.midiScanEnabled);
		assertEquals(3, AppConfig.midiVersion);

		// unplugged: the hub forgets the keyboard
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		// Idling lets the detach receiver run before the hub is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(UsbMidi.usbConnection);
	}

	@Test
	public void ch340KeyboardKeysComeThroughTheSerialProtocol() throws Exception {
		// CH340 serial adapter IDs on a vendor-specific interface. Granting it is expected to turn
		// featureEnabled on.
		UsbDevice device = plug(0x1A86, 0x7523, 255, 1);
		answer(device, true);
		assertEquals("[connected]", told.toString());
		assertTrue(AppConfig.featureEnabled);

		// 129 opens the key stream, 188 presses key 60, 60 releases it
		StandInKeyboard.keys.add(new byte[] { (byte) 129, (byte) 188, 60 });
		// Key 60 is heard as note-on and then note-off, both with 60 as their second data byte.
		listen(2);
		assertEquals("[90 60 60, 80 60 60]", heard.toString());
	}

	@Test
	public void ch340KeyboardReadsNothingBeforePermission() {
		plug(0x1A86, 0x7523, 255, 1);
		assertTrue(midi.isAvailable());
		// With no permission answer there is no open connection, and read reports -1.
		assertEquals(-1, midi.read(new byte[4]));
	}

	@Test
	public void aPlugThatIsNoKeyboardLeavesDisconnectWorking() {
		UsbDevice keyboard = plug(0x0499, 0x1234, 1, 3);
		answer(keyboard, true);
		// The keyboard is removed and a mass-storage stick is attached. After the attach broadcast
		// for a device that is not a MIDI interface, disconnect must still return normally.
		shadowOf(manager).removeUsbDevice(keyboard);
		UsbDevice stick = plug(0x0781, 0x5567, 8, 6);
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
		shadowOf(Looper.getMainLooper()).idle();
		midi.disconnect();
	}

	@Test
	public void refusedPermissionReportsFailure() {
		UsbDevice device = plug(0x0499, 0x1234, 1, 3);
		// Set beforehand so the test can see the refusal clearing it.
		UsbMidi.usbConnection = midi;
		answer(device, false);
		assertEquals("[failed]", told.toString());
		assertNull(UsbMidi.usbConnection);
	}

	@Test
	public void mainMenuTellsThePickupFromAPlainKeyboard() throws Exception {
		ActivityMain menu = Robolectric.buildActivity(ActivityMain.class).setup().get();
		try {
			manager = (UsbManager) menu.getSystemService(Context.USB_SERVICE);
			// A device with these IDs plays the pickup. Granting it is expected to raise an alert
			// titled 连接成功, meaning the connection succeeded.
			UsbDevice pickup = plug(0x8388, 0x1001, 1, 3);
			// the menu asks for the device once its start-up has run
			for (int i = 0; i < 500 && !(UsbMidi.usbConnection instanceof UsbMidiDevice); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			menu.sendBroadcast(new Intent("gogo.gogomusic.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, pickup)
					.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("连接成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

			// the pickup is swapped for a plain keyboard
			shadowOf(manager).removeUsbDevice(pickup);
			UsbDevice keyboard = plug(0x0499, 0x1234, 1, 3);
			menu.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, keyboard));
			// One idle runs both broadcasts in order, and the plain keyboard is expected to bring
			// up NoDeviceDialog.
			menu.sendBroadcast(new Intent("gogo.gogomusic.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, keyboard)
					.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowDialog.getLatestDialog() instanceof NoDeviceDialog);
		} finally {
			// Disconnects whatever the menu connected and stops the robot guide, so later tests
			// start from a clean state.
			if (UsbMidi.usbConnection instanceof UsbMidiDevice) ((UsbMidiDevice) UsbMidi.usbConnection).disconnect();
			RobotGuide.stopGuide();
		}
	}
}
