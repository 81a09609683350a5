/*
 * Streams the engine's PCM buffers to an AudioTrack and reports how much written audio is still
 * unplayed. requestAudioEnvironment replaces any previous track and must come before buffers are
 * written. newBufferAvailable counts the frames written, and getAudioDelay subtracts the played
 * head position from that count. setVolume stores a level that is applied to the current track and
 * to every later one.
 */
package com.calladex.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.calladex.mplayerdroid.IMPlayerAndroidInterfaceListener;

/**
 * Plays the engine's PCM audio on an AudioTrack. The engine calls it from its own thread; the
 * volume is set from the phone-state receiver.
 */
public class AndroidAudio implements IMPlayerAndroidInterfaceListener.IMPlayerAndroidAudioListener {

	private AudioTrack track = null;
	private int sampleRate = 0;
	private int bytesPerFrame = 1;
	private long framesWritten = 0;
	// 0..100
	int volume = 100;

	public synchronized int requestAudioEnvironment(int samplerate, int channels, int bits, int bufferSizeInBytes) {
		endAudioEnvironment();
		int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		int encoding = (bits == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int size = Math.max(bufferSizeInBytes, AudioTrack.getMinBufferSize(samplerate, channelConfig, encoding));
		track = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, channelConfig, encoding, size, AudioTrack.MODE_STREAM);
		sampleRate = samplerate;
		// Frame size in bytes: stereo 16-bit gives 2*16/8 = 4. It is clamped to 1 so the division
		// in newBufferAvailable never divides by zero.
		bytesPerFrame = Math.max(1, channels * bits / 8);
		framesWritten = 0;
		applyVolume();
		track.play();
		return 1;
	}

	public int newBufferAvailable(byte[] buffer) {
		// Reads the field once, so the null check and the write use the same track.
		AudioTrack t = track;
		if (t == null)
			return 0;
		int written = t.write(buffer, 0, buffer.length);
		if (written > 0)
			framesWritten += written / bytesPerFrame;
		return written;
	}

	public synchronized int pauseAudioEnvironment(int pause) {
		if (track == null)
			return 0;
		if (pause != 0)
			track.pause();
		else
			track.play();
		return 1;
	}

	public synchronized int endAudioEnvironment() {
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
		return 1;
	}

	/**
	 * Milliseconds of written audio not yet played.
	 */
	public synchronized int getAudioDelay() {
		if (track == null || sampleRate == 0)
			return 0;
		// Frames written minus frames played. At 44100 Hz, 4410 pending frames give
		// 4410*1000/44100 = 100 ms.
		long pending = framesWritten - track.getPlaybackHeadPosition();
		return (int) (Math.max(0, pending) * 1000 / sampleRate);
	}

	public synchronized void setVolume(int volume) {
		this.volume = volume;
		applyVolume();
	}

	private void applyVolume() {
		if (track != null) {
			// Maps 0..100 onto a gain of 0.0..1.0; for example, 50 gives 0.5 on both channels.
			float gain = volume / 100f;
			track.setStereoVolume(gain, gain);
		}
	}
}
