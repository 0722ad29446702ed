/*
 * Streams the emulator's 16-bit PCM output at 44100 Hz to an Android AudioTrack. init() reads the
 * preferences, tells the engine the sound format, allocates the byte buffer the engine fills, and
 * opens both the track and the engine's pitch stage. Each call to write() then sends the engine's
 * last output to the track. The count of frames written, set against the track's playback head,
 * gives how many frames are still queued, which callers can read for timing. The stored speed sets
 * the playback rate and pitch, and uninit() tears all of it down.
 */
package com.dormevex.common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.R;

public class EmuAudio {
	// Preference
	public static final int PREF_AUDIO_ENABLE = R.string.pref_key_audio_enable;
	public static final int PREF_AUDIO_VOLUME = R.string.pref_key_audio_volume;
	public static final int PREF_AUDIO_BUFF_COUNT = R.string.pref_key_audio_buffer;

	// Default Value
	private static final boolean AUDIO_DEF_ENABLE = true;
	private static final int AUDIO_DEF_VOLUME = 100;
	private static final int AUDIO_DEF_BUFF_COUNT = 8;

	// Audio parameters
	private static final int AUDIO_SAMPLE_RATE = 44100;

	// Information
	private boolean mEnable = AUDIO_DEF_ENABLE;
	private byte[] mAudioBuf = null;
	private AudioTrack mAudioTrack = null;
	private int mAudioVolume = AUDIO_DEF_VOLUME;
	private int mAudioBufferCount = AUDIO_DEF_BUFF_COUNT;
	/**
	 * Count of frames (one sample per channel) handed to the track since the last reset, compared
	 * with the playback head in getBufferingSamples().
	 */
	private int mTotalWritten = 0;
	/**
	 * Nanoseconds spent inside blocking track writes, added to by write() and cleared by each
	 * getWaitNanoTime() call.
	 */
	private long mWaitNanoTime = 0;
	/**
	 * Track buffer size in bytes that was requested on whichever path opened the track; 0 after
	 * uninit().
	 */
	private int mBufferSize = 0;
	private boolean mStereo = false;
	/**
	 * Playback speed factor; only values below 1 change anything, by slowing the track and setting
	 * the pitch stage.
	 */
	private float mSpeed = 1.0f;

	public EmuAudio(Context context, boolean stereo) {
		mStereo = stereo;
	}

