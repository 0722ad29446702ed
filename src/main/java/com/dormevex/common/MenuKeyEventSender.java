package com.dormevex.common;

import android.app.Instrumentation;
import android.os.AsyncTask;
import android.view.KeyEvent;

/**
 * Sends a menu key press and release, so the options menu opens as if the device's menu key had
 * been pressed. Instrumentation refuses to inject from the main thread, hence the task.
 */
public class MenuKeyEventSender extends AsyncTask<Void, Void, Void> {
	@Override
	protected Void doInBackground(Void... params) {
		try {
			new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
		} catch (Exception e) {}
		return null;
	}
}
