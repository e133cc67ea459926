/*
 * Checks that the native SmartFFT library loads and answers when given keys without a licence.
 * Pitch detection returns an empty result, doFFT returns a one-element array and leaves params[3]
 * at zero, and release follows.
 */
package gogo.gogomusic.pitch;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native library loads and answers; without the licensed key pair it finds no pitch. */
@RunWith(RobolectricTestRunner.class)
public class SmartFFTTest {

	/**
	 * Builds 800 signed 16-bit samples at 8000 Hz (0.1 s) of a sine with amplitude 12000.
	 */
	private static byte[] tone(double hz) {
		byte[] pcm = new byte[1600];
		for (int i = 0; i < pcm.length / 2; i++) {
			int s = (int) (12000 * Math.sin(2 * Math.PI * hz * i / 8000));
			// Little-endian: the low byte first, then the high byte.
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	@Test
	public void keysWithoutALicenceFindNoPitch() {
		SmartFFT.init("app".toCharArray(), "secret".toCharArray(), null);
		assertTrue(SmartFFT.detectFrequencies(tone(440), "app", "secret").isEmpty());
		double[] params = new double[10];
		assertEquals(1, SmartFFT.doFFT(tone(440), params).length);
		assertEquals(0, params[3], 0);
		SmartFFT.release();
	}
}
