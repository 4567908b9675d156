/*
 * Stand-in for the maker's native ComWireLite library (libGPLibComWireLite), which cannot be
 * had: a small working audio-tone codec written from ComWireLiteWrapper's calls.
 *
 * A command word leaves as one frame of 16-bit little-endian mono PCM, handed to the wrapper's
 * FillCommandData(byte[]): a start mark (a tone of 4 units), then one tone a bit, most
 * significant first (1 unit for 0, 2 units for 1), each tone followed by 1 unit of silence.
 * A unit is 1 ms (Normal), 2 ms (HalfSpeed) or 0.5 ms (2XSpeed) at the wrapper's i32SampleRate;
 * the tone is a quarter of the sample rate. Decode reads the same code back, keeping its state
 * between calls, and hands each whole command to the wrapper's CommandDecoded(int).
 */
#include <jni.h>
#include <stdlib.h>

enum { NOERR = 0, AUDIONOTINIT = 6 };	/* ordinals of eComWireLiteErrCode */
enum { AMPLITUDE = 16000, THRESHOLD = 1000, START_UNITS = 4 };

static int started, txEnabled = 1, rxEnabled = 1;
static int bitMode = 16, toneMode = 0;
static int lostCount, commandEnergy;

/* decoder state */
static int toneRun, silenceRun, inFrame, bits, value;
static long runSum, frameSum, frameSamples;

static int UnitSamples(JNIEnv *env, jobject thiz) {
	jfieldID rate = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "i32SampleRate", "I");
	int halfMs = toneMode == 1 ? 4 : toneMode == 2 ? 1 : 2;
	int unit = (*env)->GetIntField(env, thiz, rate) * halfMs / 2000;
	return unit > 0 ? unit : 1;
}

static void ResetDecoder(void) {
	toneRun = silenceRun = inFrame = 0;
	runSum = 0;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComWireLiteWrapper_StartComWireLite(JNIEnv *env, jobject thiz) {
	ResetDecoder();
	lostCount = commandEnergy = 0;
	started = 1;
	return NOERR;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComWireLiteWrapper_StopComWireLite(JNIEnv *env, jobject thiz) {
	started = 0;
	return NOERR;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComWireLiteWrapper_SetBitMode(JNIEnv *env, jobject thiz, jint i32Bit) {
	bitMode = i32Bit;
	return NOERR;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComWireLiteWrapper_SetUnitToneMode(JNIEnv *env, jobject thiz, jint mode) {
	toneMode = mode;
	return NOERR;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComWireLiteWrapper_EnableComWireLiteTx(JNIEnv *env, jobject thiz, jboolean enable) {
	txEnabled = enable;
	return NOERR;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComWireLiteWrapper_EnableComWireLiteRx(JNIEnv *env, jobject thiz, jboolean enable) {
	rxEnabled = enable;
	return NOERR;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComWireLiteWrapper_GetCommandEnergy(JNIEnv *env, jobject thiz) {
	return commandEnergy;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComWireLiteWrapper_GetLostCount(JNIEnv *env, jobject thiz) {
	return lostCount;
}

/* units of tone (tone != 0) or silence into pcm at *pos, as little-endian bytes */
static void Put(jbyte *pcm, int *pos, int samples, int tone) {
	static const int phase[4] = { 1, 1, -1, -1 };	/* a sine at a quarter of the rate, from 45 degrees */
	for (int i = 0; i < samples; i++, (*pos)++) {
		int s = tone ? phase[*pos % 4] * AMPLITUDE * 7071 / 10000 : 0;
		pcm[2 * *pos] = (jbyte) (s & 0xFF);
		pcm[2 * *pos + 1] = (jbyte) ((s >> 8) & 0xFF);
	}
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComWireLiteWrapper_SendCommand(JNIEnv *env, jobject thiz, jintArray cmds, jint size) {
	if (!started)
		return AUDIONOTINIT;
	if (!txEnabled)
		return NOERR;
	int unit = UnitSamples(env, thiz);
	int maxSamples = (START_UNITS + 1 + bitMode * 3) * unit;
	jmethodID fill = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "FillCommandData", "([B)V");
	jint *words = (*env)->GetIntArrayElements(env, cmds, NULL);
	jbyte *pcm = malloc(2 * maxSamples);
	for (int c = 0; c < size && !(*env)->ExceptionCheck(env); c++) {
		int pos = 0;
		Put(pcm, &pos, START_UNITS * unit, 1);
		Put(pcm, &pos, unit, 0);
		for (int b = bitMode - 1; b >= 0; b--) {
			Put(pcm, &pos, ((words[c] >> b) & 1 ? 2 : 1) * unit, 1);
			Put(pcm, &pos, unit, 0);
		}
		jbyteArray frame = (*env)->NewByteArray(env, 2 * pos);
		(*env)->SetByteArrayRegion(env, frame, 0, 2 * pos, pcm);
		(*env)->CallVoidMethod(env, thiz, fill, frame);
		(*env)->DeleteLocalRef(env, frame);
	}
	free(pcm);
	(*env)->ReleaseIntArrayElements(env, cmds, words, JNI_ABORT);
	return NOERR;
}

/* a tone of the given length has ended: a start mark, a bit, or a broken frame */
static void ToneEnded(JNIEnv *env, jobject thiz, jmethodID decoded, int units) {
	if (units >= START_UNITS - 1) {
		if (inFrame)
			lostCount++;
		inFrame = 1;
		bits = value = 0;
		frameSum = runSum;
		frameSamples = toneRun;
	} else if (inFrame) {
		if (units < 1 || units > 2) {
			lostCount++;
			inFrame = 0;
			return;
		}
		value = (value << 1) | (units - 1);
		frameSum += runSum;
		frameSamples += toneRun;
		if (++bits == bitMode) {
			inFrame = 0;
			commandEnergy = (int) (frameSum / frameSamples);
			(*env)->CallVoidMethod(env, thiz, decoded, value);
		}
	}
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComWireLiteWrapper_Decode(JNIEnv *env, jobject thiz, jshortArray in) {
	if (!started)
		return AUDIONOTINIT;
	if (!rxEnabled)
		return NOERR;
	int unit = UnitSamples(env, thiz);
	jmethodID decoded = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "CommandDecoded", "(I)V");
	jsize n = (*env)->GetArrayLength(env, in);
	jshort *pcm = (*env)->GetShortArrayElements(env, in, NULL);
	for (jsize i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
		int level = abs(pcm[i]);
		if (level > THRESHOLD) {
			toneRun++;
			runSum += level;
			silenceRun = 0;
		} else {
			if (toneRun > 0)
				ToneEnded(env, thiz, decoded, (toneRun + unit / 2) / unit);
			toneRun = 0;
			runSum = 0;
			if (++silenceRun == 3 * unit && inFrame) {	/* the frame broke off */
				lostCount++;
				inFrame = 0;
			}
		}
	}
	(*env)->ReleaseShortArrayElements(env, in, pcm, JNI_ABORT);
	return NOERR;
}
