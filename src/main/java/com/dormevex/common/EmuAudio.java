/*
 * Streams the emulator's 16-bit PCM output to Android through either an AudioTrack or the
 * AudioEngine native output, chosen by the low-latency preference. init() reads preferences,
 * enables sound in EmuEngine, creates one EmuAudioInterface back end and opens the time-stretcher.
 * After that, the caller fills getBuffer() or getNativeBuffer() and calls write() once per
 * emulated frame, and can poll getBufferingSamples() and getWaitNanoTime() to pace itself. Both
 * inner classes share the outer fields for buffer sizes, speed and accumulated wait time. Methods
 * that forward to the back end check it for null, so before init() or after uninit() they return
 * 0, null or false, or do nothing.
 */
package com.dormevex.common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dormevex.audioengine.AudioEngine;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsnes.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EmuAudio {
	/**
	 * Queue depth per back end: AudioTrack gets 8 frames' worth of bytes and the native output
	 * gets 6 rotating buffers; loadPreferences() copies one of these into mAudioBufferCount.
	 */
	private static final int AUDIO_DEF_BUFF_COUNT_TRACK = 8;
	private static final int AUDIO_DEF_BUFF_COUNT_NATIVE = 6;
	private static final boolean AUDIO_DEF_ENABLE = true;
	private static final int AUDIO_DEF_VOLUME = 100;
	private static final boolean AUDIO_DEF_LOWLATENCY = false;

	public static final int PREF_AUDIO_ENABLE = R.string.pref_key_audio_enable;
	public static final int PREF_AUDIO_VOLUME = R.string.pref_key_audio_volume;
	public static final int PREF_AUDIO_LOWLATENCY = R.string.pref_key_audio_low_latency;

	private boolean mEnable = AUDIO_DEF_ENABLE;
	private int mAudioVolume = AUDIO_DEF_VOLUME;
	private int mAudioBufferCount = AUDIO_DEF_BUFF_COUNT_TRACK;
	private boolean mAudioLowLatency = AUDIO_DEF_LOWLATENCY;

	private EmuAudioInterface mInterface;

	/**
	 * Nanoseconds spent inside back-end write calls, summed since the last getWaitNanoTime(),
	 * which reads it and clears it.
	 */
	private long mWaitNanoTime = 0;
	/**
	 * Bytes the current back end was sized for, set by whichever interface init() ran.
	 */
	private int mTotalBufferSize = 0;
	/**
	 * Engine buffer length from EmuEngine.getSoundBufferLength(); a value of -1 makes init() stop
	 * before creating any output.
	 */
	private int mBufferSize = 0;
	/**
	 * Bytes of 16-bit audio per emulated frame, computed by getSoundBufferSizePerFrame().
	 */
	private int mBufferSizePerFrame = 0;
	private int mChannels = 2;
	private int mSampleRate = 0;
	/**
	 * Below 1.0 the output is stretched by 1/speed; at 1.0 or above, the stretch factor stays 1.0
	 * and write() skips stretching.
	 */
	private float mSpeed = 1.0f; // 1 = normal speed

	/**
	 * Back-end contract: init() opens output and only one of getBuffer() and getNativeBuffer()
	 * returns a buffer for a given back end. write() sends the engine's last output, and
	 * setSpeed() reapplies mSpeed after it changes.
	 */
	interface EmuAudioInterface {
		void init();
		void uninit();
		void reset();
		void pause();
		void resume();
		boolean isAvailable();
		byte[] getBuffer();
		ByteBuffer getNativeBuffer();
		void write();
		int getBufferingSamples();
		void resetBufferingSamples();
		void setSpeed();
	};
	
	public boolean isAudioLowLatency() {
		// Low latency counts only while audio is enabled, because init() creates no back end when
		// audio is off.
		return mAudioLowLatency && mEnable;
	}

	/**
	 * Bytes per second divided by the frame rate: 44100 Hz, 2 channels and 16 bits give 176400
	 * bytes/s, which at 60 frames/s is 2940 bytes per frame, truncated toward zero.
	 */
	private int getSoundBufferSizePerFrame(int rate, int ch, int bits) {
		int size = rate * ch * (bits / 8);
		return (int)((float)size / EmuEngine.getFrameRate());
	}

	public EmuAudio(Context context) {

		mInterface = null;
		// Channel count and sample rate are read once here, and init() and both back ends rely on
		// them.
		mChannels = EmuEngine.getSoundChannels();
		mSampleRate = EmuEngine.getSoundSampleRate();
	}

	public synchronized void init(Context context) {
		mWaitNanoTime = 0;
		loadPreferences(context);
		// With audio off, the engine is told not to produce sound and init() returns before any
		// back end is created.
		if (!mEnable) {
			EmuEngine.setSoundEnabled(false);
			return;
		}

		EmuEngine.setSoundEnabled(true);
		mBufferSize = EmuEngine.getSoundBufferLength();
		mBufferSizePerFrame = getSoundBufferSizePerFrame(mSampleRate, mChannels, 16);
		// A length of -1 stops here, before any back end or stretcher is created.
		if (mBufferSize == -1)
			return;

		// Create Audio interface
		mInterface = mAudioLowLatency ? new EmuAudioNative() : new EmuAudioTrack();

		// EmuAudioInterface init()
		mInterface.init();

		// The stretcher opens after the back end. A speed of 0.5 sets a stretch of 2.0, and any
		// speed of 1.0 or more sets 1.0.
		AudioEngine.audioStretchOpen(mChannels, mSampleRate);
		AudioEngine.audioStretchSetStretch(mSpeed < 1.0f ? 1.0f / mSpeed : 1.0f);
	}

	public synchronized void uninit() {
		// Closes the stretcher and disables engine sound before releasing the back end, then
		// clears the shared size and wait counters.
		AudioEngine.audioStretchClose();
		EmuEngine.setSoundEnabled(false);
		if (mInterface != null)
			mInterface.uninit();
		mInterface = null;
		mWaitNanoTime = 0;
		mTotalBufferSize = 0;
	}

	public synchronized void reset() {
		if (mInterface != null)
			mInterface.reset();
		// Resyncs the buffered-sample count after the flush; only the AudioTrack back end does
		// anything in this call.
		resetBufferingSamples();
	}

	public synchronized void pause() {
		if (mInterface != null)
			mInterface.pause();
	}

	public synchronized void resume() {
		if (mInterface != null)
			mInterface.resume();
	}

	public boolean isAvailable() {
		if (mInterface == null)
			return false;
		// Requires both an open back end and audio enabled in the preferences.
		return mEnable && mInterface.isAvailable();
	}

	public byte[] getBuffer() {
		if (mInterface == null)
			return null;
		return mInterface.getBuffer();
	}

	public ByteBuffer getNativeBuffer() {
		if (mInterface == null)
			return null;
		return mInterface.getNativeBuffer();
	}

	public int getBufferLen() {
		return mBufferSize;
	}

	public void loadPreferences(Context context) {
		mEnable = EmuPreferences.getBoolean(context, R.string.pref_key_audio_enable, AUDIO_DEF_ENABLE);
		mAudioVolume = EmuPreferences.getInt(context, R.string.pref_key_audio_volume, AUDIO_DEF_VOLUME);
		mAudioLowLatency = EmuPreferences.getBoolean(context, R.string.pref_key_audio_low_latency, AUDIO_DEF_LOWLATENCY);
		// The low-latency flag also selects the buffer count, so preferences must be loaded before
		// init() creates a back end.
		mAudioBufferCount = mAudioLowLatency ? AUDIO_DEF_BUFF_COUNT_NATIVE : AUDIO_DEF_BUFF_COUNT_TRACK;
	}

	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefBoolean(context, R.string.pref_key_audio_enable, AUDIO_DEF_ENABLE);
		EmuPreferences.setDefInt(context, R.string.pref_key_audio_volume, AUDIO_DEF_VOLUME);
		EmuPreferences.setDefBoolean(context, R.string.pref_key_audio_low_latency, AUDIO_DEF_LOWLATENCY);
	}

	public synchronized void write() {
		if (mInterface != null)
			mInterface.write();
	}

	public int getBufferingSamples() {
		if (mInterface == null)
			return 0;
		return mInterface.getBufferingSamples();
	}

	public void resetBufferingSamples() {
		if (mInterface != null)
			mInterface.resetBufferingSamples();
	}

	public long getSamplesPerFrame() {
		// Sample frames per emulated frame, for example 44100 / 60 = 735.
		return (long)((float)mSampleRate / EmuEngine.getFrameRate());
	}

	public long getWaitNanoTime() {
		// Read-and-clear: the returned time covers the write calls made since the previous call.
		long time = mWaitNanoTime;
		mWaitNanoTime = 0;
		return time;
	}

	public void setSpeed(float speed) {
		mSpeed = speed;
		// The back end applies the new stretch factor and drops audio queued at the old speed.
		if (mInterface != null)
			mInterface.setSpeed();
	}

	// Legacy AudioTrack
	private class EmuAudioTrack implements EmuAudioInterface {
		/**
		 * Byte buffer the emulator fills before each write(), sized at four times the engine
		 * buffer length.
		 */
		private byte[] mAudioBuf;
		private AudioTrack mAudioTrack;
		/**
		 * Sample frames handed to the track, compared with its playback head to get the amount
		 * still queued.
		 */
		private int mTotalWritten = 0;

		public EmuAudioTrack() {
			mAudioBuf = null;
			mAudioTrack = null;
		}

		public void init() {
			mTotalWritten = 0;
			try {
				mAudioBuf = new byte[mBufferSize * 4];

				// Try a larger buffer size
				mTotalBufferSize = mAudioBufferCount * mBufferSizePerFrame;
				// The first attempt uses mAudioBufferCount frames of bytes, for example 8 × 2940 =
				// 23520. Any exception is swallowed and leaves mAudioTrack null for the fallback
				// below.
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate,
					mChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, mTotalBufferSize, AudioTrack.MODE_STREAM);

			} catch (Exception e) {
			}

			// If larger buffer not works, try smaller
			try {
				if (mAudioTrack == null) {
					// The fallback sizes the track to the platform minimum for this rate and
					// channel layout.
					mTotalBufferSize = AudioTrack.getMinBufferSize(mSampleRate,
						mChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
					mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate,
						mChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, mTotalBufferSize, AudioTrack.MODE_STREAM);
				}
				// Maps the 0–100 preference linearly onto the track's volume range: 100 gives the
				// maximum, 50 the midpoint and 0 the minimum.
				float volume = (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume()) * mAudioVolume / 100f + AudioTrack.getMinVolume();
				mAudioTrack.setStereoVolume(volume, volume);
				mTotalWritten = 0;
				mAudioTrack.play();
			} catch (Exception e) { // Create failed -> free resources
				// A failure here releases the track and the buffer, so isAvailable() returns false
				// and write() returns early.
				uninit();
			}
		}

		public void uninit() {
			if (mAudioTrack != null) {
				try {
					mAudioTrack.stop();
					mAudioTrack.release();
				} catch (Exception e) {
				}
				// Nulled even if stop or release threw, so isAvailable() turns false.
				mAudioTrack = null;
			}
			mAudioBuf = null;
			mTotalWritten = 0;
		}

		public void reset() {
			if (mAudioTrack != null) {
				// A playing track ignores flush, so it is paused first.
				mAudioTrack.pause();
				// The track stays paused after the flush until resume() plays it again.
				mAudioTrack.flush();
			}
		}

		public void pause() {
			if (mAudioTrack != null)
				mAudioTrack.pause();
		}

		public void resume() {
			if (mAudioTrack != null)
				mAudioTrack.play();
		}

		public boolean isAvailable() {
			return mAudioTrack != null;
		}

		public byte[] getBuffer() {
			return mAudioBuf;
		}

		public ByteBuffer getNativeBuffer() {
			return null;
		}

		// write the audio data to the audio track
		public void write() {
			if (mAudioTrack == null || mAudioBuf == null)
				return;
	
			// The engine reports how many bytes it wrote into the buffer for this frame;
			// stretching may change that length.
			int length = EmuEngine.getSoundLastWrittenSize();
			long nanoTime = 0;

			// Run audio speed stretch
			if (mSpeed < 1.0f)
				length = AudioEngine.audioStretchProcess(mChannels, mAudioBuf, length);

			// Only the blocking track write is timed, and its duration feeds getWaitNanoTime().
			nanoTime = System.nanoTime();
			int written = mAudioTrack.write(mAudioBuf, 0, length);
			mWaitNanoTime += System.nanoTime() - nanoTime;
			// Converts bytes to sample frames at 4 bytes per stereo frame and 2 per mono frame, so
			// 2940 stereo bytes add 735.
			mTotalWritten += mChannels == 2 ? written / 4 : written / 2;
		}

		// Get the count of buffering sound samples
		public int getBufferingSamples() {
			if (mAudioTrack == null)
				return 0;
			// The playback head counts frames played, so subtracting it from mTotalWritten gives
			// the frames still queued.
			int frames = mAudioTrack.getPlaybackHeadPosition();
			return mTotalWritten - frames;
		}

		public void resetBufferingSamples() {
			if (mAudioTrack == null)
				return;
			// Marks everything written as played, so getBufferingSamples() reads zero until the
			// next write.
			mTotalWritten = mAudioTrack.getPlaybackHeadPosition();
		}

		public void setSpeed() {
			if (mAudioTrack == null)
				return;
			AudioEngine.audioStretchSetStretch(mSpeed < 1.0f ? 1.0f / mSpeed : 1.0f);
			// The flush drops audio queued at the old speed, and the buffered-sample count is then
			// resynced. A playing track ignores flush, so it is paused for it and played again.
			boolean playing = mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
			mAudioTrack.pause();
			mAudioTrack.flush();
			if (playing)
				mAudioTrack.play();
			resetBufferingSamples();
		}
	}

	// Native audio engine output
	private class EmuAudioNative implements EmuAudioInterface {
		private boolean mOpened = false;
		/**
		 * Direct buffers used in rotation, so each write() hands AudioEngine the next one in turn.
		 */
		private ByteBuffer[] mNativeBuf = null;
		private int mCurrentBuffer = 0;
		private boolean mPlaying = false;

		@Override
		public void init() {
			mWaitNanoTime = 0;
			mCurrentBuffer = 0;
			// Native sizing is counted in engine buffer lengths rather than in per-frame bytes.
			mTotalBufferSize = mAudioBufferCount * mBufferSize;

			// 16-bits, direct native buffer <AudioEngine>
			mNativeBuf = new ByteBuffer[mAudioBufferCount];

			for (int i = 0; i < mAudioBufferCount; i++) {
				mNativeBuf[i] = ByteBuffer.allocateDirect(mBufferSize * 4);
				// Native byte order keeps the 16-bit samples in the layout the native side reads.
				mNativeBuf[i].order(ByteOrder.nativeOrder());
			}

			// Open native audio interface
			if (!AudioEngine.openOutput(mSampleRate, mChannels, mAudioBufferCount)) {
				// On failure mOpened stays false, so isAvailable() returns false and the other
				// methods return early.
				uninit();
				return;
			}
			AudioEngine.setVolume(mAudioVolume);
			AudioEngine.play();
			mPlaying = true;

			mOpened = true;
		}

		@Override
		public void uninit() {
			if (mOpened) {
				AudioEngine.stop();
				AudioEngine.closeOutput();
			}
			mNativeBuf = null;
			mOpened = false;
			mCurrentBuffer = 0;
		}

		@Override
		public void reset() {
			if (!mOpened)
				return;
			// Flushes the native queue and leaves mPlaying and the play state unchanged.
			AudioEngine.flush();
		}

		@Override
		public void pause() {
			if (!mOpened)
				return;
			AudioEngine.pause();
			mPlaying = false;
		}

		@Override
		public void resume() {
			if (!mOpened)
				return;
			AudioEngine.play();
			mPlaying = true;
		}

		@Override
		public boolean isAvailable() {
			return mOpened;
		}

		@Override
		public byte[] getBuffer() {
			return null;
		}

		@Override
		public ByteBuffer getNativeBuffer() {
			// Returns the buffer the next write() will send, which requires init() to have
			// allocated the array.
			return mNativeBuf[mCurrentBuffer];
		}

		@Override
		public void write() {
			if (!mOpened)
				return;

			long nanoTime = 0;
			ByteBuffer buf = mNativeBuf[mCurrentBuffer];
			int length = EmuEngine.getSoundLastWrittenSize();

			// Run audio speed stretch
			if (mSpeed < 1.0f)
				length = AudioEngine.audioStretchProcessDirect(mChannels, buf, length);

			// Buffer underrun?  Clear out the native buffers. 
			if (getBufferingSamples() < 0) {
				// Saves the play state before reset() flushes the queue, and restarts output only
				// if it was playing.
				boolean playing = mPlaying;
				reset();
				if (playing)
					resume();
			}

			nanoTime = System.nanoTime();
			AudioEngine.write(buf, length);
			mWaitNanoTime += System.nanoTime() - nanoTime;

			// Advances the ring: with 6 buffers the index runs from 0 to 5 and then wraps to 0.
			mCurrentBuffer = (mCurrentBuffer + 1) % mAudioBufferCount;
		}

		@Override
		public int getBufferingSamples() {
			if (!mOpened)
				return 0;
			// Queued native buffers times bytes per frame, converted to sample frames: 3 buffers
			// of 2940 stereo bytes give 8820 / 4 = 2205.
			int n = AudioEngine.getBufferingCount() * mBufferSizePerFrame;
			if (mChannels == 2)
				return n / 4;
			else
				return n / 2;
		}

		@Override
		public void resetBufferingSamples() {
			// Not need for Native
		}

		public void setSpeed() {
			if (!mOpened)
				return;

			AudioEngine.audioStretchSetStretch(mSpeed < 1.0f ? 1.0f / mSpeed : 1.0f);
			// Drops audio queued at the old speed; the native back end keeps no count that needs
			// resyncing.
			AudioEngine.flush();
			resetBufferingSamples();
		}
	}
}
