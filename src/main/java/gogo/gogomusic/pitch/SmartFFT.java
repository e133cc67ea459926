/*
 * Turns a PCM buffer into candidate pitch frequencies using a native FFT and Java peak picking.
 * detectFrequencies runs doFFT and restarts the native side if its level output comes back NaN.
 * findPeaks then collects the strongest local maximum of each positive run of the spectrum, and
 * each is refined with a parabola and kept if louder than threshold. All working state sits in
 * static fields that each call overwrites, so calls must not overlap, and keepStrongestThree trims
 * the result of the preceding detectFrequencies.
 */
package gogo.gogomusic.pitch;

import gogo.gogomusic.common.NativeLoader;
import java.util.Vector;

public class SmartFFT {
	static {
		if (AppConfig.osName == null)
			AppConfig.initOsName();

		if (AppConfig.osName.indexOf("Windows") < 0) {
			NativeLoader.loadNativeLibrary();
		} else {
			if(System.getProperty("os.name").toUpperCase().indexOf("MAC")<0){
				System.loadLibrary("lib/SmartFFT");
			}
		}
		peakIndices = new int[1024];
		frequencies = new Vector<Double>();
		amplitudes = new Vector<Float>();
		fftParams = new double[10];
		threshold = SpectrumPresets.levels[SpectrumPresets.index];
	}

	public static native float[] doFFT(byte[] pcm, double[] params);

	public static native void init(char[] p1, char[] p2, Object p3);

	public static native void release();

	/**
	 * Computes 20 times log10 of the ratio, clamped to -120..0 dB: 0.1 gives -20, 2 gives 6.02
	 * clamped to 0, and zero or negative gives -120.
	 */
	private static double toDecibels(final double level) {
		return level > 0 ? clamp(20 * Math.log10(level), -120, 0) : -120;
	}

	/**
	 * A NaN value fails the first test and returns min.
	 */
	private static double clamp(final double value, final double min, final double max) {
		return value >= min ? (value <= max ? value : max) : min;
	}

	/**
	 * Fills peakIndices and peakCount through findPeaks, then returns the first peak, in spectrum
	 * order, at or above a bar scaled from the tallest one. With progress 0.9 and a tallest value
	 * of 0.5, the bar is 0.5 × (0.9 + 0.1 × 0.5) = 0.475. Returns 0 when no peak reaches the bar,
	 * including when there are no peaks.
	 */
	private static int findThresholdIndex(float[] spectra, int from, float progress) {
		double remain = 1.0 - progress;
		int index = findPeaks(spectra, from, peakIndices);
		double peak = spectra[index];
		float threshold = (float) (peak * (progress + remain * (1.0 - peak)));
		int result = 0;
		for (int i = 0; i < peakCount; ++i) {
			if (spectra[peakIndices[i]] >= threshold) {
				result = peakIndices[i];
				break;
			}
		}
		return result;
	}

	/**
	 * For each run of positive samples, keeps the index of its highest local maximum and returns
	 * the index of the tallest of those, or 0 if none. For data 0,1,3,2,0,5,4,0 with n 8, it
	 * records 2 and 5, sets peakCount to 2 and returns 5. Sample n-1 is never a candidate, so
	 * every recorded index has neighbours on both sides.
	 */
	private static int findPeaks(float[] data, int n, int[] peakIndices) {
		peakCount = 0;
		int index = 0;
		// skip the leading positive run, at most a third of the data
		while (index < (n - 1) / 3 && data[index] > 0) {
			++index;
		}
		while (index < n - 1 && data[index] <= 0) {
			++index;
		}
		// Starting at 1 keeps data[i - 1] in range.
		int i = index != 0 ? index : 1;
		int peakStart = 0;
		int maxShapeIndex = 0;
		while (i < n - 1) {
			// peak shape or bigger slope
			if (data[i] > data[i - 1] && data[i] >= data[i + 1] && (maxShapeIndex == 0 || data[i] > data[maxShapeIndex])) {
				maxShapeIndex = i;
			}
			++i;
			// A non-positive sample closes the current run and commits its best maximum.
			if (i < n - 1 && data[i] <= 0) {
				if (maxShapeIndex > 0) {
					peakIndices[peakCount++] = maxShapeIndex;
					if (peakStart == 0 || data[maxShapeIndex] > data[peakStart]) {
						peakStart = maxShapeIndex;
					}
					maxShapeIndex = 0;
				}
				// skip the non-positive run
				while (i < n - 1 && data[i] <= 0) {
					++i;
				}
			}
		}
		// Commits the maximum of a run that reaches the end without a closing non-positive sample.
		if (maxShapeIndex > 0) {
			peakIndices[peakCount++] = maxShapeIndex;
			if (peakStart == 0 || data[maxShapeIndex] > data[peakStart]) {
				peakStart = maxShapeIndex;
			}
		}
		return peakStart;
	}

