/*
 * Starts the app's launcher activity under Robolectric, then keeps draining the main looper and
 * sleeping while the latest dialog is a showing progress dialog, for at most two minutes. After
 * one last drain it prints the activity's title and every non-empty visible text in its view tree,
 * then the same for the latest dialog if that dialog is still showing. The print walk goes depth
 * first, so texts come out in the order the layout holds them.
 */
package com.dormevex.johngba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's host: Robolectric stands in for the phone. It starts the manifest's launcher
 * activity as Android would, lets its looper and worker threads run, and prints what the screen
 * shows. -Dromdir=FOLDER names the folder that the ROM list searches. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void run() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		String romDir = System.getProperty("romdir");
		// Without the property the stored ROM folder preference is left as it is; commit() writes
		// at once, so the value is in place before the activity reads it.
		if (romDir != null) {
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("RomList_RomRootDir", romDir).commit();
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// The first matching activity is taken; with no match get(0) throws
		// IndexOutOfBoundsException and the run ends there.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		// asSubclass throws ClassCastException if the resolved class is not an Activity.
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
		long end = System.currentTimeMillis() + 120000;
		// The do-while drains the looper at least once even when no progress dialog ever shows;
		// the sleep gives worker threads time to post their results.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		} while (ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end);
		// Runs whatever the workers posted as the progress closed, so the printed screen is the
		// settled one.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		// Only the most recent dialog is printed; any earlier one still open is not.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}
	}

	private static void print(View view) {
		// Views that are INVISIBLE or GONE are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// AdapterView is tested before ViewGroup because it is one; its rows are built fresh from
		// the adapter with no recycled view, so every row prints, not only the attached children.
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			Adapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				print(adapter.getView(i, null, list));
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
	}
}
