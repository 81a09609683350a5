/*
 * Callback sets the engine invokes: video for the GL environment, frames and render size; audio
 * for the PCM output's lifecycle, buffers and delay; and messages for info text, volume and
 * playing state.
 */
package com.calladex.mplayerdroid;

/**
 * The listeners the engine calls back from its own thread: video, audio and messages.
 */
public interface IMPlayerAndroidInterfaceListener {

	interface IMPlayerAndroidVideoListener {
		int requestGLEnvironment();
		int newFrameAvailable();
		int endGLEnvironment();
		int getRenderBufferWidth();
		int getRenderBufferHeight();
	}

	interface IMPlayerAndroidAudioListener {
		int requestAudioEnvironment(int samplerate, int channels, int bits, int bufferSizeInBytes);
		int newBufferAvailable(byte[] buffer);
		int pauseAudioEnvironment(int pause);
		int endAudioEnvironment();
		int getAudioDelay();
	}

	interface IMPlayerAndroidMessageListener {
		int infoMessageFromMPlayer(String message);
		int volumeChangedFromMPlayer(float volume);
		int setPlayingState(int state);
	}
}
