/*
 * Turns a reminder broadcast into a notification for one student's training slot. onReceive reads
 * the extras and fills in a default message when none is given. It then creates the reminder
 * channel on Android 8+ and posts a notification whose tap opens MainActivity and whose button
 * opens the dialer. The request codes and the notification id are built from the student id and
 * the offset.
 */
package com.evtevex.trainer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "sai_rudra_reminders";
    private static final String CHANNEL_NAME = "Training Reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        String studentName = intent.getStringExtra("student_name");
        String slotLabel = intent.getStringExtra("slot_label");
        String studentPhone = intent.getStringExtra("student_phone");
        // Missing extras fall back to id 0 and a 10 minute offset, and these values then feed the
        // request codes and the notification id.
        int studentId = intent.getIntExtra("student_id", 0);
        String message = intent.getStringExtra("message");
        int offsetMins = intent.getIntExtra("offset_mins", 10);

        // A null or empty message is replaced: with offset 15 and slot label "Lane 2" it becomes
        // "Class starts in 15 minutes at Lane 2".
        if (message == null || message.isEmpty()) {
            message = "Class starts in " + offsetMins + " minutes at " + slotLabel;
        }

        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create channel for Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Reminders for upcoming training sessions");
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Action: Call student
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        // Without a usable number the dial intent carries no data and opens an empty dialer.
        if (studentPhone != null && !studentPhone.trim().isEmpty()) {
            callIntent.setData(Uri.parse("tel:" + studentPhone));
        }
        // Student 7 at offset 10 gives code 10017 here and 17 for the open-app intent, which keeps
        // the two apart. The flags refresh a matching pending intent and make it immutable.
        PendingIntent callPendingIntent = PendingIntent.getActivity(
            context, studentId + 10000 + offsetMins, callIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Action: Open app
        Intent openAppIntent = new Intent(context, MainActivity.class);
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(
            context, studentId + offsetMins, openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.app_logo)
            .setContentTitle("🚗 Training Reminder: " + studentName)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openAppPendingIntent)
            .addAction(android.R.drawable.ic_menu_call, "Call " + studentName, callPendingIntent);

        // Nothing is posted if the service lookup returned null. Student 7 at offset 10 gets id
        // 710, so a later reminder for that pair replaces the earlier one.
        if (notificationManager != null) {
            // Notification ID derived from student ID and offset
            notificationManager.notify(studentId * 100 + offsetMins, builder.build());
        }
    }
}
