package com.zenmerix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.AlarmManagerCompat;

import org.json.JSONObject;

/**
 * Starts scheduled recordings at their start time, and sets their alarms again after a reboot
 * (alarms do not survive one) or an app start.
 */
public class RecordAlarmReceiver extends BroadcastReceiver {

    static final String ACTION_START = "com.zenmerix.app.RECORD_START";
    private static final String EXTRA_ID = "id";

    static void schedule(Context context, String id, long atMs) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An equal PendingIntent replaces the recording's earlier alarm.
        PendingIntent operation = operation(context, id);
        if (exactAllowed(context)) {
            AlarmManagerCompat.setExactAndAllowWhileIdle(alarms, AlarmManager.RTC_WAKEUP, atMs,
                    operation);
        } else {
            AlarmManagerCompat.setAndAllowWhileIdle(alarms, AlarmManager.RTC_WAKEUP, atMs,
                    operation);
        }
    }

    static void cancel(Context context, String id) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = operation(context, id);
        alarms.cancel(operation);
        operation.cancel();
    }

    static boolean exactAllowed(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarms.canScheduleExactAlarms();
    }

    /** Closes out entries left by an earlier run, then sets an alarm for every scheduled one. */
    static void rescheduleAll(Context context) {
        RecordStore.recover(context, RecordService.running.keySet());
        for (JSONObject entry : RecordStore.all(context)) {
            if ("scheduled".equals(entry.optString("status"))) {
                schedule(context, entry.optString("id"), entry.optLong("startAt"));
            }
        }
    }

    // The id is also the intent's data, so each recording gets a PendingIntent of its own.
    private static PendingIntent operation(Context context, String id) {
        Intent intent = new Intent(context, RecordAlarmReceiver.class)
                .setAction(ACTION_START)
                .setData(Uri.fromParts("recording", id, null))
                .putExtra(EXTRA_ID, id);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            rescheduleAll(context);
        } else if (ACTION_START.equals(intent.getAction())) {
            String id = intent.getStringExtra(EXTRA_ID);
            if (id != null) RecordService.start(context, id);
        }
    }
}