	public synchronized void init(Context context) {
		mWaitNanoTime = 0;
		mTotalWritten = 0;
		loadPreferences(context);

		// With audio turned off the engine is told to produce no sound and no track is opened, so
		// isAvailable() stays false.
		if (!mEnable) {
			EmuEngine.setSoundSettings(false, 0, 0, false);
		} else {
			EmuEngine.setSoundSettings(true, AUDIO_SAMPLE_RATE, 16, mStereo);
			int buffSize = EmuEngine.getSoundBufferLength();
			// A length of -1 from the engine means it has no sound buffer, and no track is
			// created.
			if (buffSize != -1) {
				// Audio Buffer
				try {
					mAudioBuf = new byte[buffSize];

					// Audio Stream
					// Track buffer holds mAudioBufferCount frames of audio. At 16-bit stereo that
					// is 44100*2*2 = 176400 bytes/s. At 60 fps that gives 2940 bytes per frame, or
					// 23520 bytes with the default count of 8.
					mBufferSize = getSoundBufferSizePerFrame(AUDIO_SAMPLE_RATE, (mStereo ? 2 : 1), 16) * mAudioBufferCount;
					mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE, (mStereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO), AudioFormat.ENCODING_PCM_16BIT,
							mBufferSize, AudioTrack.MODE_STREAM);
				} catch (Exception e) {
				}

				try {
					// The track is still null here when the sized construction threw, so this
					// retries with the smallest size the platform accepts for this format.
					if (mAudioTrack == null) {
						// Fallback method
						mBufferSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE, (mStereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO), AudioFormat.ENCODING_PCM_16BIT);
						mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE, (mStereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO), AudioFormat.ENCODING_PCM_16BIT,
								mBufferSize, AudioTrack.MODE_STREAM);
					}

					// Set volume
					float volume = ((AudioTrack.getMaxVolume() - AudioTrack.getMinVolume()) * mAudioVolume / 100) + AudioTrack.getMinVolume();
					mAudioTrack.setStereoVolume(volume, volume);

					// Audio pitch engine
					EmuEngine.audioPitchOpen((mStereo ? 2 : 1), AUDIO_SAMPLE_RATE, 16);
					// Below normal speed the track plays slower and the pitch stage gets the
					// reciprocal: at 0.5 the rate is 22050 Hz and the pitch factor is 2.0, while
					// speeds of 1 or more keep 44100 Hz and a factor of 1.0.
					EmuEngine.audioPitchSetPitch(mSpeed < 1.0f ? 1.0f / mSpeed : 1.0f);
					mAudioTrack.setPlaybackRate(mSpeed < 1.0f ? (int) (AUDIO_SAMPLE_RATE * mSpeed) : AUDIO_SAMPLE_RATE);

					// Play track
					mTotalWritten = 0;
					mAudioTrack.play();
				} catch (Exception e) {
					// A failure in the fallback, volume, pitch or play steps calls uninit(), which
					// releases the track and drops the buffer, so isAvailable() reads false.
					uninit();
				}
			}
		}
	}

	private int getSoundBufferSizePerFrame(int sampleRate, int channels, int bitsPerSample) {
		// bitsPerSample / 8 is integer division, so 16 gives 2 bytes; the per-frame result is
		// truncated to whole bytes.
		float bytesPerSec = sampleRate * channels * (bitsPerSample / 8);
		return (int) (bytesPerSec / EmuEngine.getFrameRate());
	}

	public synchronized void uninit() {
		EmuEngine.audioPitchClose();
		EmuEngine.setSoundSettings(false, 0, 0, false);

		if (mAudioTrack != null) {
			try {
				mAudioTrack.stop();
				mAudioTrack.release();
			} catch (Exception e) {
			}
			mAudioTrack = null;
		}
		mAudioBuf = null;
		mWaitNanoTime = 0;
		mTotalWritten = 0;
		mBufferSize = 0;
	}

	public synchronized void reset() {
		if (mAudioTrack != null) {
			// Discards queued audio and leaves the track paused; resume() is needed to play again.
			// flush() does nothing on a playing track, so the track is paused first.
			mAudioTrack.pause();
			mAudioTrack.flush();
		}
		resetBufferingSamples();
	}

	public synchronized void pause() {
		if (mAudioTrack != null) {
			mAudioTrack.pause();
		}
	}

	public synchronized void resume() {
		if (mAudioTrack != null) {
			mAudioTrack.play();
		}
	}

	public boolean isAvailable() {
		return mEnable && mAudioTrack != null;
	}

	public byte[] getBuffer() {
		return mAudioBuf;
	}

	public int getBufferLen() {
		return mAudioBuf == null ? 0 : mAudioBuf.length;
	}

	public void loadPreferences(Context context) {
		mEnable = EmuPreferences.getBoolean(context, PREF_AUDIO_ENABLE, AUDIO_DEF_ENABLE);
		mAudioVolume = EmuPreferences.getInt(context, PREF_AUDIO_VOLUME, AUDIO_DEF_VOLUME);
		mAudioBufferCount = EmuPreferences.getInt(context, PREF_AUDIO_BUFF_COUNT, AUDIO_DEF_BUFF_COUNT);
	}

	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefBoolean(context, PREF_AUDIO_ENABLE, AUDIO_DEF_ENABLE);
		EmuPreferences.setDefInt(context, PREF_AUDIO_VOLUME, AUDIO_DEF_VOLUME);
		EmuPreferences.setDefInt(context, PREF_AUDIO_BUFF_COUNT, AUDIO_DEF_BUFF_COUNT);
	}

	/**
	 * Sends only as many bytes as the engine last produced, not the whole buffer; when slowed, the
	 * pitch stage rewrites those bytes in place first.
	 */
	public synchronized void write() {
		if (mAudioTrack != null && mAudioBuf != null) {
			if (mSpeed < 1.0f) {
				EmuEngine.audioPitchProcess(mAudioBuf, EmuEngine.getSoundLastWrittenSize());
			}
			long start = System.nanoTime();
			int ret = mAudioTrack.write(mAudioBuf, 0, EmuEngine.getSoundLastWrittenSize());
			mWaitNanoTime += System.nanoTime() - start;
			// Converts the byte count the track reports into frames at 4 bytes per stereo frame or
			// 2 per mono frame, so 2940 bytes are 735 stereo frames.
			mTotalWritten += (mStereo ? ret / 4 : ret / 2);
		}
	}

	/**
	 * Frames written but not yet played; 5880 written with the head at 5145 leaves 735 queued.
	 */
	public int getBufferingSamples() {
		if (mAudioTrack == null) {
			return 0;
		} else {
			int pos = mAudioTrack.getPlaybackHeadPosition();
			return mTotalWritten - pos;
		}
	}

	/**
	 * Aligns the written count with the head, so the queued count reads 0 until the next write.
	 */
	public void resetBufferingSamples() {
		if (mAudioTrack != null) {
			mTotalWritten = mAudioTrack.getPlaybackHeadPosition();
		}
	}

	public long getTotalBufferSamples() {
		// Track buffer capacity in frames; the default 23520 stereo bytes hold 5880 frames.
		return mStereo ? mBufferSize / 4 : mBufferSize / 2;
	}

	/**
	 * At 60 fps this gives 735 samples per video frame.
	 */
	public long getSamplesPerFrame() {
		return (long) (AUDIO_SAMPLE_RATE / EmuEngine.getFrameRate());
	}

	public long getBufferingNanoTime() {
		return 22675L * getBufferingSamples();
	}

	public int getTrackBufferSize() {
		return mBufferSize;
	}

	/**
	 * Read-and-clear: each call returns only the write time gathered since the previous call.
	 */
	public long getWaitNanoTime() {
		long ret = mWaitNanoTime;
		mWaitNanoTime = 0;
		return ret;
	}

	/**
	 * Can be called before init(); the stored value is then applied when init() opens the track.
	 */
	public synchronized void setSpeed(float speed) {
		mSpeed = speed;

		if (mAudioTrack != null) {
			EmuEngine.audioPitchSetPitch(mSpeed < 1.0f ? 1.0f / mSpeed : 1.0f);
			mAudioTrack.setPlaybackRate(mSpeed < 1.0f ? (int) (AUDIO_SAMPLE_RATE * mSpeed) : AUDIO_SAMPLE_RATE);
			// Drops audio queued at the old rate, then realigns the frame counter with the head.
			// flush() works only on a paused track, so a playing track is paused and played again.
			boolean playing = mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
			mAudioTrack.pause();
			mAudioTrack.flush();
			if (playing) {
				mAudioTrack.play();
			}
			resetBufferingSamples();
		}
	}
}
