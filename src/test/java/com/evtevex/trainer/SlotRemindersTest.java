/*
 * Tests the reminder path from the page's slot JSON to a posted notification: syncSlots on the
 * bridge schedules RTC_WAKEUP alarms ten minutes before each slot, and firing an alarm reaches
 * NotificationReceiver, which builds the notification. setUp shifts the default time zone so local
 * time is near noon, then builds MainActivity only to reach the JavaScript interface it registers;
 * tearDown restores the zone. Slot times are HH:mm strings made from minute offsets, and expected
 * trigger times are computed with the same inMinutes rounding.
 */
package com.evtevex.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SlotRemindersTest {

    /**
     * Saved before setUp replaces the JVM-wide default, so tearDown can restore it for later
     * tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private MainActivity.WebAppInterface bridge;

    @Before
    public void setUp() {
        // Local time near midday, so that slots later today exist at any hour of the run
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // An offset of (720 - utcMinute) minutes makes local time 12:00 when setUp runs; at 15:30
        // UTC, utcMinute is 930 and the offset is -210 minutes. Slots up to almost twelve hours
        // ahead therefore fall on the same day, which dateless HH:mm times depend on.
        TimeZone.setDefault(new SimpleTimeZone((int) (720 - utcMinute) * 60000, "Midday"));
        // Only create is needed, since the interface is attached to the WebView during onCreate.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        WebView webView = activity.findViewById(R.id.webview);
        bridge = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static Calendar inMinutes(int minutes) {
        // Now plus the given minutes, with seconds and milliseconds zeroed to match the minute
        // precision of an HH:mm slot; at 12:03:45, inMinutes(120) is 14:03:00.
        Calendar slot = Calendar.getInstance();
        slot.add(Calendar.MINUTE, minutes);
        slot.set(Calendar.SECOND, 0);
        slot.set(Calendar.MILLISECOND, 0);
        return slot;
    }

    private static String slot(int id, String name, String phone, String time) {
        // slot_label is "at " plus the time, and the reminder text adds its own "at", which is why
        // the fired text below reads "at at".
        return String.format(Locale.US,
                "{\"id\":%d,\"name\":\"%s\",\"phone\":\"%s\",\"slot_time\":\"%s\",\"slot_label\":\"%s\"}",
                id, name, phone, time, "at " + time);
    }

    private static String slotIn(int id, int minutes) {
        // The phone is 98765 followed by the id, so id 8 gives 987658, the number expected on the
        // dial intent.
        return slot(id, "Student " + id, "98765" + id, new SimpleDateFormat("HH:mm", Locale.US)
                .format(inMinutes(minutes).getTime()));
    }

    private List<ScheduledAlarm> scheduled() {
        // Alarms still pending in the shadow AlarmManager; cancel removes entries from this list.
        return shadowOf(alarms).getScheduledAlarms();
    }

    @Test
    public void syncSlotsSchedulesTenMinutesBeforeEachLaterSlotOncePerStudentPerDay() {
        // Slots two and three hours ahead, so the reminders fall at 110 and 170 minutes.
        String json = "[" + slotIn(1, 120) + "," + slotIn(2, 180) + "]";
        bridge.syncSlots(json);

        List<Long> triggers = new ArrayList<>();
        for (ScheduledAlarm alarm : scheduled()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            triggers.add(alarm.triggerAtTime);
        }
        assertEquals(2, triggers.size());
        assertTrue(triggers.contains(inMinutes(110).getTimeInMillis()));
        assertTrue(triggers.contains(inMinutes(170).getTimeInMillis()));

        // Iterates over a copy because cancelling removes entries from the live list.
        for (ScheduledAlarm alarm : new ArrayList<>(scheduled())) {
            alarms.cancel(alarm.operation);
        }
        // Syncing the same slots again after their alarms were cancelled schedules nothing, so the
        // activity keeps track of scheduled slots apart from the pending alarms.
        bridge.syncSlots(json);
        assertEquals(0, scheduled().size());
    }

    @Test
    public void slotsTooSoonPastOrBadAndBadInputScheduleNothing() {
        // Five minutes ahead falls inside the ten-minute lead, so its reminder time has already
        // passed; -60 is in the past; "7" is not an HH:mm time.
        bridge.syncSlots("[" + slotIn(1, 5) + "," + slotIn(2, -60) + "," + slot(3, "C", "1", "7") + "]");
        bridge.syncSlots("");
        bridge.syncSlots(null);
        assertEquals(0, scheduled().size());

        // Malformed JSON must not throw out of the bridge; instead a message starting "syncSlots
        // error" is logged.
        bridge.syncSlots("{not json");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DriveAcademy")) {
            logged |= item.msg.startsWith("syncSlots error");
        }
        assertTrue(logged);
    }

    @Test
    public void firedReminderPostsTheNotificationWithCallAndOpenActions() throws Exception {
        bridge.syncSlots("[" + slotIn(8, 120) + "]");
        // Sending the alarm's PendingIntent stands in for the alarm firing, and idling the looper
        // delivers the broadcast.
        scheduled().get(0).operation.send();
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(810);
        assertEquals(R.drawable.app_logo, shown.getSmallIcon().getResId());
        assertEquals("🚗 Training Reminder: Student 8", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith("Class starts in 10 minutes at at "));
        assertEquals("Call Student 8", shown.actions[0].title.toString());
        // The first action opens the dialer rather than placing a call, with the student's phone
        // as a tel: URI.
        Intent dial = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:987658", dial.getDataString());
        // Tapping the notification body opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // without message and phone: a generated message and an empty dialer
        app.sendBroadcast(new Intent(app, NotificationReceiver.class)
                .putExtra("student_id", 7).putExtra("student_name", "Asha").putExtra("slot_label", "7:00 AM"));
        ShadowLooper.idleMainLooper();
        shown = shadowOf(manager).getNotification(710);
        assertEquals("Class starts in 10 minutes at 7:00 AM", shown.extras.getString(Notification.EXTRA_TEXT));
        // The call action is still there, only with no tel: URI.
        assertNull(shadowOf(shown.actions[0].actionIntent).getSavedIntent().getData());
    }
}
