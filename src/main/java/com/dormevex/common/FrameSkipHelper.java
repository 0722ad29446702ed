package com.dormevex.common;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.R;

/**
 * Paces the emulation thread at the engine's frame rate times the speed, by the clock, and decides
 * per frame whether it is drawn and whether its sound is written. notifyStartFrame, notifyEndFrame,
 * shouldDrawFrame, shouldWriteAudio and sleep run on the emulation thread; the rest run on the
 * main thread, and reset and setSpeed reach the emulation thread through mRebase.
 */
public class FrameSkipHelper {
	// プリファレンスデフォルト値
	// 0 or more: frames skipped after each drawn frame. Below 0: skipped only when behind.
	public static final int DEF_FRAME_SKIP = -1;
	public static final boolean DEF_CHECK_BUFFER_UNDERRUN = false;

	// プリファレンス設定用の文字列リソースID
	public static final int PREF_FRAME_SKIP = R.string.pref_key_graphics_frame_skip;
	public static final int PREF_CHECK_BUFFER_UNDERRUN = R.string.pref_key_audio_check_buffer_underrun;

	// Most frames the automatic modes skip in a row: -1 keeps the picture smooth, -2 saves more.
	private static final int FRAME_SKIP_AUTO = -1;
	private static final int AUTO_MAX_SKIP = 2;
	private static final int AUTO_MAX_SKIP_POWERSAVE = 5;

	// Further behind than this, the clock starts again instead of racing to catch up.
	private static final long MAX_DELAY_NANO_TIME = 200000000L;
	private static final long FRAME_RATE_INTERVAL = 1000000000L;

	private FrameLayout mFrame = null;
	private TextView mFrameRateView = null;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private EmuAudio mAudio = null;

	private int mFrameSkip = DEF_FRAME_SKIP;
	private boolean mCheckBufferUnderrun = DEF_CHECK_BUFFER_UNDERRUN;
	private boolean mShowFrameRate = false;
	private float mFrameRate = 60.0f;
	private volatile float mSpeed = 1.0f;
	private volatile boolean mRebase = true;

	// Used on the emulation thread only.
	private double mFrameNanoTime = 0;
	private long mBaseTime = 0;
	private long mFrameCount = 0;
	private int mSkipCount = 0;
	private float mAudioCount = 0;
	private boolean mDrawFrame = true;
	private boolean mWriteAudio = true;
	private long mRateTime = 0;
	private int mRateFrames = 0;
	private int mRateDrawn = 0;

	public FrameSkipHelper(Context context, FrameLayout frame) {
		mFrame = frame;
		mFrameRateView = new TextView(context);
		mFrameRateView.setTextColor(Color.WHITE);
		mFrameRateView.setBackgroundColor(0x80000000);
	}

	public void init(Context context, EmuAudio audio) {
		mAudio = audio;
		loadPreferences(context);
		mShowFrameRate = EmuPreferences.isDebugEnabled(context);
		mFrameRate = EmuEngine.getFrameRate();
		mFrameRateView.setText("");
		placeFrameRateView();
		reset();
	}

	public void uninit() {
		mShowFrameRate = false;
		placeFrameRateView();
	}

	// The clock starts again at the next frame, as after a pause.
	public void reset() {
		mRebase = true;
	}

	public void updateLayout() {
		// Added again last, so it stays above the views the layout pass has just added.
		placeFrameRateView();
	}

	private void placeFrameRateView() {
		mFrame.removeView(mFrameRateView);
		if (mShowFrameRate) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.LEFT | Gravity.TOP;
			mFrame.addView(mFrameRateView, params);
		}
	}

	public void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {}
	}

	public void notifyStartFrame() {
		long now = System.nanoTime();
		if (mRebase) {
			mRebase = false;
			mFrameNanoTime = 1000000000.0 / (mFrameRate * mSpeed);
			mBaseTime = now;
			mFrameCount = 0;
			// The first frame after a new start is drawn.
			mSkipCount = Math.max(mFrameSkip, 0);
			mAudioCount = 0;
			mRateTime = now;
			mRateFrames = 0;
			mRateDrawn = 0;
		}

		// 描画するか
		if (mFrameSkip >= 0) {
			mDrawFrame = (mSkipCount >= mFrameSkip);
		}
		else {
			int maxSkip = (mFrameSkip == FRAME_SKIP_AUTO) ? AUTO_MAX_SKIP : AUTO_MAX_SKIP_POWERSAVE;
			long late = now - (mBaseTime + (long) (mFrameCount * mFrameNanoTime));
			boolean behind = (late > mFrameNanoTime) || isBufferUnderrun();
			mDrawFrame = !behind || (mSkipCount >= maxSkip);
		}
		mSkipCount = mDrawFrame ? 0 : mSkipCount + 1;

		// Above 1x only one frame of sound per real frame time is written, so the track is not
		// overfilled. Below 1x the track itself plays slower.
		if (mSpeed <= 1.0f) {
			mWriteAudio = true;
		}
		else {
			mAudioCount += 1.0f / mSpeed;
			mWriteAudio = (mAudioCount >= 1.0f);
			if (mWriteAudio) {
				mAudioCount -= 1.0f;
			}
		}
	}

	public void notifyEndFrame() {
		mFrameCount++;
		mRateFrames++;
		if (mDrawFrame) {
			mRateDrawn++;
		}

		long now = System.nanoTime();
		if (mShowFrameRate && now - mRateTime >= FRAME_RATE_INTERVAL) {
			showFrameRate(mRateDrawn * 1000000000.0f / (now - mRateTime),
					mRateFrames * 1000000000.0f / (now - mRateTime));
			mRateTime = now;
			mRateFrames = 0;
			mRateDrawn = 0;
		}

		// 次のフレームの時刻まで待つ
		long wait = mBaseTime + (long) (mFrameCount * mFrameNanoTime) - now;
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			} catch (InterruptedException e) {}
		}
		else if (-wait > MAX_DELAY_NANO_TIME) {
			mBaseTime = now;
			mFrameCount = 0;
		}
	}

	// Less than a frame of sound still queued in the track.
	private boolean isBufferUnderrun() {
		return mCheckBufferUnderrun && mAudio != null && mAudio.isAvailable()
				&& mAudio.getBufferingNanoTime() < mFrameNanoTime;
	}

	private void showFrameRate(float drawn, float emulated) {
		final String text = String.format("%.1f / %.1f fps", drawn, emulated);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mFrameRateView.setText(text);
			}
		});
	}

	public boolean shouldDrawFrame() {
		return mDrawFrame;
	}

	public boolean shouldWriteAudio() {
		return mWriteAudio;
	}

	public float getSpeed() {
		return mSpeed;
	}

	public void setSpeed(float speed) {
		mSpeed = speed;
		if (mAudio != null) {
			mAudio.setSpeed(speed);
		}
		mRebase = true;
	}

	private void loadPreferences(Context context) {
		mFrameSkip = EmuPreferences.getInt(context, PREF_FRAME_SKIP, DEF_FRAME_SKIP);
		mCheckBufferUnderrun = EmuPreferences.getBoolean(context, PREF_CHECK_BUFFER_UNDERRUN, DEF_CHECK_BUFFER_UNDERRUN);
	}

	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefInt(context, PREF_FRAME_SKIP, DEF_FRAME_SKIP);
		EmuPreferences.setDefBoolean(context, PREF_CHECK_BUFFER_UNDERRUN, DEF_CHECK_BUFFER_UNDERRUN);
	}
}
