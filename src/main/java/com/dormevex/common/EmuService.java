/*
 * Keeps a foreground notification for the open ROM. openROM opens the ROM through EmuEngine and
 * then restarts the service, so onCreate posts a notification naming the new ROM. closeROM closes
 * the engine and stops the service, and onDestroy removes the notification.
 */
package com.dormevex.common;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.R;

public class EmuService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        showNotification();
    }

    @Override
    public void onDestroy() {
        deleteNotification();
    }

    private void showNotification() {
        // With no ROM open, the service runs without a notification and without foreground status.
        if (EmuEngine.isOpened()) {
            Notification n = new Notification(
                            R.drawable.icon,
                            EmuEngine.getROMName() + " " +
                            getString(R.string.msg_notify_started),
                            System.currentTimeMillis());

            Intent intent = new Intent(this, RomListActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Tapping the notification brings up RomListActivity as a launcher start would.
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);

            n.setLatestEventInfo(this,
                            getString(R.string.app_name),
                            EmuEngine.getROMName() + " " +
                            getString(R.string.msg_notify_running),
                            pi);

            startForeground(1, n);
        }
    }

    private void deleteNotification() {
        stopForeground(true);
    }

    public static boolean openROM(Context context, String filename, String pathSaves) {
        if (!EmuEngine.openROM(context, filename, pathSaves)) {
            return false;
        }
        Intent serviceIntent = new Intent(context, EmuService.class);
        // Stopping first makes the following start run onCreate again, so the notification shows
        // the new ROM name. On a service that is already running, startService alone does not call
        // onCreate.
        context.stopService(serviceIntent);
        context.startService(serviceIntent);
        return true;
    }

    public static void closeROM(Context context) {
        // The service is stopped whether or not a ROM was open.
        if (EmuEngine.isOpened()) {
            EmuEngine.closeROM();
        }
        Intent serviceIntent = new Intent(context, EmuService.class);
        context.stopService(serviceIntent);
    }

}
