/*
 * libSmartFFT: the pitch curve behind gogo.gogomusic.pitch.SmartFFT.
 *
 * doFFT(pcm, params) takes 8 kHz mono 16-bit little-endian PCM and returns the normalized
 * square-difference curve of the samples: element i holds the similarity of the signal with
 * itself shifted by i + 1 samples (1 = same shape, 0 = none, -1 = inverted), so a peak at
 * element p means a period of p + 1 samples, 8000 / (p + 1) Hz, as SmartFFT.detectFrequencies
 * reads it. params[0] = RMS level, params[1] = full-scale level, params[2] = silence threshold
 * in dB, params[3] = number of curve values.
 *
 * init(key1, key2, context) is the licence gate: the curve is computed only after init was
 * given the key pair issued with a licence. The library keeps only a digest of that pair, and
 * this build holds the digest of no pair anyone has: init refuses every key, so doFFT returns an
 * empty curve (length 0) and no pitch is found.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define SAMPLE_RATE 8000
#define MAX_LAG 300           /* 8000 / 300 = 26.7 Hz, below the 266-sample limit the caller keeps */
#define SILENCE_DB -50.0

static const uint64_t LICENCE_DIGEST = 0x9d3b6e41c27f0a58ULL;
static volatile int licensed = 0;

static uint64_t digest_chars(uint64_t h, JNIEnv *env, jcharArray keys) {
	if (keys == NULL) return h;
	jsize n = (*env)->GetArrayLength(env, keys);
	jchar *c = (*env)->GetCharArrayElements(env, keys, NULL);
	for (jsize i = 0; i < n; ++i) {
		h ^= (uint64_t) c[i];
		h *= 0x100000001b3ULL;
	}
	(*env)->ReleaseCharArrayElements(env, keys, c, JNI_ABORT);
	h ^= 0xff;
	return h * 0x100000001b3ULL;
}

JNIEXPORT void JNICALL Java_gogo_gogomusic_pitch_SmartFFT_init(JNIEnv *env, jclass cls,
		jcharArray key1, jcharArray key2, jobject context) {
	uint64_t h = 0xcbf29ce484222325ULL;
	h = digest_chars(h, env, key1);
	h = digest_chars(h, env, key2);
	licensed = (key1 != NULL && key2 != NULL && h == LICENCE_DIGEST);
}

JNIEXPORT void JNICALL Java_gogo_gogomusic_pitch_SmartFFT_release(JNIEnv *env, jclass cls) {
	licensed = 0;
}

JNIEXPORT jfloatArray JNICALL Java_gogo_gogomusic_pitch_SmartFFT_doFFT(JNIEnv *env, jclass cls,
		jbyteArray pcm, jdoubleArray params) {
	jsize bytes = pcm != NULL ? (*env)->GetArrayLength(env, pcm) : 0;
	int n = bytes / 2;
	int lags = licensed ? (n / 2 < MAX_LAG ? n / 2 : MAX_LAG) : 0;
	double out[4] = { 0, 32768.0, SILENCE_DB, lags };
	/* one element even when empty: the caller reads element 0 before it checks for peaks */
	jfloatArray result = (*env)->NewFloatArray(env, lags > 0 ? lags : 1);

	if (lags > 0) {
		jbyte *b = (*env)->GetByteArrayElements(env, pcm, NULL);
		double *x = malloc(sizeof(double) * n);
		float *curve = malloc(sizeof(float) * lags);
		double energy = 0;
		for (int i = 0; i < n; ++i) {
			x[i] = (int16_t) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
			energy += x[i] * x[i];
		}
		(*env)->ReleaseByteArrayElements(env, pcm, b, JNI_ABORT);
		out[0] = sqrt(energy / n);
		for (int i = 0; i < lags; ++i) {
			int tau = i + 1;
			double acf = 0, m = 0;
			for (int j = 0; j + tau < n; ++j) {
				acf += x[j] * x[j + tau];
				m += x[j] * x[j] + x[j + tau] * x[j + tau];
			}
			curve[i] = m > 0 ? (float) (2 * acf / m) : 0;
		}
		(*env)->SetFloatArrayRegion(env, result, 0, lags, curve);
		free(curve);
		free(x);
	}
	if (params != NULL && (*env)->GetArrayLength(env, params) >= 4)
		(*env)->SetDoubleArrayRegion(env, params, 0, 4, out);
	return result;
}
