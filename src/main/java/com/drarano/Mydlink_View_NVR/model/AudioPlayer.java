/*
 * Plays raw PCM audio through one AudioTrack, created on the first write call from that call's
 * sample rate and bit depth. Later calls reuse that track, and their format arguments do not
 * change it. Output is always mono on the music stream. play, pauseAllSounds, playSoundBuffer and
 * stopAllSounds act on the track, so a write has to come first.
 */
package com.drarano.Mydlink_View_NVR.model;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer {

	private AudioTrack _audioTrack = null;
	private int _audioMinBufSize = 0;
	private byte[] _audioBuffer;

	public AudioPlayer(int bufferSize) {

	}

	public void write(short[] recordingBuffer, int nLens, int nSampleRate, int nBitsPerSample, int nChannels) {

		if (_audioTrack == null) {
			// Only the value 8 selects 8-bit PCM; any other value, such as 16, gives 16-bit.
			int format = (nBitsPerSample == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;

			// Initialize Audio Track
			int bufferSize = (nBitsPerSample == 8) ? nSampleRate : (nSampleRate * 2);

			// The buffer holds one second of mono audio: 8000 Hz at 16 bits gives 8000*2 = 16000
			// bytes.
			_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, nSampleRate, AudioFormat.CHANNEL_OUT_MONO, format,
					bufferSize, AudioTrack.MODE_STREAM);
			_audioTrack.setStereoVolume(1, 1);
			// A new track starts stopped, so play() starts it here and later writes feed a playing
			// track.
			play();

		}
		// nLens counts shorts here and bytes in the byte[] overload, as AudioTrack.write defines.
		_audioTrack.write(recordingBuffer, 0, nLens);

	}

	public void write(byte[] recordingBuffer, int nLens, int nSampleRate, int nBitsPerSample, int nChannels) {

		if (_audioTrack == null) {
			int format = (nBitsPerSample == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;

			// Initialize Audio Track
			int bufferSize = (nBitsPerSample == 8) ? nSampleRate : (nSampleRate * 2);

			_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, nSampleRate, AudioFormat.CHANNEL_OUT_MONO, format,
					bufferSize, AudioTrack.MODE_STREAM);
			_audioTrack.setStereoVolume(1, 1);
			play();

		}
		_audioTrack.write(recordingBuffer, 0, nLens);

	}

	public void loadFile(final String soundName, boolean stream) {

	}

	public void loadFile(final String soundName, final String key, boolean stream) {

	}

	public void playSound(final String key) {

	}

	public void play() {
		// Playback restarts only from the stopped or paused state.
		if (_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
			_audioTrack.play();
		} else if (_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
			_audioTrack.play();
		}

	}

	public void playSoundBuffer(byte[] audioBuffer, int nLens, int nSampleRate, int nBitsPerSample, int nChannels) {

		try {
			// Blocks the calling thread for 3000 ms before resuming the track.
			Thread.sleep(3000);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

		if (_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
			_audioTrack.play();
		} else if (_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
			_audioTrack.play();
		}

	}

	public void pauseAllSounds() {

		if (_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			_audioTrack.pause();
		}

	}

	public void resumeAllSounds() {

	}

	public void pauseSound(final String key) {

	}

	public void stopAllSounds() {
		_audioTrack.stop();
		_audioTrack.release();
	}

	public byte[] getAudioBuff() {
		return _audioBuffer;
	}
}
