package com.dormevex.common;

/**
 * Runs the emulation loop on its own thread: onEmuThreadStart, then emulateFrame until it returns
 * false or stop() is called, then onEmuThreadExit. Every start() makes a new thread, so the loop
 * can run again after stop().
 */
public class EmuThread implements Runnable {
	public interface Callback {
		public void onEmuThreadStart();
		public boolean emulateFrame();
		public void onEmuThreadExit();
	}

	private Callback mCallback = null;
	private Thread mThread = null;
	private volatile boolean mStopRequest = false;
	// True from start() until the loop has ended, so a caller that sees it true can count on
	// another emulateFrame pass.
	private volatile boolean mAlive = false;

	public EmuThread(Callback callback) {
		mCallback = callback;
	}

	public synchronized void start() {
		if (mThread == null) {
			mStopRequest = false;
			mAlive = true;
			mThread = new Thread(this, "EmuThread");
			mThread.setDaemon(true);
			mThread.start();
		}
	}

	// Ends the loop and waits for the thread, including its onEmuThreadExit.
	public void stop() {
		Thread thread;
		synchronized (this) {
			thread = mThread;
			mThread = null;
		}
		if (thread != null) {
			mStopRequest = true;
			boolean interrupted = false;
			while (thread.isAlive()) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public synchronized boolean isStarted() {
		return mThread != null;
	}

	public boolean isAlive() {
		return mAlive;
	}

	@Override
	public void run() {
		try {
			mCallback.onEmuThreadStart();
			while (!mStopRequest && mCallback.emulateFrame()) {
			}
		} finally {
			mAlive = false;
		}
		mCallback.onEmuThreadExit();
	}
}