	/**
	 * Returns the shared frequencies vector itself, which the next call clears; amplitudes holds
	 * the matching values at the same positions.
	 */
	public static Vector<Double> detectFrequencies(byte[] piano, String p1, String p2) {
		int d;
		float deviation;
		frequencies.clear();
		amplitudes.clear();

		float spectra[] = SmartFFT.doFFT(piano, SmartFFT.fftParams);
	
		// re-init native fft process
		if (String.valueOf(fftParams[0]).equals("NaN")) {
			System.err.println("find fft bug");
			release();
			init(p1.toCharArray(),p2.toCharArray(), nativeContext);
			spectra = SmartFFT.doFFT(piano, SmartFFT.fftParams);
		}
	
		double levelSum = SmartFFT.fftParams[0];
		double levelPeak = SmartFFT.fftParams[1];
		double quantilePercentage = SmartFFT.fftParams[2];
		double spectraSize = SmartFFT.fftParams[3];
		// Caps the searched length at the size of the array actually returned.
		spectraSize = spectraSize > spectra.length ? spectra.length : spectraSize;
		double dbLevel = SmartFFT.toDecibels(levelSum / levelPeak);
		double dbThreshold = quantilePercentage;
		if (dbLevel < dbThreshold) {
			d = -1;
		} else if (dbLevel == dbThreshold) {
			d = 0;
		} else {
			d = 1;
		}
		// Only the side effect is used: peakIndices and peakCount feed the loop below.
		SmartFFT.findThresholdIndex(spectra, ((int)spectraSize), 0.9f);
	
		for (int i = 0; i < peakCount; ++i) {
			int peak = SmartFFT.peakIndices[i];
			// The peak is refined at peak + 1, so offsets run one above the array index.
			refinePeak(spectra[peak - 1], spectra[peak], spectra[peak + 1], peak + 1);
			deviation = Math.abs(peakAmplitude);
			if (deviation > threshold) {
				if ((peakOffset < 266.0F)) {
					// Frequency is 8000 over the refined offset, so an offset of 40 gives 200.0;
					// offsets of 266 and above are dropped.
					frequencies.addElement(Double.valueOf(8000.0D / peakOffset));
					amplitudes.addElement(deviation);
				}
			}
		}
	
		return SmartFFT.frequencies;
	}

	/**
	 * Strict comparisons keep the earlier entry on ties, and amplitudes not above zero are never
	 * chosen. amplitudes is left untouched, so afterwards it no longer lines up with frequencies
	 * by position.
	 */
	public static void keepStrongestThree() {
		if (amplitudes.size() == 0)
			return;
		/*
		 * keep only the frequencies of the three strongest amplitudes,
		 * strongest first
		 */
		int first = -1, second = -1, third = -1;
		float firstValue = 0, secondValue = 0, thirdValue = 0;
		for (int i = 0; i < amplitudes.size(); i++) {
			float f = amplitudes.elementAt(i).floatValue();
			if (f > firstValue) {
				third = second;
				thirdValue = secondValue;
				second = first;
				secondValue = firstValue;
				first = i;
				firstValue = f;
	
			} else if (f > secondValue) {
				third = second;
				thirdValue = secondValue;
				second = i;
				secondValue = f;
			} else if (f > thirdValue) {
				third = i;
				thirdValue = f;
			}
		}
	
		//record the freq value;
		double firstFreq = 0, secondFreq = 0, thirdFreq = 0;
		if (first >= 0) {
			firstFreq = frequencies.elementAt(first).doubleValue();
		}
		if (second >= 0) {
			secondFreq = frequencies.elementAt(second).doubleValue();
		}
		if (third >= 0) {
			thirdFreq = frequencies.elementAt(third).doubleValue();
		}
	
		frequencies.clear();
	
		if (first >= 0) {
			frequencies.addElement(Double.valueOf(firstFreq));
		}
		if (second >= 0) {
			frequencies.addElement(Double.valueOf(secondFreq));
		}
		if (third >= 0) {
			frequencies.addElement(Double.valueOf(thirdFreq));
		}
	}

	/**
	 * Fits a parabola through the three samples and puts its vertex in peakOffset and
	 * peakAmplitude. For 1, 3, 2 at index 6, the curvature is -3, the offset is 6 + (-1)/(-6) ≈
	 * 6.17 and the amplitude is 3 + 1/24 ≈ 3.04. Zero curvature keeps the index and the centre
	 * value.
	 */
	private static void refinePeak(float prev, float value, float next, float index) {
		float slope = prev - next;
		float curvature = prev + next - value * 2;
		if (curvature != 0) {
			peakOffset = index + slope / (2 * curvature);
			value -= slope * slope / (8 * curvature);
		} else {
			peakOffset = index;
		}
		peakAmplitude = value;
	}

	/**
	 * Count of valid entries in peakIndices, set by findPeaks and read by detectFrequencies.
	 */
	private static int peakCount;

	private static int[] peakIndices;

	private static double[] fftParams;

	private static float peakAmplitude;

	/**
	 * Together with peakAmplitude, the output of refinePeak, read right after each call.
	 */
	private static float peakOffset;

	private static Vector<Float> amplitudes;

	private static Vector<Double> frequencies;

	protected static Object nativeContext;

	/**
	 * Minimum absolute refined amplitude a peak needs in order to be reported.
	 */
	public static double threshold;
}
