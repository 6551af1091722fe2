/*
 * Wraps a native MP3 encoder loaded from the mp3lame library behind one shared instance. Each call
 * to encode sets up the native encoder, converts a WAV file to MP3 and tears the encoder down
 * again, while cancelEncoding forwards an abort request to native code.
 */
package com.tallevel.voicechanger;

public class LameMp3Encoder {

	private native void 	cancel();
	private native void 	initEncoder(int channels, int sampleRate, int bitrate, int mode, int quality);
	private native void 	destroyEncoder();
	private native int 		encodeFile(String sourcePath, int readSamples, String targetPath);
	
	private static LameMp3Encoder instance = null;
	
	/**
	 * Retorna la unica instancia de la clase
	 */
	public static LameMp3Encoder getInstance(){
		if (instance == null){
			instance = new LameMp3Encoder();
		}
		return instance;
	}
	
	/**
	 * Convierte WAV to MP3
	 */
	public int encode(String wavFilePath, int readSamples, String mp3FilePath, int sampleRate){
		// The encoder is set up for one channel at the caller's sample rate, with fixed bitrate,
		// mode and quality values. It is released after every file, so each call starts fresh.
		this.initEncoder(1, sampleRate, 64, 3, 2);
		int bytes = encodeFile(wavFilePath, readSamples, mp3FilePath);
		this.destroyEncoder();
		return bytes;
	}
	
	/**
	 * Aborta la operacion de conversion
	 */
	public void cancelEncoding(){
		this.cancel();
	}
	
	static {
        // The library loads when the class is first initialized, so it is in place before any
        // native call.
        System.loadLibrary("mp3lame");
    }
}
