/* Native side of LameMp3Encoder: encodes the 16-bit mono PCM of a WAV file to MP3 with LAME. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <stdatomic.h>
#include <lame/lame.h>

#define BLOCK 8192

static lame_global_flags *lame = NULL;
static atomic_int cancelled;

/* Moves past the RIFF header and the chunks before "data"; returns 0 when there is no data chunk. */
static int seekData(FILE *in)
{
	unsigned char h[8];
	if (fseek(in, 12, SEEK_SET) != 0) return 0;
	while (fread(h, 1, 8, in) == 8) {
		long size = h[4] | h[5] << 8 | h[6] << 16 | (long) h[7] << 24;
		if (memcmp(h, "data", 4) == 0) return 1;
		if (fseek(in, size + (size & 1), SEEK_CUR) != 0) return 0;
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_tallevel_voicechanger_LameMp3Encoder_initEncoder(JNIEnv *env, jobject obj,
		jint channels, jint sampleRate, jint bitrate, jint mode, jint quality)
{
	atomic_store(&cancelled, 0);
	lame = lame_init();
	lame_set_num_channels(lame, channels);
	lame_set_in_samplerate(lame, sampleRate);
	lame_set_out_samplerate(lame, sampleRate);
	lame_set_brate(lame, bitrate);
	lame_set_mode(lame, (MPEG_mode) mode);
	lame_set_quality(lame, quality);
	lame_init_params(lame);
}

/* Encodes at most readSamples samples; returns the MP3's byte count, or -1 when a file can't be
   opened or the encoding was cancelled. */
JNIEXPORT jint JNICALL Java_com_tallevel_voicechanger_LameMp3Encoder_encodeFile(JNIEnv *env, jobject obj,
		jstring sourcePath, jint readSamples, jstring targetPath)
{
	const char *source = (*env)->GetStringUTFChars(env, sourcePath, NULL);
	const char *target = (*env)->GetStringUTFChars(env, targetPath, NULL);
	FILE *in = fopen(source, "rb");
	FILE *out = in && seekData(in) ? fopen(target, "wb") : NULL;
	(*env)->ReleaseStringUTFChars(env, sourcePath, source);
	(*env)->ReleaseStringUTFChars(env, targetPath, target);
	if (out == NULL) {
		if (in) fclose(in);
		return -1;
	}

	short pcm[BLOCK];
	unsigned char mp3[BLOCK * 5 / 4 + 7200];
	int total = 0, left = readSamples, n, bytes = 0;
	while (left > 0 && !atomic_load(&cancelled)
			&& (n = fread(pcm, 2, left < BLOCK ? left : BLOCK, in)) > 0) {
		bytes = lame_encode_buffer(lame, pcm, NULL, n, mp3, sizeof mp3);
		if (bytes < 0) break;
		fwrite(mp3, 1, bytes, out);
		total += bytes;
		left -= n;
	}
	if (atomic_load(&cancelled) || bytes < 0) {
		total = -1;
	} else {
		bytes = lame_encode_flush(lame, mp3, sizeof mp3);
		fwrite(mp3, 1, bytes, out);
		total += bytes;
	}
	fclose(in);
	fclose(out);
	return total;
}

/* Called from another thread: encodeFile stops before its next block. */
JNIEXPORT void JNICALL Java_com_tallevel_voicechanger_LameMp3Encoder_cancel(JNIEnv *env, jobject obj)
{
	atomic_store(&cancelled, 1);
}

JNIEXPORT void JNICALL Java_com_tallevel_voicechanger_LameMp3Encoder_destroyEncoder(JNIEnv *env, jobject obj)
{
	lame_close(lame);
	lame = NULL;
}
